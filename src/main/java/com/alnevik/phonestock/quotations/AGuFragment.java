/*
 * Lists A-share quotations under key "CSM" and leaves row rendering and live updates to the base
 * class. lazyLoad and aguLazyLoad each start a MarketListTask on the pool. The task is given the
 * adapter, the market handler and receiverMap, and it receives this fragment as its CallBack.
 * execute wraps the returned list and posts it to the base handler. oneState records that the
 * fragment was stopped, so the next onStart reloads once. A cached "quotationState" of "Y" cancels
 * that reload and resets the flag to "N".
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

import java.util.HashMap;
import java.util.Map;

public class AGuFragment extends AbstrQuotationsFrgment implements CallBack {

	/**
	 * Static reference to the most recent instance whose view was inflated.
	 */
	public static AGuFragment aGuFragment;
	private boolean isPrepared;
	private DataAdapter adapter;
	private View view;
	private boolean mHasLoadedOnce;
	private ListView list;
	private final static String key = "CSM";
	public MarketListTask marketListTask = null;
	private boolean oneState = false;


	/**
	 * 当fragment显示的时候
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once; a later onCreateView returns the same view and does not load
		// again.
		if (view == null) {
			aGuFragment = this;
			view = inflater.inflate(R.layout.quotation_fragment, container,
					false);
			list = (ListView) view.findViewById(R.id.quotation_listview);
			adapter = new DataAdapter(getContext(), list, null);
			adapter.setDataAdapterName("A股");
			setAdapter(adapter);
			list.setAdapter(adapter);
			list.setOnItemClickListener(getOnItemClickListener());
			isPrepared = true;
			lazyLoad();
		}

		return view;
	}

	/**
	 * 初始化A股数据源
	 */
	@Override
	protected void lazyLoad() {
		// Loading waits until the view exists and the page is visible. mHasLoadedOnce is not
		// assigned in this class, so each visible transition starts a new task.
		if (!isPrepared || !isVisible || mHasLoadedOnce) {
			return;
		}
		SocketService ss = getSocketService();
		marketListTask = new MarketListTask(ss.getContext(),
				adapter, ss, getMarketHandler(), getReceiverMap(), key,this);
		ThreadPoolExecutor.execute(marketListTask);
		oneState =false;	}


	/**
	 * 当fragment不显示的时候
	 */
	@Override
	protected void hideView() {
		oneState =false;
		if(marketListTask!=null){
			marketListTask.stopThread =false;
		}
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
		// The result goes under "list" because that is the key the base handler reads; posting it
		// keeps adapter changes on the main thread.
		synchronized (this) {
			Message msg = new Message();
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("list", result);
			msg.obj = data;
			getHandler().sendMessage(msg);
		}
		return null;
	}

    /**
     * Runs the same task setup as lazyLoad without the visibility checks; onStart uses it after a
     * stop.
     */
    public void aguLazyLoad(){
		SocketService ss = getSocketService();
		marketListTask = new MarketListTask(ss.getContext(),
				adapter, ss, getMarketHandler(), getReceiverMap(), key,this);
		ThreadPoolExecutor.execute(marketListTask);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A "Y" flag clears oneState before the check below, so that start skips the reload.
		if(mAcache.getAsString("quotationState") != null){
			if(("Y").equals(mAcache.getAsString("quotationState"))){
				oneState =false;
				mAcache.put("quotationState", "N");
			}
		}
			if(oneState){
				oneState =false;
				aguLazyLoad();
			}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Marks the stop so the next onStart reloads, and closes the receivers now.
		oneState =true;
		if(marketListTask!=null){
			marketListTask.stopThread =false;
		}
		clearThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
