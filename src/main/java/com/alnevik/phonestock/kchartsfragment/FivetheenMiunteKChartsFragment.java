/*
 * Shows today's fifteen-minute candlestick chart and reloads it at each quarter hour. onCreateView
 * puts up a loading dialog and, only if a SocketService was set beforehand, starts a loader thread
 * and a 3-second poll on the handler. The loader waits for the market to open and fetches today's
 * "fifteenmin" rows. It keeps the rows without -1 prices as Datas tagged "fivetheenm" and posts
 * either that list or a no-data notice back to the handler. The poll triggers a fresh load at
 * minutes 0, 15, 30 and 45. onDestroy stops the poll and interrupts the loader.
 */
package com.alnevik.phonestock.kchartsfragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.kchartsview.DayKChartView;
import com.alnevik.phonestock.kchartsview.KchartsTouchLinearLayout;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;
import com.alnevik.phonestock.webService.HistoryHQService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FivetheenMiunteKChartsFragment extends Fragment implements DayKChartView.kChartToBottomListener {
    KchartsTouchLinearLayout kchartsTouch;
    private Context context;
    private LoadingDialog progressDialog;
    private HistoryHQService historyHQService;
    // K线历史数据集合
    private ArrayList<Datas> historyDatasList;
    DayKChartView.KLineListener lineListener;
    private Timer timer;
    private SocketService socketServices;
    /**
     * Minute string of the last quarter-hour reload. It starts empty, so the first qualifying
     * minute after creation always reloads.
     */
    private String lastReloadMinute = "";
    /**
     * The load still running, if any: no second one starts beside it, and onDestroy interrupts
     * it.
     */
    private Thread loader;
    private Datas realTimeDatas;
    private TimerTask timerTask;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kcharts_day_fragment, null);
        kchartsTouch = (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
        kchartsTouch.setkChartBottomListener(this);
        // The hosting Activity; the loader thread also passes it to the Utils calls.
        context = getActivity();
        historyDatasList = new ArrayList<>();
        // Shown before any load starts, with its own 8-second close queued, even when no
        // SocketService is set.
        initDialog();
        if (socketServices != null){
            connectSocket();
            // One send is enough, since each GUPDATA tick re-posts itself until onDestroy removes
            // it.
            handler.sendEmptyMessageDelayed(GUPDATA, 3000);
        }
        return v;
    }
    public void setSocketServices(SocketService socketServices) {
        this.socketServices = socketServices;
    }
    /**
     * Part of kChartToBottomListener; reaching the chart's end triggers no further load here.
     */
    @Override
    public void theBottom() {

    }
    /**
     * Uses kchartsTouch, which is assigned in onCreateView, so this must be called after the view
     * exists or it throws NullPointerException.
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        this.lineListener = lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }
    // 更新数据
    private static final int GUPDATA = 4098;

    // 历史数据
    private static final int LISHIDATA = 4097;
    // 连接socket
    private static final int CONNECTSOCKET = 4100;
    // 无历史数据，提示
    private static final int NODATA = 4099;
    /**
     * Formats only the minute field, for example "30" at 14:30:12, from DeviceService's timestamp
     * in the default time zone.
     */
    private String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("mm");// 设置日期格式
        return df.format(new Date(DeviceService.getTimestamp()));
    }
    /**
     * Created without a Looper, so it is tied to the thread that builds the fragment; the loader
     * thread posts here instead of touching views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GUPDATA:
                    String time = getDate();
                    // Only minutes "00", "15", "30" and "45" qualify. Polling every 3 seconds
                    // reads each of them about 20 times, and lastReloadMinute limits it to one reload
                    // each. For example, 10:15:00 reloads and 10:15:03 does not.
                    if (Integer.valueOf(time) % 15 == 0) {
                        if (!lastReloadMinute.equals(time)) {
                            LogUtils.e("每五分钟更新数据"+time+"  "+lastReloadMinute);
                            lastReloadMinute=time;
                            connectSocket();

                        }
                    }
                    // Scheduled on every tick, reload or not, so polling continues until
                    // onDestroy.
                    handler.sendEmptyMessageDelayed(GUPDATA, 3000);

                    break;
                case LISHIDATA:
                    // Only non-empty lists arrive here from the loader; the chart gets the whole
                    // new list in place of the old one.
                    historyDatasList = (ArrayList<Datas>) msg.obj;
                    if (historyDatasList == null || historyDatasList.size() == 0) {

                    } else {

                        kchartsTouch.setKData(historyDatasList,false,handler);
                    }
                    break;

                // arg1 1 and 3 show the same no-data toast and 2 a network error; the loader here
                // sends only 1. The dialog is dismissed first, but its reference is kept.
                case NODATA:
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
                case CONNECTSOCKET:
                    connectSocket();
                    break;
                // Fires 8 seconds after initDialog and is the only step that closes the dialog
                // after a successful load.
                case 4101://关闭dialog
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
        }
    };
    /**
     * Any previous dialog is dismissed before the new one is made; exceptions are ignored, so a
     * failed dialog does not stop onCreateView.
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
            handler.sendEmptyMessageDelayed(4101, 8000);


        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * 连接socket 获取历史数据
     */
    private void connectSocket() {
        // While a load runs, further requests return at once and are not retried; a quarter-hour
        // reload that lands here is lost for that minute, since lastReloadMinute is already set.
        if (loader != null && loader.isAlive()) {
            return;
        }
        loader = new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        // getInt throws JSONException if a key is absent, which ends the load in
                        // the outer catch.
                        JSONObject jsonTime = Utils.getTodayYesterday(context);
                        int today = jsonTime.getInt("today");
                        // The yesterday value is read but discarded, so only the key's presence
                        // matters here.
                        jsonTime.getInt("yesterday");
                        LogUtils.e("today:"+today);
                        // Waits in 100 ms steps until the market reports open, or until
                        // onDestroy interrupts it.
                        while (!socketServices.isOpenMarket()) {
                            // Interrupting the thread here throws InterruptedException, which ends
                            // it through the outer catch.
                            Thread.sleep(100);
                        }
                        historyHQService = new HistoryHQService();
                        // A blocking fetch for today only: the same day is passed as start and
                        // end.
                        List<Map<String, String>> historyRows = Utils.getHistoryDatas(context, today,
                                today, MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg()
                                ,"fifteenmin","",0,1);

                        // A null or empty result reaches the handler as NODATA with arg1 1.
                        if (historyRows == null || historyRows.size() <= 0) {//没有数据的情况下

                            handler.obtainMessage(NODATA, 1, 1).sendToTarget();

                        } else {
                            // 连接成功，并且接收到数据的情况下，装进新的集合：图表还在画原来那个
                            ArrayList<Datas> newDatasList = new ArrayList<>();
                            for (int i = 0; i < historyRows.size(); i++) {

                                // An absent key or non-numeric field makes Float.valueOf throw,
                                // aborting the whole load; the chart keeps its previous data and
                                // no toast is shown.
                                Datas historyDatas = new Datas();
                                // 开盘价
                                historyDatas.openingprice = Float.valueOf(historyRows.get(i).get("openingprice"));
                                // 收盘价/当前价
                                historyDatas.lastPrice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                historyDatas.closingprice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                // 最高价
                                historyDatas.highprice = Float.valueOf(historyRows.get(i).get("highprice"));
                                //最低价
                                historyDatas.lowprice = Float.valueOf(historyRows.get(i).get("lowprice"));
                                // 成交量
                                historyDatas.volume = Float.valueOf(historyRows.get(i).get("volume"));
                                // 交易时间分钟
                                historyDatas.dataTime = historyRows.get(i).get("datetime");
                                // 天类型
                                historyDatas.dayType = "fivetheenm";

                                // Any price field equal to -1 drops the row; volume is never
                                // checked. For example, a row with high -1 and all other prices
                                // valid is skipped.
                                if ((historyDatas.openingprice==-1||historyDatas.closingprice==-1)||(historyDatas.highprice==-1||historyDatas.lowprice==-1)){
                                    LogUtils.e("历史数据异常");
                                }else{
                                    newDatasList.add(historyDatas);

                                }

                            }
                            // All rows dropped counts as no data, the same as an empty fetch.
                            if (newDatasList.size()==0){
                                handler.obtainMessage(NODATA, 1, 1).sendToTarget();
                            }else{
                                // The finished list is posted in one message; this thread does not
                                // touch it afterwards.
                                handler.obtainMessage(LISHIDATA, newDatasList).sendToTarget();
                            }
                        }
                    } catch (HTTPPostTimeOutException e) {
                    }

                } catch (Exception e) {
                    // Interrupts and any failure other than a timeout are only printed; a timeout
                    // is swallowed silently by the inner catch.
                    e.printStackTrace();
                }
            }
        };
        loader.start();
    }

    ;

    /**
     * Hides the dialog on stop while keeping its reference; the poll and a running load go on.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the polling message is removed from the handler, so a pending 4101 dialog close
        // can still run.
        if (handler.hasMessages(GUPDATA)) {
            handler.removeMessages(GUPDATA);
        }
        if (loader != null) {
            // Ends a loader that is still waiting for the market to open.
            loader.interrupt();
        }
        if (historyDatasList != null) {
            // Clears the list most recently delivered through LISHIDATA.
            historyDatasList.clear();
        }
    }
}
