/*
 * Shows today's intraday price chart for the current instrument in a ChartTouchLinearLayout and
 * keeps it up to date. onCreateView shows a loading dialog and calls connectSocket, which starts a
 * worker thread. That thread reads the session's start and end times, waits until the market
 * reports open, fetches today's history bars, converts them to Datas, and posts codes to the
 * handler, which draws on the thread that owns it. setRealTimeData is called from outside with
 * each tick: it either posts a redraw or starts a full reload when the minute changes. The worker
 * thread writes beforeTime, preClosePrice, historyDatasList and the time strings, and the handler
 * and setRealTimeData read them.
 */
package com.alnevik.phonestock.kchartsfragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.activity.CompanyInfoLandActivity;
import com.alnevik.phonestock.adapter.BuySaleFiveAdapter;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.kchartsview.ChartTouchLinearLayout;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketDataSource;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;
import com.alnevik.phonestock.webService.HistoryHQService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MinuteChartsFragment extends Fragment {
	public RefreshMaxMinInterface refreshMaxMinInterface;
	public  ChartTouchLinearLayout chartTouchLinearLayout;
	private Context context;
	private SocketService socketServices;
	private String lastReloadMinute = "";
	private boolean isStop = false;
	/**
	 * Every chart change goes through this handler, so the worker thread never touches the view
	 * directly. Each message code selects one action, and any code not listed falls through to
	 * default and is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 4096 and 4100 both pass a tick to the chart with the previous close. The boolean is
			// false for 4096 and true for 4100.
			case 4096://绘制实时数据
				if(chartTouchLinearLayout!=null){
					chartTouchLinearLayout.setRealTimeData((Datas)msg.obj,false,preClosePrice);
				}
				break;

				case 4097:
					// Draws the whole history list that connectSocket filled. The handler is
					// passed along so the chart can post back to this fragment.
					if(historyDatasList!=null&&historyDatasList.size()!=0){
						chartTouchLinearLayout.setHistoryMinuteData(historyDatasList,handler,preClosePrice);
					}
					break;
			case 4100://更新实时数据
				if(chartTouchLinearLayout!=null){
					chartTouchLinearLayout.setRealTimeData((Datas)msg.obj,true,preClosePrice);
				}
				break;
				case 4102://Time
					// The start and end strings are set by the loader just before it sends 4102,
					// so they are never empty here.
					List<String> timeList = new ArrayList<String>();
					timeList.add(startTimeString);
					timeList.add(endTimeString);
					if(chartTouchLinearLayout!=null){
						chartTouchLinearLayout.setXTime(timeList);
					}
					break;
				case 4103:
					// Setting beforeTime to a non-empty value reopens the gate in setRealTimeData,
					// so ticks can draw again.
					beforeTime = "00.00";
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
					}
					getRealTimeData();
					break;
				case 4104://每五分钟重新拉取历史数据
					String time = getDate();
					// getDate returns two digits from "00" to "59", so "05" parses to 5. lastReloadMinute
					// keeps the reload to once per matching minute, even though this check
					// repeats.
					if(Integer.valueOf(time) %5 == 0 ){
						if(!lastReloadMinute.equals(time)){
							LogUtils.e("每五分钟更新数据"+time+"  "+lastReloadMinute);
						lastReloadMinute = time;
						beforeTime = "";
						connectSocket();
						}
					}
					handler.sendEmptyMessageDelayed(4098, 3000);
					break;
				// arg1 picks the message: 1 and 3 show "no data", 2 shows a network error. This
				// class only sends arg1 = 1.
				case 4099: //关闭进度框并提示错误
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					if (msg.arg1 == 1) {
						ToastFactory.getToast(context, "无数据").show();
					} else if (msg.arg1 == 2) {
						ToastFactory.getToast(context, "网络异常").show();
					} else if (msg.arg1 == 3) {
						ToastFactory.getToast(context, "无数据").show();
					}
					break;
				case 4101:
					// 4101 arrives eight seconds after initDialog, whether or not loading
					// finished. It is the usual way beforeTime becomes non-empty so live ticks are
					// accepted.
					beforeTime = "00.00";
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
					}
					break;
			default:
				break;
			}
		};
	};
	private ListView buysalefiveListview;
	private BuySaleFiveAdapter buySaleFiveAdapter;
	private TextView sell1_price, sell1_volume;
	private TextView sell2_price, sell2_volume;
	private TextView sell3_price, sell3_volume;
	private TextView sell4_price, sell4_volume;
	private TextView sell5_price, sell5_volume;
	private TextView buy1_price, buy1_volume;
	private TextView buy2_price, buy2_volume;
	private TextView buy3_price, buy3_volume;
	private TextView buy4_price, buy4_volume;
	private TextView buy5_price, buy5_volume;
	private MarketDataSource hQDataSource;
	private Server server;
	/**
	 * 进度条
	 */
	private LoadingDialog progressDialog;
	/**
	 * nowtime and beforedrawtime hold two-character minute strings taken from tick timestamps. A
	 * reload is triggered only when these two differ.
	 */
	private String nowtime = "";
	private String beforedrawtime = "";
	/**
	 * Last price that was drawn, so a tick whose price has not changed posts nothing.
	 */
	private float beforePrice = 0.0f;
	/**
	 * Gate for setRealTimeData: while this is empty, every tick is ignored. connectSocket clears
	 * it, and 4101 or 4103 sets it to "00.00".
	 */
	public String beforeTime = "";
	private String startTimeString = "";
	private String endTimeString = "";
	/**
	 * Today's date as an integer, used as both the first and last day of the history request.
	 */
	int todayInt = 0;
	private Datas realTimeDatas;
	/**
	 * Previous close from the market server. It stays 0 until the loader reads it, and
	 * setRealTimeData ignores ticks while it is not positive.
	 */
	private float preClosePrice = 0;
	private HistoryHQService historyHQService;
	/** The running load; onDestroy interrupts its wait for the market. */
	private Thread loader;
	private List<Datas> historyDatasList;
	List<Map<String, String>> historyRows;

	public MinuteChartsFragment() {
		super();
	}


	/*
	 * socket 工具类传过来
	 */
	public void setSocketServices(SocketService socketServices) {
		this.socketServices = socketServices;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.kcharts_minute_fragment, null);
		chartTouchLinearLayout = (ChartTouchLinearLayout) view.findViewById(R.id.chartTouchll);
		context = getActivity();
		historyDatasList = new ArrayList<>();
		initView(view);
		initDialog();
		if (socketServices != null) {
			connectSocket();
		} else {
			LogUtils.e("socketServices is null in Minutechartsfragment");
		}
		return view;
	}

	/**
	 * Replaces any dialog already showing with a new one that cannot be dismissed by touching
	 * outside it. It also schedules 4101 as a fallback that closes the dialog after eight seconds.
	 * Failures here are swallowed, so the screen still loads without a dialog.
	 */
	private void initDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
				progressDialog = new LoadingDialog(context, R.layout.dialogloading);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			handler.sendEmptyMessageDelayed(4101, 8 * 1000);
		}catch (Exception e){

		}
	}

	private void initView(View view) {
	}

	private void findFiveDeepTv(View view) {
		// Tapping the chart opens the landscape activity. The rest of this method binds the five
		// ask and five bid price/volume pairs.
		view.findViewById(R.id.chartTouchll).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击分时图横屏
				context.startActivity(new Intent(context, CompanyInfoLandActivity.class));
			}
		});
		sell1_price = (TextView) view.findViewById(R.id.sell1_price);
		sell1_volume = (TextView) view.findViewById(R.id.sell1_volume);
		sell2_price = (TextView) view.findViewById(R.id.sell2_price);
		sell2_volume = (TextView) view.findViewById(R.id.sell2_volume);
		sell3_price = (TextView) view.findViewById(R.id.sell3_price);
		sell3_volume = (TextView) view.findViewById(R.id.sell3_volume);
		sell4_price = (TextView) view.findViewById(R.id.sell4_price);
		sell4_volume = (TextView) view.findViewById(R.id.sell4_volume);
		sell5_price = (TextView) view.findViewById(R.id.sell5_price);
		sell5_volume = (TextView) view.findViewById(R.id.sell5_volume);
		buy1_price = (TextView) view.findViewById(R.id.buy1_price);
		buy1_volume = (TextView) view.findViewById(R.id.buy1_volume);
		buy2_price = (TextView) view.findViewById(R.id.buy2_price);
		buy2_volume = (TextView) view.findViewById(R.id.buy2_volume);
		buy3_price = (TextView) view.findViewById(R.id.buy3_price);
		buy3_volume = (TextView) view.findViewById(R.id.buy3_volume);
		buy4_price = (TextView) view.findViewById(R.id.buy4_price);
		buy4_volume = (TextView) view.findViewById(R.id.buy4_volume);
		buy5_price = (TextView) view.findViewById(R.id.buy5_price);
		buy5_volume = (TextView) view.findViewById(R.id.buy5_volume);
	}

	/**
	 * Returns only the minute of the device timestamp, as two digits "00" to "59".
	 */
	private String getDate() {
		SimpleDateFormat df = new SimpleDateFormat("mm");
		Date date = new Date(DeviceService.getTimestamp());
		return df.format(date);
	}

	public interface RefreshMaxMinInterface{
		void refreshMaxrice(float price);
		void refreshMinPrice(float price);
	}

	public void setRefreshMaxMinInterface(RefreshMaxMinInterface refreshMaxMinInterface){
		this.refreshMaxMinInterface = refreshMaxMinInterface;
	}

	private void refreshHistoryMaxMinValue() {

	}

	/**
	 * Needs both the gate (beforeTime non-empty) and a known previous close before any tick is
	 * used. Any exception, for example a dataTime shorter than 16 characters, is printed and the
	 * tick is dropped.
	 */
	public void setRealTimeData(final Datas realTimeData) {
		try {

				if(!TextUtils.isEmpty(beforeTime)&&preClosePrice>0) {
					// Characters 14–15 are taken as the minute. For a timestamp laid out like
					// yyyy-MM-dd HH:mm:ss these are the mm digits.
					nowtime = realTimeData.dataTime.substring(14, 16);
					if (!MyApplication.isAMS) {
						if (!nowtime.equals(beforedrawtime)) {
							// In the default market, a new minute that is a multiple of five
							// reloads the history. For example, minute "10" gives 10 % 5 = 0, so
							// it reloads, while "11" only redraws if the price moved.
							// beforedrawtime changes only on a reload, so every tick in "11" with
							// a new price posts 4096.
							if (Integer.valueOf(realTimeData.dataTime.substring(14, 16)) % 5 == 0 ) {
								beforedrawtime = realTimeData.dataTime.substring(14, 16);
								// Clearing beforeTime stops all further ticks until the reload
								// path sets it again.
								beforeTime = "";
								if (!isStop)
									connectSocket();
							} else {
								if (beforePrice != realTimeData.lastPrice) {
									beforePrice = realTimeData.lastPrice;
									handler.obtainMessage(4096, realTimeData).sendToTarget();
								}
							}
						}
					} else {
				// In the isAMS market, every change of minute reloads, and ticks within the same
				// minute redraw on a price change. isStop blocks reloads while the fragment is
				// stopped.
				if (!nowtime.equals(beforedrawtime)) {//不是同一分钟
					LogUtils.e("1分钟 请求美股数据");
					beforedrawtime = realTimeData.dataTime.substring(14, 16);
					beforeTime = "";
					if (!isStop)
						connectSocket();
				} else {
					if (beforePrice != realTimeData.lastPrice) {
						beforePrice = realTimeData.lastPrice;
						handler.obtainMessage(4096, realTimeData).sendToTarget();
					}
				}
			}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isStop = false;
	}


	/*
	 * 主动拉取线图历史数值
	 */
	private void connectSocket() {

		// Each call starts a new thread and overwrites loader. beforeTime is cleared first, so
		// live ticks are held off while the history is rebuilt.
		loader = new Thread() {
			@Override
			public void run() {
				try{
					try{
						beforeTime = "";
						JSONObject jsonTime =Utils.getTodayYesterday(MyApplication.getAppInstance().getApplicationContext());
						String todayString = (String) jsonTime.get("today");

						if (todayString != null && !todayString.equals("")) {
							todayInt = Integer.valueOf(todayString);
							// CompanyInfoActivity.key selects which pair of session-time keys to
							// read. Any other value uses the plain startTime and endTime.
							if ("ASM".equals(CompanyInfoActivity.key)) {
								startTimeString = (String) jsonTime.get("startTimeAsm");
								endTimeString = (String) jsonTime.get("endTimeAsm");
							} else if ("CSM".equals(CompanyInfoActivity.key)) {
								startTimeString = (String) jsonTime.get("startTimeCsm");
								endTimeString = (String) jsonTime.get("endTimeCsm");
							} else if ("FEC".equals(CompanyInfoActivity.key)) {
								startTimeString = (String) jsonTime.get("startTimeFec");
								endTimeString = (String) jsonTime.get("endTimeFec");
							} else {
								startTimeString = (String) jsonTime.get("startTime");
								endTimeString = (String) jsonTime.get("endTime");
							}
							if (startTimeString != null && !startTimeString.equals("") && endTimeString != null && !endTimeString.equals("")) {
								handler.obtainMessage(4102).sendToTarget();
								// This blocks the worker thread, polling every 100 ms, until the
								// market reports open or onDestroy interrupts it. 4102 is sent before
								// the wait, so the axis labels appear even while it waits.
								while (!socketServices.isOpenMarket()) {
									Thread.sleep(100);
									LogUtils.e("OpenMarket");
								}
								// The previous close is read only after the market is open, so the
								// ticks that follow can be drawn against it.
								Server server = MarketLoginDataSource.get(CompanyInfoActivity.heyue);
								if (server != null) {
									preClosePrice = server.getYesterdayClosePrice();
								}
								historyHQService = new HistoryHQService();
								// The default market requests "fivemin" bars, and isAMS requests
								// "onemin" bars with "ASM". Both cover only todayInt to todayInt.
								if (!MyApplication.isAMS){
									historyRows = Utils.getHistoryDatas(context,
											todayInt, todayInt,
											MarketLoginDataSource.get(CompanyInfoActivity.heyue)
													.getHistoryLoginMsg(), "fivemin", "", 2, 1);
								}
								else
									historyRows = Utils.getHistoryDatas(context,
											todayInt, todayInt,
											MarketLoginDataSource.get(CompanyInfoActivity.heyue)
													.getHistoryLoginMsg(), "onemin", "ASM", 2, 1);
								if (historyRows != null &&historyRows.size()>0) {
									List<String> indexTimeList = new ArrayList<>();
									if(historyDatasList!=null){
										historyDatasList.clear();
									}
									// Each row becomes a Datas marked as history. Both lastPrice
									// and closingprice take the row's closingprice. A field that
									// fails to parse keeps whatever value Datas starts with.
									for (int i = 0; i < historyRows.size(); i++) {
										LogUtils.e("接收到5分钟分时线历史数据:" + historyRows.get(i).toString());
										Datas historyDatas = new Datas();
										historyDatas.yesterdayClosePrice = preClosePrice;
										try {
											historyDatas.openingprice = Float.valueOf(historyRows.get(i).get("openingprice"));
										} catch (Exception e) {
										}
										try {
											historyDatas.lastPrice = Float.valueOf(historyRows.get(i).get("closingprice"));
										} catch (Exception e) {
										}
										try {
											historyDatas.closingprice = Float.valueOf(historyRows.get(i).get("closingprice"));
										} catch (Exception e) {
										}
										try {
											historyDatas.highprice = Float.valueOf(historyRows.get(i).get("highprice"));
										} catch (Exception e) {
										}
										try {
											historyDatas.lowprice = Float.valueOf(historyRows.get(i).get("lowprice"));
										} catch (Exception e) {
										}
										try {
											historyDatas.volume = Float.valueOf(historyRows.get(i).get("volume"));
										} catch (Exception e) {
										}
										try {
											historyDatas.dataTime = historyRows.get(i).get("datetime");

											// Rows whose datetime has already been seen are
											// skipped, so duplicate bars are drawn once.
											if (indexTimeList.contains(historyDatas.dataTime)) {
												continue;
											}
											indexTimeList.add(historyDatas.dataTime);
										} catch (Exception e) {
										}
										historyDatas.dayType = "onem";
										historyDatas.datatype = "history";
										historyDatas.heyue = CompanyInfoActivity.key;
										// A bar is kept only when none of open, close, high or low
										// equals -1.
										if(historyDatas.openingprice != -1 && historyDatas.closingprice!= -1 &&historyDatas.highprice!= -1 && historyDatas.lowprice != -1 ) {
											historyDatasList.add(historyDatas);
										}else{
											LogUtils.e("历史数据异常");
										}
									}
									if (indexTimeList != null) {
										indexTimeList.clear();
									}

									// If every row was filtered out, the user sees the same "no
									// data" toast as when the server returned nothing.
									if (historyDatasList.size() == 0) {
										handler.obtainMessage(4099, 1, 1).sendToTarget();
									} else {
										handler.sendEmptyMessage(4097);
									}
								} else {
									handler.obtainMessage(4099, 1, 1).sendToTarget();

								}
							}
						}

					} catch (HTTPPostTimeOutException e) {

					}
				}catch (Exception e){
					e.printStackTrace();
				}
			};
		};
		loader.start();

	}

	private void initDatas() {
		if (realTimeDatas == null) {
			realTimeDatas = new Datas();
		}
	}

	/**
	 * Builds one tick from the server's latest data map and draws it. realTimeDatas is reused
	 * across calls, and a key that is missing or holds the text "null" (in any case) keeps the
	 * earlier value. A tick is posted only when lastPrice is positive.
	 */
	private void getRealTimeData() {
		server = MarketLoginDataSource.get(CompanyInfoActivity.heyue);
		if (server == null) {
			return;
		}
		try {

			Map realDataMap = server.getLastDataMap();

			initDatas();
			if (realDataMap.get("aS") != null && !"null".equals(((realDataMap.get("aS")).toString()).toLowerCase())) {
				realTimeDatas.askSize = Float.valueOf((String) realDataMap.get("aS"));
			}
			if (realDataMap.get("aP") != null &&!"null".equals(((realDataMap.get("aP")).toString()).toLowerCase())) {
				realTimeDatas.askPrice = Float.valueOf((String) realDataMap
						.get("aP"));
			}
			if (realDataMap.get("bS") != null &&!"null".equals(((realDataMap.get("bS")).toString()).toLowerCase())) {
				realTimeDatas.bidSize = Float.valueOf((String) realDataMap.get("bS"));
			}
			if (realDataMap.get("bP") != null &&!"null".equals(((realDataMap.get("bP")).toString()).toLowerCase())) {
				realTimeDatas.bidPrice = Float.valueOf((String) realDataMap.get("bP"));
			}
			if (realDataMap.get("volume") != null &&!"null".equals(((realDataMap.get("volume")).toString()).toLowerCase())) {
				realTimeDatas.volume = Float.valueOf((String) realDataMap.get("volume"));
			}
			if (realDataMap.get("lP") != null &&!"null".equals(((realDataMap.get("lP")).toString()).toLowerCase())) {
				realTimeDatas.lastPrice = Float.valueOf((String) realDataMap
						.get("lP"));
			}
			realTimeDatas.dataTime = (String) realDataMap.get("datetime");
			realTimeDatas.dayType = "onem";
			realTimeDatas.datatype = "";
			realTimeDatas.heyue = CompanyInfoActivity.heyue;
			if( realTimeDatas.lastPrice >0){
				handler.obtainMessage(4096,realTimeDatas).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts each non-null depth map as 4098. The loop has no exit, so it ends only when take or
	 * sendMessage throws.
	 */
	private void connectFiveSpeed() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LogUtils.e("开始获取5档数据");
					while (true) {
						Map<String, Map<String, String>> deepDataMap = hQDataSource.take(2);
						if (deepDataMap != null) {
							Message msg = new Message();
							msg.what = 4098;
							msg.obj = deepDataMap;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onStop() {
		super.onStop();
		isStop = true;
		try {
			if (handler != null) {
				handler.hasMessages(4099);
				handler.removeMessages(4099);
			}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
		}
		catch (Exception e){

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The interrupt ends the wait for market open in the current loader. The history list is
		// then cleared.
		if (loader != null) {
			loader.interrupt();
		}
		if(historyDatasList!=null)
		historyDatasList.clear();
	}


}
