/*
 * Shared base for quotation list fragments: it holds the adapter, a receiverMap of
 * MarketListDataReceiver, and two main-thread handlers. A subclass task delivers a full list
 * through handler, which rebuilds the adapter and then opens every receiver. The receivers push
 * single-row changes through marketHandler, which patches the row at the given index.
 * setUserVisibleHint routes visibility to the subclass's lazyLoad and hideView, and clearThread
 * closes and drops all receivers. The static updateState flag makes item updates wait while a full
 * list is being applied.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mainfragment.BaseFragment;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.SocketToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述： 主力合约公共类
* @className: AbstrQuotationsFrgment   
* @packageName: com.alnevik.phonestock.quotations
 */
public abstract class AbstrQuotationsFrgment extends BaseFragment {

	/**
	 * Formats the current day as eight digits (year, month, day) for the "time" extra; it is
	 * static and shared by every instance.
	 */
	private static SimpleDateFormat formatr = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Static, so it is shared by every quotation fragment: a list rebuild in one fragment pauses
	 * item updates in all of them.
	 */
	public static boolean updateState = true;
	public static int count = 0;
	protected boolean isVisible;
	/**
	 * Insertion-ordered map passed to each MarketListTask through getReceiverMap; the start, clear
	 * and close methods here act on that same object.
	 */
	private LinkedHashMap<Object, MarketListDataReceiver> receiverMap = new LinkedHashMap<Object, MarketListDataReceiver>();
	private DataAdapter adapter;
	

	public LinkedHashMap<Object, MarketListDataReceiver> getReceiverMap() {
		return receiverMap;
	}
	
	/**
	 * 获取主线程handler
	 * @return
	 */
	public Handler getHandler(){
		return handler;
	}
	
	/**
	 * 获取行情刷新handler
	 * @return
	 */
	public Handler getMarketHandler(){
		return marketHandler;
	}
	
	/**
	 * 设置adapter
	 * @param adapter
	 */
	public void setAdapter(DataAdapter adapter){
		this.adapter = adapter;
	}

	/**
	 * Creates the process-wide SocketService with the application context on first use and stores
	 * it in BackService.socketService. The synchronized lock is this fragment instance.
	 */
	public synchronized SocketService getSocketService() {
		if (BackService.socketService==null) {
			Context context =  MyApplication.getAppInstance().getApplicationContext();
			SocketToast toast = new SocketToast();
			SocketService ss = new SocketService(context,toast);
			
			BackService.socketService = ss;
		}
		return BackService.socketService;
	}

	/**
	 * 获取ListView item点击监听器
	 * @return
	 */
	public AdapterView.OnItemClickListener getOnItemClickListener(){
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					MyApplication.nowKfragment = -1;
					Intent intent = new Intent();
					// The clicked position indexes the adapter directly.
					Datas d = (Datas) adapter.getItem(position);
					Date curDate = new Date(System.currentTimeMillis());
					intent.setClass(MyApplication.getAppInstance().
							getApplicationContext(), CompanyInfoActivity.class);
					intent.putExtra("type", d.getAgreementType());
					intent.putExtra("time", formatr.format(curDate));
					// Shortens the name, so a name ending in "主力合约" ends in "主力" instead.
					intent.putExtra("name",
							d.getAgreementName().replace("主力合约", "主力"));
					intent.putExtra("key", d.getAgreementKey());
					intent.putExtra("parentNum", d.getParentAgreementNum());
					intent.putExtra("parentKey", d.getParentAgreementKey());
					intent.putExtra("agreeNum", d.getAgreementNum());
					// aType is sent only for items whose key is "CSM".
					if("CSM".equals(d.getAgreementKey())){
						intent.putExtra("aType", d.getaType());
					}
					// Builds parentKey_agreementNum_1; for example, parent key "SI" with number
					// "1812" gives "SI_1812_1".
					intent.putExtra("heyue", d.getParentAgreementKey()
							+ "_" + d.getAgreementNum() + "_" + "1");
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}
	
	/**
	 * 清空所有接收线程
	 */
	public void clearThread(){
		try {
		 // The lock on receiverMap matches startThread. Iterator.remove lets entries go during the
		 // walk without a ConcurrentModificationException.
		 synchronized (receiverMap) {
			Set<Object> k =	 receiverMap.keySet();
			Iterator<Object> it	 = k.iterator();
			while(it.hasNext()){
				Object key = it.next();
				MarketListDataReceiver receiver = receiverMap.get(key);
				if(receiver !=null){
					receiver.close();
				}
				it.remove();
			}
		}
		} catch (Exception e) {
		}
	}

