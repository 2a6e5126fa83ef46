/*
 * A fragment that shows one order state's orders in a paged list with pull-to-refresh. When the
 * page becomes visible it clears the list, shows a progress dialog and loads page 1 into
 * firstorderList, and message 4096 copies that into orderList, the list behind the adapter.
 * Pulling down reloads page 1 and pulling up asks for page nowpage + 1; both report back through
 * message 4099, while 4098 means an empty page. Delayed messages 4103, 4104 and 4105 close the
 * dialog or the refresh indicator if no reply has ended them first.
 */
package com.alnevik.phonestock.deals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.OrderInfoActivity;
import com.alnevik.phonestock.adapter.DaiCengJiaoOrderAdapter;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.pulltorefresh.PullToRefreshView;
import com.alnevik.phonestock.socketServices.TradeQueryServices;
import com.alnevik.phonestock.utils.CustomProgressDialog;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.NetworkUtil;
import com.alnevik.phonestock.utils.ToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the orders in state 3 (DingDan_yichengjiao: 1) of "querystateorders" page by page. Every query runs on a worker
 * thread, and its result reaches this fragment's lists only through mHandler, on the main thread.
 */
public class DingDan_yichexiao extends Fragment implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private ListView listView;
	private DaiCengJiaoOrderAdapter daiCengJiaoOrderAdapter;
	private List<Map> orderList;
	/**
	 * Holds the result of the latest pull-down or pull-up query, which is then passed on as the
	 * obj of message 4099.
	 */
	private List<Map> tmporderList;
	/**
	 * Holds the page-1 result of the query started in setUserVisibleHint, which message 4096
	 * reads.
	 */
	private List<Map> firstorderList;
	private PullToRefreshView pullToRefreshHeaderView;
	private boolean isRefreshing = false;
	/**
	 * The page last loaded; the request text is built from it, for example "querystateorders@3#2#"
	 * for state 3 and page 2.
	 */
	private int nowpage = 1;
	private TradeQueryServices tqs;
	private CustomProgressDialog progressDialog;
	private Context context;
	/** The order state queried and the views used; DingDan_yichengjiao sets its own. */
	protected int state = 3;
	protected int layout = R.layout.deal_deal_dingdan_3;
	protected int listId = R.id.deal_deal_dingdan_list_3;
	protected int pullId = R.id.yichexiao_pullToRefreshHeaderView;

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4096:
				//初始化以及默认刷新的处理方式
				if (firstorderList == null || firstorderList.size() <= 0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (orderList != null && orderList.size() > 0) {
						daiCengJiaoOrderAdapter.notifyDataSetChanged();
					}

					// isUserVisible is false after onStop or once the page is hidden, so a late
					// reply shows no toast.
					if (isUserVisible) {// 只有用户可视这个界面的时候才会提示
						// 显示无交易记录
						ToastFactory.getToast(context, "无交易记录").show();
					}
					LogUtils.e("已撤销 请求数据为空");

				} else {// 成功请求数据返回
					LogUtils.e("已撤销 :firstorderList .size" + firstorderList.size());
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (orderList != null) {
						orderList.clear();
					}
					// 更新数据
					orderList.addAll(firstorderList);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}

				break;
			case 4098:
				// 无更多数据

				ToastFactory.getToast(context, "没有更多数据").show();

				// arg1 tells which gesture started the query: 1 for pull-down and 2 for pull-up.
				if (msg.arg1 == 1) {// 下拉刷新
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				} else {// 上拉加载更多
					pullToRefreshHeaderView.onFooterRefreshComplete();
				}

				isRefreshing = false;
				break;
			case 4099:

				if (orderList != null) {
					// 刷新
					if (msg.arg1 == 1) {
						orderList.clear();
					}
					orderList.addAll((List<Map>) msg.obj);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();

				}
				if (msg.arg1 == 1) {// 下拉刷新
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				} else {// 上拉加载更多
					pullToRefreshHeaderView.onFooterRefreshComplete();
					// Scrolls to the last row so the rows just appended come into view.
					listView.smoothScrollToPosition(listView.getCount() - 1);
				}
				isRefreshing = false;
				break;

			// Sent 8000 ms after the dialog opens, so the dialog closes even when the query has
			// not answered.
			case 4103:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Sent 6000 ms after a pull-down; the pull-down thread sends nothing when its result
			// is null, and then only this message ends the indicator.
			case 4104:// 下拉刷新超时，结束刷新状态
				if (pullToRefreshHeaderView != null) {
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				}

				break;
			case 4105:// 上拉加载超时，结束加载状态
				if(pullToRefreshHeaderView != null){
					pullToRefreshHeaderView.onFooterRefreshComplete();
				}

				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(layout, container,
				false);
		listView = (ListView) view.findViewById(listId);

		daiCengJiaoOrderAdapter = new DaiCengJiaoOrderAdapter(MyApplication
				.getAppInstance().getApplicationContext());
		orderList = new ArrayList<Map>();

		daiCengJiaoOrderAdapter.setDatas(orderList);

		listView.setAdapter(daiCengJiaoOrderAdapter);

		pullToRefreshHeaderView = (PullToRefreshView) view
				.findViewById(pullId);
		pullToRefreshHeaderView.setOnHeaderRefreshListener(this);
		pullToRefreshHeaderView.setOnFooterRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// 转到订单详情
				Intent intent = new Intent();
				intent.setClass(getActivity(), OrderInfoActivity.class);
				// Field "a" may hold "|"-separated parts; for "X|Y|Z", part 2 ("Z") becomes the
				// name code and part 1 ("Y") becomes the name value.
				if ((String) orderList.get(position).get("a") != null) {
					if (((String) orderList.get(position).get("a")).split("\\|").length > 2) {
						intent.putExtra("order_info_name_code", ((String) orderList.get(
								position).get("a")).split("\\|")[2]);
					}
					if (((String) orderList.get(position).get("a")).split("\\|").length > 1) {
						intent.putExtra("order_info_name_value", ((String) orderList.get(
								position).get("a")).split("\\|")[1]);
					}else{
						String tmp = (String) orderList.get(position).get("a");
						// With no "|", a leading "SMART " (6 characters) is cut off, so "SMART
						// abc" is passed as "abc".
						if(tmp.startsWith("SMART ")){
							intent.putExtra("order_info_name_value", tmp.substring(6));
						}else{
							intent.putExtra("order_info_name_value", (String) orderList.get(
									position).get("a"));
						}
					}
				}
				intent.putExtra("order_info_code_value", (String) orderList.get(position)
						.get("b"));
				intent.putExtra("order_info_buysale_value", (String) orderList.get(
						position).get("c"));
				intent.putExtra("order_info_type_value", (String) orderList.get(position)
						.get("i"));
				intent.putExtra("order_info_weituonumber_value", (String) orderList.get(
						position).get("e"));
				intent.putExtra("order_info_chengjiaonumber_value", (String) orderList
						.get(position).get("h"));
				intent.putExtra("order_info_xianjiaprice_value", (String) orderList.get(
						position).get("d"));
				// Date and time are joined with a space; a missing field shows up as "null" in the
				// joined text.
				intent.putExtra("order_info_time_value", (String) orderList.get(position)
						.get("f")
						+ " " + (String) orderList.get(position).get("g"));
				intent.putExtra("order_info_chengjiaoprice_value", (String) orderList
						.get(position).get("j"));
				intent.putExtra("order_info_shouxufei_value", (String) orderList.get(
						position).get("k"));
				intent.putExtra("order_info_orderstate_value", (String) orderList.get(
						position).get("p"));
				intent.putExtra("order_info_yingkui_value", (String) orderList
						.get(position).get("m"));
				intent.putExtra("order_info_pingcangcount_value", (String) orderList
						.get(position).get("n"));
				intent.putExtra("order_info_openstate_value", (String) orderList
						.get(position).get("x"));
				intent.putExtra("is_has_cancel", false);// 表示订单详细界面不显示撤单按钮
				startActivity(intent);

			}
		});
		context = getActivity();
		return view;
	}

	/**
	 * Cancels any earlier dialog so that only one is open, then shows a new one that touches
	 * outside it cannot dismiss.
	 */
	private void initDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new CustomProgressDialog(getActivity(), "正在加载请稍后");
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Set by setUserVisibleHint and cleared in onStop; only the toast in message 4096 reads it.
	 */
	boolean isUserVisible = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getView() == null) {
			return;// loads in onViewCreated once the page has its view
		}
		if (NetworkUtil.isAvailable(context)) {
			// Clearing the old result means that if tqs is null, message 4096 finds an empty list
			// and takes the no-records branch instead of showing stale orders.
			if (firstorderList != null) {
				firstorderList.clear();
			}
			if (isVisibleToUser) {// 可视
				isUserVisible = true;

				// Resets a flag held in MyApplication; its meaning lies outside this code.
				MyApplication.isFooteruse = false;

				if (orderList != null) {
					orderList.clear();

					daiCengJiaoOrderAdapter.setDatas(orderList);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}

				initDialog();
				mHandler.sendEmptyMessageDelayed(4103, 8000);
				isRefreshing = false;
				// Each time the page becomes visible it starts again from page 1.
				nowpage = 1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						tqs = BackService.getTradeQueryServices();
						if (tqs != null) {
							LogUtils.e("已撤销开始发送");
							firstorderList = tqs
									.queryStateOrders(
											"querystateorders@" + state + "#" + nowpage
													+ "#", state);
							LogUtils.e("已撤销发送成功");
						}else{
							LogUtils.e("tqs is null");
						}
						// Sent even when tqs is null, so the dialog is dismissed and the empty case
						// is still handled.
						mHandler.sendEmptyMessage(4096);

					}
				}).start();
			} else {// 不可视
				ToastFactory.cancelToast();

				isUserVisible = false;

				if (orderList != null) {
					orderList.clear();
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}
			}
		} else {
			ToastFactory.getToast(MyApplication.getAppInstance()
					.getApplicationContext(), "网络不可用").show();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A fragment that is visible from the start gets its hint before it has a view, and
		// setUserVisibleHint then returns early, so the load is started again here.
		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closing the dialog in onStop keeps it from staying open over another screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		isUserVisible = false;

		ToastFactory.cancelToast();// 取消吐丝
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 上拉加载更多
		if (NetworkUtil.isAvailable(context)) {
			if (!isRefreshing) {

				// The page number is raised before the query and lowered again if that page comes
				// back empty. For example, if page 3 is empty, nowpage returns to 2 and the next
				// pull-up asks for page 3 again.
				nowpage = nowpage + 1;
				if (tmporderList != null) {
					// After the clear, a null tqs leaves tmporderList empty, and the empty check
					// below then sends 4098.
					tmporderList.clear();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						tqs = BackService.getTradeQueryServices();
						if (tqs != null) {
							tmporderList = tqs
									.queryStateOrders(
											"querystateorders@" + state + "#" + nowpage
													+ "#", state);
						}
						if (tmporderList != null && tmporderList.size() > 0) {
							LogUtils.e("tmporderList size :"
									+ tmporderList.size());
							mHandler.obtainMessage(4099, 2, 2, tmporderList)
									.sendToTarget();
						} else {
							nowpage = nowpage - 1;//已经到最后一页 当前页码应该-1
							mHandler.obtainMessage(4098, 2, 2).sendToTarget();
						}
					}
				}).start();

				// 保底机制避免超时
				mHandler.sendEmptyMessageDelayed(4105, 6000);
			}
		} else {
			ToastFactory.getToast(context, "网络不可用").show();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 下拉刷新
		if (NetworkUtil.isAvailable(context)) {
			if (!isRefreshing) {

				if (tmporderList != null) {
					tmporderList.clear();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						tqs = BackService.getTradeQueryServices();
						if (tqs != null) {
							tmporderList = tqs.queryStateOrders(
									"querystateorders@" + state + "#1#", state);
						}
						if (tmporderList != null) {
							LogUtils.e("tmporderList size :"
									+ tmporderList.size());
							mHandler.obtainMessage(4099, 1, 1, tmporderList)
									.sendToTarget();
							// A successful reload resets paging, so the next pull-up asks for page
							// 2.
							nowpage = 1;
						}

					}
				}).start();

				// 保底机制避免超时
				mHandler.sendEmptyMessageDelayed(4104, 6000);
			}

		} else {
			ToastFactory.getToast(context, "网络不可用").show();
		}
	}

}
