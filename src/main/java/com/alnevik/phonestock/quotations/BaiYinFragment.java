/*
 * Lists silver quotations under key "SI" using the base class's adapter wiring, receiverMap and
 * handlers. Each lazyLoad closes any receivers from an earlier load and then starts a fresh
 * MarketListTask. execute wraps the task's list and posts it to the base handler. hideView empties
 * the rows and closes the receivers when the page is hidden. Unlike the A-share page, there is no
 * reload on stop and start.
 */
package com.alnevik.phonestock.quotations;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class BaiYinFragment extends AbstrQuotationsFrgment implements
		CallBack {

	/**
	 * Static reference to the most recent instance whose view was inflated.
	 */
	public static BaiYinFragment baiYinFragment;
	private boolean isPrepared;
	private DataAdapter adapter;
	private View view;
	private boolean mHasLoadedOnce;
	private ListView list;
	private final static String key = "SI";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once; a later onCreateView returns the same view and does not load
		// again.
		if (view == null) {
            baiYinFragment = this;
			LogUtils.e("加载原油Fragment，hashCode：" + this.getClass().hashCode());
			view = inflater.inflate(R.layout.quotation_fragment, container,
					false);

			list = (ListView) view.findViewById(R.id.quotation_listview);
			adapter = new DataAdapter(getContext(), list, null);
			adapter.setDataAdapterName("白银");
			setAdapter(adapter);
			list.setAdapter(adapter);
			list.setOnItemClickListener(getOnItemClickListener());
			isPrepared = true;
			lazyLoad();
		}

		return view;
	}

	@Override
	protected void lazyLoad() {
		// Loading needs the inflated view and a visible page. mHasLoadedOnce is not assigned here,
		// so each visible transition reloads.
		if (!isPrepared || !isVisible || mHasLoadedOnce) {
			return;
		}
		LogUtils.e("初始化白银据源");
		// Receivers from an earlier load are closed before the new task fills receiverMap again.
		clearThread();
		SocketService ss = getSocketService();
		MarketListTask task = new MarketListTask(ss.getContext(),
				adapter, ss, getMarketHandler(), getReceiverMap(), key,this );
		// The task is not kept in a field, so hideView can only close receivers and cannot reach
		// the task itself.
		ThreadPoolExecutor.execute(task);
	}

	@Override
	protected void hideView() {
		// Empties the shown rows and closes every receiver, so a hidden page stops taking price
		// updates.
		if (adapter != null && adapter.getData() != null) {
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
		}
		clearThread();
	}

	@Override
	public Object execute(Object result) {
		// The result is stored under "list", the key the base handler reads. Posting it keeps
		// adapter changes on the main thread.
		synchronized (this) {
			Message msg = new Message();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("list", result);
			msg.obj = data;
			getHandler().sendMessage(msg);
		}
		return null;
	}

}