	/**
	 * 开启接收线程
	 */
	public void startThread(){
		try {
			// Reopens the receivers in place without removing any; handler calls it after a list
			// has been applied.
			synchronized (receiverMap) {
			Set<Object> k =	 receiverMap.keySet();
			Iterator<Object> it	 = k.iterator();
			while(it.hasNext()){
				Object key = it.next();
				MarketListDataReceiver receiver = receiverMap.get(key);
				if(receiver !=null){
					receiver.open();
				}
			}
		}
		} catch (Exception e) {
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible is set before the callback, so lazyLoad sees the new state.
		if(getUserVisibleHint()){
			isVisible = true;
			onVisible();
		}else{
			isVisible = false;
			onInvisible();
		}
	}


	/**
	 * fragment显示时加载数据
	 */
	protected void onVisible()
    {
		lazyLoad();
	}

	/**
	 * fragment隐藏时清除数据
	 */
	protected void onInvisible(){
	   hideView();
	}

	/**
	 * 显示数据加载
	 */
	protected abstract void lazyLoad();

	/**
	 * 影藏清除数据
	 */
	protected abstract void hideView();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// hideView runs first, then queued messages are dropped, so no pending list or price
		// message touches the adapter after destruction.
		hideView();
		if(marketHandler!=null){
			marketHandler.removeCallbacksAndMessages(null);
		}
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
			if (adapter != null) {
				// While this is false, marketHandler ignores updates whose serverIndex could point
				// into a half-built list.
				updateState = false;
			@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) msg.obj;
				if (result != null) {
					@SuppressWarnings("unchecked")
					List<Datas> list = (ArrayList<Datas>) result.get("list");
					if (list != null) {
						int siz = list.size();
						// Rows are rebuilt from index 0 in list order, and each serverIndex refers
						// to that order.
						adapter.clearAdapter();
						for (int i = 0; i < siz; i++) {
								adapter.addDatas(i, list.get(i));
								adapter.notifyDataSetChanged();

						}
					}
					if (adapter != null) {
						updateState = true;
					}
					// Receivers are opened only after a non-null result map has been applied.
					startThread();
				}
			}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	Handler marketHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
			// The message map holds serverIndex (adapter position), status, lP and related fields,
			// all read as strings.
			if (updateState) {
				@SuppressWarnings("unchecked")
				Map<String, Object> mp = (Map<String, Object>) msg.obj;
				if (mp != null) {
					int serverIndex = Integer.parseInt(mp.get("serverIndex")+"");
					Datas d = (Datas) adapter.getItem(serverIndex);
					float lastPrice = 0;
					try {
						// Status "03" forces a last price of 0. Otherwise lP is parsed, and a
						// missing or unparsable lP also leaves 0.
						if ("03".equals(mp.get("status"))) {
							lastPrice = Float.parseFloat("0");
						}else {
							String price = mp.get("lP").toString();
							lastPrice = Float.parseFloat(price);
						}
					} catch (Exception e) {
					}
					if (d != null) {
						// The row changes only when the price differs. For example, stored 3.5 and
						// incoming "3.5" skip the update, so a volume change alone is not shown.
						if (lastPrice != d.getLastPrice()) {
									String parentNum = mp.get("parentAgreementNum").toString();
									d.setParentAgreementNum(parentNum);
									try {
										// A missing or non-integer volume is stored as 0, and the
										// yesterday close below falls back the same way.
										String vol = mp.get("volume").toString();
										d.setVolume(Integer.parseInt(vol));
									} catch (Exception e) {
										d.setVolume(0);
									}
									try {
										String yesterdayClose = mp.get("yesterdayClosePrice").toString();
										d.setYesterdayClosingPrice(Float.parseFloat(yesterdayClose));
									} catch (Exception e) {
										d.setYesterdayClosingPrice(0);
									}
								mp.get("agreementKey").toString();
								String parentKey = mp.get("parentAgreementKey").toString();
								d.setParentAgreementKey(parentKey);
								
								
								d.setLastPrice(lastPrice);
								// Writes the patched item back at the same index so the adapter
								// can refresh that row.
								adapter.updateItem(serverIndex, d);
						
						}
					}
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
}
