/*
 * Shows today's 30-minute candlestick chart and reloads it twice an hour. onCreateView shows a
 * loading dialog that closes itself after 8 seconds. If setSocketServices was already called, it
 * also starts a background load and a check that runs every 3 seconds. The loader thread waits
 * until the socket service reports the market open, then fetches today's rows and turns them into
 * Datas objects, dropping rows whose prices are -1. It hands a new list to the handler, which runs
 * the drawing on the handler's thread. Each check reads the current minute and starts another load
 * at minutes 00 and 30. onDestroy stops the checks and interrupts the loader.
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
import com.alnevik.phonestock.application.MyApplication;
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

/**
 * 30分钟K线
 */
public class ThirtyMinuteKChartsFragment extends Fragment implements DayKChartView.kChartToBottomListener {
    /**
     * Set only in onCreateView, so any method that uses it must run after the view has been
     * created.
     */
    KchartsTouchLinearLayout kchartsTouch;
    private SocketService socketServices;
    private Context context;
    private LoadingDialog progressDialog;
    //去webservice获取的对象
    private HistoryHQService historyHQService;
    /**
     * Replaced with the list each load delivers, rather than filled in place; onDestroy clears it.
     */
    private ArrayList<Datas> historyDatasList;
    DayKChartView.KLineListener lineListener;

    int page  = 1;
    /**
     * Needed because the 3-second check runs about 20 times within one minute; holding "00" or
     * "30" here lets only the first of those checks start a reload.
     */
    private String lastReloadMinute = "";//定时查分钟线需要判断时间
    /**
     * The load still running, if any: no second one starts beside it, and onDestroy interrupts
     * it.
     */
    private Thread loader;

