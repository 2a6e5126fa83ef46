/*
 * Shows a weekly candlestick chart, loaded once when the view is created. The data source depends
 * on MyApplication flags. When neither isAmarket nor isHKmarket is set, the loader waits for the
 * socket service and fetches "week" rows through Utils.getHistoryDatas. Otherwise it posts a form
 * to a weekly K-line web endpoint and parses the JSON reply. Both paths add valid rows straight
 * into historyDatasList from the loader thread. They then send an empty message, and the handler
 * draws that same list. A loading dialog closes on failure or after 8 seconds, and onDestroy
 * interrupts the loader and clears the list.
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
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.kchartsview.DayKChartView;
import com.alnevik.phonestock.kchartsview.KchartsTouchLinearLayout;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;
import com.alnevik.phonestock.webService.HistoryHQService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 周K线
 */
public class WeeKKChartsFragment extends Fragment implements DayKChartView.kChartToBottomListener {
    KchartsTouchLinearLayout kchartsTouch;
    private SocketService socketServices;
    private Context context;
    private LoadingDialog progressDialog;
    //去webservice获取的对象
    private HistoryHQService historyHQService;
    /**
     * The loader thread fills this list in place and the handler thread draws it; only onDestroy
     * clears it, so rows from each load are appended after any already there.
     */
    ArrayList<Datas> historyDatasList;
    /** The running load; onDestroy interrupts its wait for the market. */
    private Thread loader;
    private Datas realTimeDatas;
    DayKChartView.KLineListener lineListener;

