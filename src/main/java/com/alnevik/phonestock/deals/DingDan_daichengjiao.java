/*
 * Shows a paged list of orders in a pull-to-refresh ListView, loading pages from a trade query
 * service on worker threads and applying the results on the main thread through mHandler messages.
 * orderList is the one list the adapter displays, and only the main thread changes it. nowpage
 * tracks the last page loaded: footer pulls load the next page and append it, while header pulls
 * and cancel broadcasts reload page 1 and replace the list. onCreateView must run before the other
 * callbacks, because it creates the list, the adapter and the context and registers the receiver.
 * The first load starts when the page becomes visible with a view.
 */
package com.alnevik.phonestock.deals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.alnevik.phonestock.socketServices.TradeServices;
import com.alnevik.phonestock.utils.CustomProgressDialog;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.NetworkUtil;
import com.alnevik.phonestock.utils.ToastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DingDan_daichengjiao extends Fragment implements PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	private CustomProgressDialog progressDialog;
	
	private Context context;
	private ListView listView;

	/**
	 * Given to the adapter through setDatas. Each change to it is followed by notifyDataSetChanged
	 * so the rows match the data.
	 */
	private List<Map> orderList;
	/**
	 * Written by the refresh and cancel worker threads and handed to mHandler as msg.obj, so the
	 * handler adds exactly the list each query returned.
	 */
	private List<Map> tmporderList;
	private DaiCengJiaoOrderAdapter daiCengJiaoOrderAdapter;

	private PullToRefreshView pullToRefreshHeaderView;

	private TradeQueryServices tqs;
	private TradeServices ts;

	/**
	 * Result of the first page-1 load. The worker thread sets it and the request_data case reads
	 * it, so it is cleared on each visibility change to drop stale rows.
	 */
	private List<Map> firstorderList;

	/**
	 * Starts at 1. A footer pull increments it before querying and decrements it on an empty
	 * result, so after loads of pages 2 and 3 it is 3, and a failed page 4 leaves it at 3. Header
	 * pulls and cancels reset it to 1.
	 */
	private int nowpage = 1;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			// The action must match the one added to the IntentFilter in onCreateView.
			if (intent.getAction().equals("Refresh_Daichengjiao_order")) {
				// The service calls return their results directly, so they run off the main thread
				// and only post a message back.
				canceledThread = new Thread(new Runnable() {
					public void run() {
						String cancledOid = intent.getStringExtra("cancledOid");
						// A missing or empty id sends nothing and leaves the list as it is.
						if (cancledOid != null && !cancledOid.equals("")) {
							LogUtils.e("cancledOid :" + cancledOid);
							ts = BackService.getTradeService();
							if (ts != null) {
								// The command is "cancleorder@" followed by the order id, for
								// example "cancleorder@123".
								String cancelMsg = "cancleorder@" + cancledOid;

								ts.cancleOrder(cancelMsg);

								try {
									// Waits 500 ms between sending the cancel and reloading page
									// 1. An interrupt from onStop or from hiding the page ends the
									// wait early, and the reload still runs.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								nowpage = 1;
								// Reuses the query service stored by the last load, not a fresh
								// lookup.
								tmporderList = tqs.queryStateOrders("querystateorders@2#" + nowpage + "#", 2);
								if (tmporderList != null && tmporderList.size() >= 0) {
									LogUtils.e("重新请求数据 :tmporderList size :" + tmporderList.size());
									// arg1 1 makes the handler replace the list and finish the
									// header animation, the same as a header pull.
									mHandler.obtainMessage(request_pulledown, 1, 1, tmporderList).sendToTarget();
								}

							} else {
								LogUtils.e("cancledOid is null");
							}

						}
					}
				});
				canceledThread.start();
			}

		}
	};

	private Thread getdataThread = null;
	private Thread canceledThread;
	private boolean isRefreshing = false;
	/**
	 * Every change to the list and the views happens here, so the worker threads only post
	 * messages with what, arg1 and obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case option_handler_remove_order:
				// obj carries the row index as an Integer. An index at or past the list size is
				// ignored.
				int position = (Integer) msg.obj;
				if (orderList != null && position < orderList.size()) {
					orderList.remove(position);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}
				break;
			case dissmiss_progressDialog:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case request_data:// 请求数据
				// A non-empty first load replaces the list. A null or empty result clears it and
				// shows the no-records toast only while the page is visible.
				if (firstorderList != null && firstorderList.size() > 0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					LogUtils.e("待成交 :firstorderList .size" + firstorderList.size());

					if (orderList != null)
						orderList.clear();
					orderList.addAll(firstorderList);

					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (orderList != null) {
						orderList.clear();
						// Hands the cleared list back to the adapter before refreshing it.
						daiCengJiaoOrderAdapter.setDatas(orderList);
						daiCengJiaoOrderAdapter.notifyDataSetChanged();
					}
					if (isUserVisible) {
						ToastFactory.getToast(context,"无交易记录").show();
					}
					
					LogUtils.e("待成交 请求数据为空");
				}
				break;
			// arg1 holds the index of the row to remove.
			case request_cancle_order:
				if (orderList != null && orderList.size() > 0) {
					LogUtils.e("orderList .size" + orderList.size());
					for (int i = 0; i < firstorderList.size(); i++) {
						LogUtils.e("待成交:" + firstorderList.get(i).toString());
					}
					orderList.remove(msg.arg1);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}

				break;
			case request_pulledown:// 刷新请求数据返回
				if (orderList != null) {
					// arg1 1 (header pull or cancel) replaces the rows. arg1 2 (footer pull)
					// appends them, then scrolls to the last row so the new page is in view.
					if (msg.arg1 == 1) {
						orderList.clear();
					}
					orderList.addAll((List<Map>) msg.obj);
					daiCengJiaoOrderAdapter.notifyDataSetChanged();
				}
				if (msg.arg1 == 1) {
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				} else {
					pullToRefreshHeaderView.onFooterRefreshComplete();
					listView.smoothScrollToPosition(listView.getCount() - 1);
				}

				// Cleared when a result arrives, so the next pull is allowed to start a query.
				isRefreshing = false;

				break;
			// Only the footer path sends this, with arg1 2, after a page came back null or empty.
			case request_pulledown_failed:// 没有更多数据
				if (msg.arg1 == 1) {
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				} else {
					pullToRefreshHeaderView.onFooterRefreshComplete();
				}

				isRefreshing = false;
				ToastFactory.getToast(context,"没有更多数据").show();
				break;
			// Both this case and heard_delay_dopost are posted 6 s after a pull starts. They end
			// the animation even if no result arrived; otherwise they call the complete method a
			// second time.
			case footer_delay_dopost:

				if (pullToRefreshHeaderView != null) {
					pullToRefreshHeaderView.onFooterRefreshComplete();
				}

				break;
			case heard_delay_dopost:

				if (pullToRefreshHeaderView != null) {
					pullToRefreshHeaderView.onHeaderRefreshComplete();
				}
				break;
			case show_progressDialog:
				initDialog();
				break;
			}

		}
	};
	/**
	 * 首次请求数据返回
	 */
	private static final int request_data = 4096;
	/**
	 * 删除界面Adapter中指定位置（msg.obj）的数据
	 */
	private static final int option_handler_remove_order = 4112;
	/**
	 * 刷新请求数据返回
	 */
	private static final int request_pulledown = 4101;
	/**
	 * 上拉时没有更多数据提示
	 */
	private static final int request_pulledown_failed = 4099;
	/**
	 * 删除界面Adapter中指定位置（msg.arg1）的数据
	 */
	private static final int request_cancle_order = 4097;

	/**
	 * 延时执行刷新view的完成方法
	 */
	private static final int footer_delay_dopost = 4105;
	private static final int heard_delay_dopost = 4104;

	/**
	 * 加载框消失
	 */
	private static final int dissmiss_progressDialog = 4103;
	
	private static final int show_progressDialog = 4102;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The two IDs below must exist in this layout, or the casts and listener calls fail.
		View view = inflater.inflate(R.layout.deal_deal_dingdan_1, container, false);

		pullToRefreshHeaderView = (PullToRefreshView) view.findViewById(R.id.danchengjiao_pullToRefreshHeaderView);

		pullToRefreshHeaderView.setOnHeaderRefreshListener(this);

		pullToRefreshHeaderView.setOnFooterRefreshListener(this);
		listView = (ListView) view.findViewById(R.id.deal_deal_dingdan_list_1);

		// Builds the detail screen's extras from the tapped row's map values, with each value read
		// under a one-letter key.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent();
				intent.setClass(getActivity(), OrderInfoActivity.class);

				// The value under "a" is split on "|". From "X|Foo|123", the code extra is "123"
				// and the name extra is "Foo". Without any "|", the code is "" and the name is the
				// whole string with a leading "SMART " removed, so "SMART ABC" gives "ABC".
				if ((String) orderList.get(position).get("a") != null) {
					if (((String) orderList.get(position).get("a")).split("\\|").length > 2)
						intent.putExtra("order_info_name_code", ((String) orderList.get(position).get("a")).split("\\|")[2]);
					else
						intent.putExtra("order_info_name_code", "");
					if (((String) orderList.get(position).get("a")).split("\\|").length > 1)
						intent.putExtra("order_info_name_value", ((String) orderList.get(position).get("a")).split("\\|")[1]);
					else {
						String tmp = (String) orderList.get(position).get("a");
						if (tmp.startsWith("SMART ")) {
							intent.putExtra("order_info_name_value", tmp.substring(6));
						} else {
							intent.putExtra("order_info_name_value", (String) orderList.get(position).get("a"));
						}
					}
				}

				intent.putExtra("order_info_code_value", (String) orderList.get(position).get("b"));
				intent.putExtra("order_info_buysale_value", (String) orderList.get(position).get("c"));
				intent.putExtra("order_info_type_value", (String) orderList.get(position).get("i"));
				intent.putExtra("order_info_weituonumber_value", (String) orderList.get(position).get("e"));
				intent.putExtra("order_info_chengjiaonumber_value", (String) orderList.get(position).get("h"));
				intent.putExtra("order_info_xianjiaprice_value", (String) orderList.get(position).get("d"));
				// The time extra joins the values under "f" and "g" with a space.
				intent.putExtra("order_info_time_value", (String) orderList.get(position).get("f") + " " + (String) orderList.get(position).get("g"));
				intent.putExtra("order_info_chengjiaoprice_value", (String) orderList.get(position).get("j"));
				intent.putExtra("order_info_shouxufei_value", (String) orderList.get(position).get("k"));
				intent.putExtra("order_info_orderstate_value", (String) orderList.get(position).get("p"));
				// Always true for rows in this list.
				intent.putExtra("is_has_cancel", true);

				// 传递参数
				intent.putExtra("order_info_orderstate_value", (String) orderList.get(position).get("p"));
				intent.putExtra("order_info_yingkui_value", (String) orderList.get(position).get("m"));
				intent.putExtra("order_info_pingcangcount_value", (String) orderList.get(position).get("n"));
				intent.putExtra("order_info_openstate_value", (String) orderList.get(position).get("x"));

				// Opens the detail screen with request code 100.
				startActivityForResult(intent, 100);

			}
		});
		// The adapter uses the application context rather than the activity.
		daiCengJiaoOrderAdapter = new DaiCengJiaoOrderAdapter(MyApplication.getAppInstance().getApplicationContext());
		orderList = new ArrayList<Map>();
		daiCengJiaoOrderAdapter.setDatas(orderList);
		listView.setAdapter(daiCengJiaoOrderAdapter);

		context = getActivity();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("Refresh_Daichengjiao_order");

		// Registered with the activity context and unregistered in onDestroy. A broadcast with
		// this action triggers a cancel and a reload.
		context.registerReceiver(broadcastReceiver, intentFilter);

		return view;
	}

	/**
	 * Cancels any earlier dialog before showing a new one, so at most one loading dialog is
	 * tracked. Touches outside it do not close it.
	 */
	private void initDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new CustomProgressDialog(getActivity(), "正在加载请稍后");
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	boolean isUserVisible = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before the view exists, the list, adapter and context are still unset. onViewCreated
		// calls this again once they are.
		if (getView() == null) {
			return;// loads in onViewCreated once the page has its view
		}
		if (!NetworkUtil.isAvailable(context)) {
			ToastFactory.getToast(MyApplication.getAppInstance().getApplicationContext(),"网络不可用").show();
			return;
		}
		
		// Drops the previous first-load result whether the page is being shown or hidden.
		if(firstorderList != null) {
			firstorderList.clear();
		}
		
		if (isVisibleToUser) {
			isUserVisible = true;
			MyApplication.isFooteruse = false;
			// The dialog is closed by request_data when data arrives, or by the delayed dismiss
			// message after 8 s, whichever comes first.
			initDialog();
			//8秒后发消息解除弹出框
			mHandler.sendEmptyMessageDelayed(dissmiss_progressDialog, 8000);
			if (orderList != null) {
				orderList.clear();
				daiCengJiaoOrderAdapter.setDatas(orderList);
				daiCengJiaoOrderAdapter.notifyDataSetChanged();
			}
			// 请求数据
			isRefreshing = false;
			nowpage = 1;
			// Queries page 1. It still sends request_data when no service is available, and
			// firstorderList was cleared above, so the handler shows the empty state instead of
			// leaving the dialog up.
			getdataThread = new Thread(new Runnable() {
				public void run() {
					tqs = BackService.getTradeQueryServices();

					if (tqs != null) {
						LogUtils.e("待成交开始发送");
						firstorderList = tqs.queryStateOrders("querystateorders@2#1#", 2);
						LogUtils.e("待成交发送成功");
					} else {
						LogUtils.e("tqs is null");
					}

					// Drops any undelivered request_data so that only the latest load result is
					// applied.
					if (mHandler.hasMessages(request_data)) {
						mHandler.removeMessages(request_data);
					}
					mHandler.sendEmptyMessage(request_data);
				}
			});
			getdataThread.start();

		} else {
			// Hiding the page cancels the toast, interrupts a cancel in progress and empties the
			// list, so the next showing starts blank.
			ToastFactory.cancelToast();
			isUserVisible = false;
			if (canceledThread != null && canceledThread.isAlive()) {
				canceledThread.interrupt();
			}
			if (orderList != null) {
				orderList.clear();
				daiCengJiaoOrderAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The hint is true when this page is the current one. Calling the setter now runs the
		// first load, which was skipped while getView() was null.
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
		// Only drops the reference. A load already running still posts its result to mHandler.
		getdataThread = null;
		isUserVisible = false;
		ToastFactory.cancelToast();
		if (canceledThread != null && canceledThread.isAlive()) {
			canceledThread.interrupt();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		context.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (!NetworkUtil.isAvailable(context)) {
			ToastFactory.getToast(context,"网络不可用").show();
			return;
		}
		// A pull that arrives while isRefreshing is set does nothing.
		if (!isRefreshing) {
			// Moves to the next page before the worker thread reads nowpage.
			nowpage += 1;
			if (tmporderList != null) {
				tmporderList.clear();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					tqs = BackService.getTradeQueryServices();
					if (tqs != null) {
						tmporderList = tqs.queryStateOrders("querystateorders@2#" + nowpage + "#", 2);
					}
					// Treats null and empty alike, stepping nowpage back so the same page is asked
					// for on the next pull.
					if (tmporderList != null && tmporderList.size() > 0) {
						LogUtils.e("tmporderList size :" + tmporderList.size());
						mHandler.obtainMessage(request_pulledown, 2, 2, tmporderList).sendToTarget();
					} else {
						nowpage--;
						mHandler.obtainMessage(request_pulledown_failed, 2, 2).sendToTarget();
					}

				}
			}).start();
			
			//6秒没有返回解除上拉动画
			mHandler.sendEmptyMessageDelayed(footer_delay_dopost, 6000);
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (!NetworkUtil.isAvailable(context)) {
			ToastFactory.getToast(context,"网络不可用").show();
			return;
		}
		if (!isRefreshing) {
			if (tmporderList != null) {
				tmporderList.clear();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					tqs = BackService.getTradeQueryServices();
					// Reset on the worker thread, just before the page-1 query.
					nowpage = 1;
					if (tqs != null) {
						tmporderList = tqs.queryStateOrders("querystateorders@2#" + nowpage + "#", 2);
					}
					// A null result posts nothing, so the delayed heard_delay_dopost is what ends
					// the animation.
					if (tmporderList != null) {
						mHandler.obtainMessage(request_pulledown, 1, 1, tmporderList).sendToTarget();
					}

				}
			}).start();
			//6秒没有返回解除下拉动画
			mHandler.sendEmptyMessageDelayed(heard_delay_dopost, 6000);

		}
	}
}