    /**
     *创建view的时候。
     * */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kcharts_day_fragment, null);
        kchartsTouch = (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
        kchartsTouch.setkChartBottomListener(this);
        context = getActivity();
        initDialog();
        historyDatasList = new ArrayList<>();
        // Nothing loads and the periodic check never starts unless setSocketServices was called
        // before the view was created.
        if (socketServices != null) {
            connectSocket();
            handler.sendEmptyMessageDelayed(4098, 3000);
        }
        return v;
    }

    @Override
    public void theBottom() {

    }

    /**
     * Must be called after onCreateView, since kchartsTouch is still null before that.
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        this.lineListener = lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }


    /**
     * A Handler built with no arguments uses the Looper of the thread that creates the fragment,
     * so messages sent from the loader thread are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4097:
                    // Takes the list the loader built; the chart keeps the old list until setKData
                    // below swaps it in.
                    historyDatasList = (ArrayList<Datas>) msg.obj;
                    if (historyDatasList == null || historyDatasList.size() == 0) {
                        return;
                    }
                    // The chart is given this handler, so it can post messages back into this
                    // switch.
                    kchartsTouch.setKData(historyDatasList, false, handler);
                    break;
                case 4098:
                    // time is the minute of the hour as two digits. For "30", 30 % 30 == 0, and if
                    // lastReloadMinute is "00" a reload starts; for "45", 45 % 30 == 15, so
                    // nothing happens.
                    String time = getDate();
                    if (Integer.valueOf(time) % 30 == 0 && !lastReloadMinute.equals(time) ) {
                        LogUtils.e("每30分钟更新数据"+time+"  "+lastReloadMinute);
                        lastReloadMinute = time;
                        // If the previous load is still running, connectSocket returns at once and
                        // this reload slot is skipped.
                        connectSocket();
                    }

                    // The check always schedules the next one, so it keeps running until onDestroy
                    // removes it.
                    handler.sendEmptyMessageDelayed(4098, 3000);//每3秒检查一次
                    break;
                case 4099://失败提示
                    try{
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){}
                    // arg1 1 and 3 both show "no data" and 2 shows "network error"; the loader
                    // here only ever sends 1.
                    if (msg.arg1 == 1) {
                        ToastFactory.getToast(context, "无数据").show();
                    } else if (msg.arg1 == 2) {
                        ToastFactory.getToast(context, "网络异常").show();
                    } else if (msg.arg1 == 3){//所有的K线都没有接收到
                        ToastFactory.getToast(context, "无数据").show();
                    }
                    break;
                case 4100://重新请求数据
                    // Goes through the same guard, so it does nothing while a load is running.
                    connectSocket();
                    break;
                case 4101:
                    try{
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            // Setting the field to null means later dismiss paths find no dialog
                            // to close.
                            progressDialog = null;
                        }
                    }catch (Exception e){}
                    break;
            }
        }
    };


    /**
     *使用SimpleDateFormat的format()方法将Date转换为String
     */
    private String getDate(){
        // "mm" gives the minute of the hour padded to two digits in the default time zone; the
        // timestamp is read as milliseconds since the epoch.
        SimpleDateFormat df = new SimpleDateFormat("mm");
        return df.format(new Date(DeviceService.getTimestamp()));
    }


    /**
     *设置service对象
     *
     */
    public void setSocketServices(SocketService socketServices) {
        this.socketServices = socketServices;
    }


    //显示加载对话框
    private void initDialog() {
        try{
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new LoadingDialog(context, R.layout.dialogloading);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Caps the dialog at 8 seconds, even if the load never posts a result.
            handler.sendEmptyMessageDelayed(4101, 8000);
        }catch (Exception e){}
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 在后台线程中请求30分钟K线历史数据
     */
    private void connectSocket() {
        // Keeps only one loader running at a time.
        if (loader != null && loader.isAlive()) {
            return;
        }
        loader = new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        // The same today value is used as both start and end date, so only today's
                        // bars are requested.
                        int today = Utils.getTodayYesterday(MyApplication.getAppInstance().getApplicationContext()).getInt("today");
                        // The wait is polled every 100 ms. An interrupt makes sleep throw
                        // InterruptedException, which the outer catch takes, and the thread ends.
                        while (!socketServices.isOpenMarket()) {//等待socketService就绪，onDestroy 时打断
                            sleep(100);
                        }

                        historyHQService = new HistoryHQService();
                        LogUtils.e("开始请求30K线到历史数据:");
                        // historyRows 是刚刚取到的最新30分钟数据
                        List<Map<String, String>> historyRows = Utils.getHistoryDatas(context,today, today,  MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(), "thirtymin","", 0,1);
                        // 装进新的集合：图表还在画原来那个
                        ArrayList<Datas> newDatasList = new ArrayList<>();
                        if (historyRows != null && historyRows.size() > 0) {
                            for (int i = 0; i < historyRows.size(); i++) {
                                Datas historyDatas = new Datas();
                                // A missing key or text that is not a number throws here; this
                                // ends the whole load without posting any message, and the dialog
                                // stays up until its 8-second limit.
                                historyDatas.openingprice = Float.valueOf(historyRows.get(i).get("openingprice"));
                                historyDatas.lastPrice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                historyDatas.closingprice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                historyDatas.highprice = Float.valueOf(historyRows.get(i).get("highprice"));
                                historyDatas.lowprice = Float.valueOf(historyRows.get(i).get("lowprice"));
                                historyDatas.volume = Float.valueOf(historyRows.get(i).get("volume"));
                                historyDatas.dataTime = historyRows.get(i).get("datetime");
                                historyDatas.dayType="thirtym";
                                // -1 in any of the four prices marks a row as unusable; volume is
                                // not checked.
                                if (historyDatas.openingprice != -1 && historyDatas.closingprice != -1 && historyDatas.highprice != -1
                                        && historyDatas.lowprice != -1) {
                                    newDatasList.add(historyDatas);
                                } else {
                                    LogUtils.e("历史数据异常");
                                }
                            }

                            if (newDatasList.size() == 0) {
                                // Rows arrived but every one was rejected, so the failure path
                                // runs with arg1 1.
                                handler.obtainMessage(4099, 1, 1).sendToTarget();
                            } else {
                                handler.obtainMessage(4097, newDatasList).sendToTarget();
                            }
                        }  else {
                            handler.obtainMessage(4099, 1, 1).sendToTarget();
                        }
                    } catch (HTTPPostTimeOutException e) {
                    }
                } catch (Exception e) {
                    // A timeout is swallowed by the inner catch and posts nothing; every other
                    // exception, including the interrupt, is only printed here.
                    e.printStackTrace();
                }
            }
        };
        loader.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // Only hides the dialog; the field is kept, so the delayed message can still dismiss
            // it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending check ends the 3-second loop; other queued messages stay.
        if (handler.hasMessages(4098)) handler.removeMessages(4098);
        if (loader != null) {
            // The interrupt only acts while the loader is sleeping in its wait loop.
            loader.interrupt();
        }
        if (historyDatasList != null) historyDatasList.clear();
    }
}