    /**
     * 创建view的时候。
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kcharts_day_fragment, null);
        kchartsTouch = (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
        kchartsTouch.setkChartBottomListener(this);
        context = getActivity();
        initDialog();
        historyDatasList = new ArrayList<>();
        // The load starts only if setSocketServices came first. This holds even for the A-share
        // and Hong Kong paths, which never use the socket service.
        if (socketServices != null) {
            connectSocket();
        }
        return v;
    }

    @Override
    public void theBottom() {

    }

    /**
     * kchartsTouch exists only after onCreateView, so this must be called after it.
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        this.lineListener = lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }


    /**
     * Bound to the Looper of the thread that constructs the fragment; messages from the loader are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4097:
                    // This message carries no data; it draws the list the loader has already
                    // filled.
                    if (historyDatasList == null || historyDatasList.size() == 0) {
                        return;
                    }
                    // The chart gets this handler so it can post back into this switch.
                    kchartsTouch.setKData(historyDatasList, false, handler);
                    break;
                case 4099://失败提示
                    try{
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }catch (Exception e){}
                    // Both loader paths only send arg1 1, which shows "no data"; 2 shows "network
                    // error" and 3 also shows "no data".
                    if (msg.arg1 == 1) {
                        ToastFactory.getToast(context, "无数据").show();
                    } else if (msg.arg1 == 2) {
                        ToastFactory.getToast(context, "网络异常").show();
                    } else if (msg.arg1 == 3) {//所有的K线都没有接收到
                        ToastFactory.getToast(context, "无数据").show();
                    }
                    break;
                case 4101:
                    try{
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            // Runs 8 seconds after the dialog is shown, so a slow or failed load
                            // cannot leave the dialog up forever.
                            progressDialog = null;
                        }
                    }catch (Exception e){}
                    break;
            }
        }
    };

    private long firstTime = 0;


    /**
     * 设置service对象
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
            // This timed dismissal is the only way the dialog closes when a load fails by
            // exception, because those paths post no message.
            handler.sendEmptyMessageDelayed(4101, 8000);
        }catch (Exception e){}
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 在后台线程中请求周K线历史数据
     */
    private void connectSocket() {
        // No check guards this: each call starts a new thread and overwrites loader, so onDestroy
        // interrupts only the most recent one.
        loader = new Thread() {
            @Override
            public void run() {
                try {
                    try {

                        JSONObject jsonTime = Utils.getTodayYesterday(context);
                        // today is used as the end date on every path, and also as the start date
                        // on the socket path.
                        int today = jsonTime.getInt("today");
                        // The socket history service is used only when neither market flag is set;
                        // either flag sends the request to the web endpoints instead.
                        if(!MyApplication.isAmarket&&!MyApplication.isHKmarket) {
                            // The wait is polled every 100 ms. An interrupt from onDestroy throws
                            // out of sleep into the outer catch.
                            while (!socketServices.isOpenMarket()) {//等待socketService就绪，onDestroy 时打断
                                sleep(100);
                            }

                            historyHQService = new HistoryHQService();
                            // Start and end are both today, so the request covers only the week
                            // that contains today.
                            List<Map<String, String>> historyRows = Utils.getHistoryDatas(context, today, today, MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(), "week", "", 1, 1);


                            if (historyRows != null && historyRows.size() > 0) {
                                for (int i = 0; i < historyRows.size(); i++) {
                                    Datas historyDatas = new Datas();
                                    // A missing key or non-numeric text throws here and ends the
                                    // load, which posts no message.
                                    historyDatas.openingprice = Float.valueOf(historyRows.get(i).get("openingprice"));
                                    historyDatas.lastPrice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                    historyDatas.closingprice = Float.valueOf(historyRows.get(i).get("closingprice"));
                                    historyDatas.highprice = Float.valueOf(historyRows.get(i).get("highprice"));
                                    historyDatas.lowprice = Float.valueOf(historyRows.get(i).get("lowprice"));
                                    historyDatas.volume = Float.valueOf(historyRows.get(i).get("volume"));
                                    historyDatas.dataTime = historyRows.get(i).get("datetime");
                                    historyDatas.dayType = "week";
                                    // A -1 in any price field rejects the row; volume is not
                                    // checked.
                                    if (historyDatas.openingprice != -1 && historyDatas.closingprice != -1 && historyDatas.highprice != -1
                                            && historyDatas.lowprice != -1) {
                                        // The row is added to the shared list from this background
                                        // thread; the handler reads the list only after the
                                        // message below.
                                        historyDatasList.add(historyDatas);
                                    } else {
                                        LogUtils.e("历史数据异常");
                                    }
                                }
                                if (historyDatasList.size() == 0) {
                                    handler.obtainMessage(4099, 1, 1).sendToTarget();
                                } else {
                                    // No payload is needed, because the handler draws the shared
                                    // list directly.
                                    handler.sendEmptyMessage(4097);
                                }
                            } else {
                                handler.obtainMessage(4099, 1, 1).sendToTarget();
                                // The log text mentions 60 although this path requests "week"
                                // data.
                                LogUtils.e("接收K线 60到历史数据 异常");
                            }
                        }else{//港股和A股用新接口获取数据
                            String result = "";
                            if(MyApplication.isAmarket){//请求A股K线
                                // The form sends aMarketCode, type=week, a token from
                                // Utils.makeToken, a fixed start date and today as the end date.
                                result = GetPostUtil.sendPost("http://203.0.113.10/services/sharesKData", "code=" + MyApplication.aMarketCode + "&type=week&token=" + Utils.makeToken() + "&startDate=20100101&endDate=" + today);
                            }else if(MyApplication.isHKmarket){//请求港股K线
                                // Here the weekly period is part of the path rather than a type
                                // field; the same aMarketCode is sent as code.
                                result = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockKline/week", "code=" + MyApplication.aMarketCode + "&token=" + Utils.makeToken() + "&startDate=20100101&endDate=" + today);
                            }
                            // A null reply takes the failure path with arg1 1, the same as "no
                            // data".
                            if(result != null){
                                // A reply that is not JSON makes the constructor throw, and the
                                // load ends in the outer catch with no message.
                                JSONObject resultObject = new JSONObject(result);
                                if(resultObject != null){
                                    // Reading the value through toString and parsing it accepts
                                    // returnCode whether the JSON holds it as a number or as a
                                    // string, so both 200 and "200" give 200.
                                    Integer returnCode = Integer.valueOf(resultObject.get("returnCode").toString());
                                    if (returnCode == 200){
                                        // Each element of "list" supplies open, close, high, low,
                                        // volume and date.
                                        JSONArray jsonArray = resultObject.getJSONArray("list");
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(k);
                                            Datas historyDatas = new Datas();
                                            historyDatas.openingprice = Float.valueOf(jsonObject.getString("open"));
                                            historyDatas.lastPrice = Float.valueOf(jsonObject.getString("close"));
                                            historyDatas.closingprice = Float.valueOf(jsonObject.getString("close"));
                                            historyDatas.highprice = Float.valueOf(jsonObject.getString("high"));
                                            historyDatas.lowprice = Float.valueOf(jsonObject.getString("low"));
                                            historyDatas.volume = Float.valueOf(jsonObject.getString("volume"));
                                            // The date text gets a trailing space appended before
                                            // it is stored.
                                            historyDatas.dataTime = jsonObject.getString("date") + " ";
                                            historyDatas.dayType = "week";
                                            if (historyDatas.openingprice != -1 && historyDatas.closingprice != -1 && historyDatas.highprice != -1
                                                    && historyDatas.lowprice != -1) {
                                                historyDatasList.add(historyDatas);
                                            } else {
                                                LogUtils.e("历史数据异常");
                                            }
                                        }
                                        // Empty means either the list was empty or every row was
                                        // rejected.
                                        if (historyDatasList.size() == 0) {
                                            handler.obtainMessage(4099, 1, 1).sendToTarget();
                                        } else {
                                            handler.sendEmptyMessage(4097);
                                        }
                                    }else{
                                        // Any code other than 200 is shown as "no data", not as a
                                        // network error.
                                        handler.obtainMessage(4099, 1, 1).sendToTarget();
                                    }
                                }else{
                                    handler.obtainMessage(4099, 1, 1).sendToTarget();
                                }
                            }else{
                                handler.obtainMessage(4099, 1, 1).sendToTarget();
                            }
                        }
                    } catch (HTTPPostTimeOutException e) {
                    }
                } catch (Exception e) {
                    // Timeouts are swallowed by the inner catch and post nothing; all other
                    // exceptions, including the interrupt, are printed here.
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
            // Only hides the dialog; the field is kept, so the delayed dismissal can still close
            // it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt only takes effect while the loader is sleeping in the wait for the market.
        if (loader != null) loader.interrupt();
        // Clearing the list drops the bars the chart was given, because the same list object is
        // shared with it.
        if (historyDatasList != null) historyDatasList.clear();
    }
}
