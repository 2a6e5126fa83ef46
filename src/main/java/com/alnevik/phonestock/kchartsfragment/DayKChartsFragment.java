/*
 * Loads daily candlestick history for the selected instrument on worker threads and hands it to
 * the KchartsTouchLinearLayout chart through a Handler. For A-share or HK markets it posts HTTP
 * form requests and parses a JSON list. For any other market it waits until the socket service
 * reports the market open, then reads rows from Utils.getHistoryDatas. The first load fills
 * historyDatasList and posts 4097 to draw it. nextPageData inserts older bars at the front of the
 * list and posts 4103 with how many it added. Both loaders share historyDatasList, the date anchor
 * AstartTime and the page counter nowPage.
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart's bottom callback is implemented as an empty method. Older data is requested through
 * message 4102, which calls nextPageData.
 */
public class DayKChartsFragment extends Fragment implements DayKChartView.kChartToBottomListener {
    /**
     * Set to the hosting activity in onCreateView. The first loader thread reads it for the date
     * lookup and the history request.
     */
    private Context context;
    private SocketService socketServices;
    private HistoryHQService historyHQService;
    /**
     * Chart container assigned in onCreateView and null before then. setOnKLineListener and the
     * handler's drawing cases rely on it.
     */
    KchartsTouchLinearLayout kchartsTouch;
    private ArrayList<Datas> nextPagHistoryDatasList;
    private LoadingDialog progressDialog;
    private Datas realTimeDatas;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Worker threads only post messages here, and every dialog and chart
     * call happens on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Starts a fresh first-load thread, and connectSocket replaces the reference in
                // loader.
                case 4100:
                    connectSocket();
                    break;
                case 4097:
                    if (historyDatasList != null && historyDatasList.size() != 0) {
                        // Redraws the chart from the whole list that connectSocket has just
                        // filled. An empty list is skipped without calling the chart.
                        kchartsTouch.setKData(historyDatasList, false, handler);
                    }
                    break;
                // Queued by initDialog 8 s after the dialog shows. It closes the dialog and drops
                // the reference if it is still showing. Exceptions from dismiss are swallowed.
                case 4101:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception ee) {
                    }
                    break;
                case 4099:// 3 异常    2异常  1没数据
                    try {
                        // Unlike 4101, this keeps the dialog reference, so the later 4101 finds
                        // the dialog not showing and leaves it alone.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ee) {
                    }
                    // arg1 is 1 for empty results and 2 for HTTPPostTimeOutException in
                    // connectSocket. No shown path sends 3, and any other value shows no toast.
                    if (msg.arg1 == 1) {
                        ToastFactory.getToast(context, "无数据").show();
                    } else if (msg.arg1 == 2) {
                        ToastFactory.getToast(context, "网络异常").show();
                    } else if (msg.arg1 == 3) {
                        ToastFactory.getToast(context, "无数据").show();
                    }
                    break;
                // Each 4102 starts one background page load for older bars.
                case 4102:
                    nextPageData();
                    break;
                case 4103:
                    if (historyDatasList != null && historyDatasList.size() > 0) {
                        // arg1 is keptCount from nextPageData, the number of bars just inserted at
                        // the front of historyDatasList. It can be 0 when every returned row
                        // failed the -1 check.
                        kchartsTouch.loadNextKData(historyDatasList, msg.arg1, false, handler);
                    }
                    break;
            }
        }
    };
    DayKChartView.KLineListener lineListener;
    private int page = 1;
    private long firstTime = 0;
    /**
     * nextPageData increments it before each request and undoes the increment on failure. onStop
     * sets it back to 1.
     */
    private int nowPage = 1; // 日历史数据 加载页数用
    /** The running load; onDestroy interrupts its wait for the market. */
    private Thread loader;

    // 历史数据
    private ArrayList<Datas> historyDatasList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout_ attributes are not resolved
        // against container.
        View v = inflater.inflate(R.layout.kcharts_day_fragment, null);
        kchartsTouch = (KchartsTouchLinearLayout) v.findViewById(R.id.k_chart_touch);
        // The chart calls theBottom on its bottom event, which does nothing here.
        kchartsTouch.setkChartBottomListener(this);// 左拉加载事件
        // Assigned before initDialog because the dialog is built with this context.
        context = getActivity();
        // Each new view starts from page 1 with a fresh empty list, so a recreated view reloads
        // everything instead of reusing earlier bars.
        nowPage = 1;
        historyDatasList = new ArrayList<>();
        // The dialog shows before the load starts. A 4099 result or the 8 s timer closes it.
        initDialog();
        // setSocketServices must be called before the view is created. Otherwise no load starts
        // here, even on the A-share/HK path, which never touches the service.
        if (socketServices != null) {
            connectSocket();
        }
        return v;
    }

    @Override
    public void theBottom() {
    }

    /**
     * 接口回调
     *
     * @param lineListener
     */
    public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
        // Must run after onCreateView, since kchartsTouch is null until then.
        this.lineListener = lineListener;
        kchartsTouch.setOnKLineListener(lineListener);
    }

    public void setSocketServices(SocketService socketServices) {
        this.socketServices = socketServices;
    }

    /**
     * 显示加载对话框，8秒后自动关闭
     */
    private void initDialog() {
        // Any dialog left from an earlier view is dismissed first, so only one is referenced. If
        // construction or show throws, the exception is dropped and the 8 s message is never
        // queued.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new LoadingDialog(context, R.layout.dialogloading);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The timeout is queued however fast data arrives. After an earlier close it does
            // nothing, because 4101 checks isShowing.
            handler.sendEmptyMessageDelayed(4101, 8000);
        } catch (Exception ee) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 第一次连接
     */
    private void connectSocket() {
        // Kept in loader so onDestroy can interrupt it. A second call overwrites the field, and
        // only the latest thread stays reachable.
        loader = new Thread() {
            @Override
            public void run() {
                try {
                    // today is an int taken from Utils.getTodayYesterday. It becomes endDate in
                    // the HTTP requests and both range bounds of getHistoryDatas.
                    JSONObject jsonTime = Utils.getTodayYesterday(context);
                    final int today = jsonTime.getInt("today");
                    // The static market flags choose the source. An A-share or HK instrument loads
                    // over HTTP JSON, and every other instrument loads through the socket-based
                    // history call.
                    if (MyApplication.isAmarket || MyApplication.isHKmarket) {
                        String result = "";
                        if (MyApplication.isAmarket) {
                            // The A-share request asks for type=day bars from a fixed start date
                            // up to today.
                            result = GetPostUtil.sendPost("http://203.0.113.10/services/sharesKData",
                                    "code=" + MyApplication.aMarketCode + "&type=day&token="
                                            + Utils.makeToken() + "&startDate=20150101&endDate=" + today);
                        } else if (MyApplication.isHKmarket) {
                            // The HK request uses its own path, omits type and adds size=all.
                            result = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockKline/day",
                                    "code=" + MyApplication.aMarketCode + "&token="
                                            + Utils.makeToken() + "&startDate=20150101&endDate=" + today
                                            + "&size=all");
                        }
                        // A null reply is only logged. No message is posted, so the dialog waits
                        // for the 8 s timeout.
                        if (result != null) {
                            JSONObject resultObject = new JSONObject(result);
                            if (resultObject != null) {
                                JSONArray jsonArray = null;
                                // returnCode is converted through its string form. A missing or
                                // non-numeric code throws into the catch at the end, which posts
                                // nothing.
                                if (Integer.valueOf(resultObject.get("returnCode").toString()) == 200) {
                                    jsonArray = resultObject.getJSONArray("list");
                                    for (int k = 0; k < jsonArray.length(); k++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                                        LogUtils.e("接收A K线 日K到历史数据:" + jsonObject.toString());
                                        Datas historyDatas = new Datas();
                                        // Float.valueOf throws on a missing or non-numeric field.
                                        // That aborts the remaining rows, keeps rows already added
                                        // and posts no message.
                                        historyDatas.openingprice = Float.valueOf(jsonObject.getString("open"));
                                        historyDatas.lastPrice = Float.valueOf(jsonObject.getString("close"));
                                        historyDatas.closingprice = Float.valueOf(jsonObject.getString("close"));
                                        historyDatas.highprice = Float.valueOf(jsonObject.getString("high"));
                                        historyDatas.lowprice = Float.valueOf(jsonObject.getString("low"));
                                        historyDatas.volume = Float.valueOf(jsonObject.getString("volume"));
                                        // A trailing space is appended. The date helpers parse
                                        // with a ParsePosition, which stops after the date and
                                        // ignores the rest.
                                        historyDatas.dataTime = jsonObject.getString("date") + " ";
                                        historyDatas.dayType = "day";
                                        // Rows with -1 in open, close, high or low are dropped.
                                        // Volume is not checked.
                                        if (historyDatas.openingprice != -1
                                                && historyDatas.closingprice != -1
                                                && historyDatas.highprice != -1
                                                && historyDatas.lowprice != -1) {
                                            // The first kept row's date becomes the anchor for the
                                            // next "load more" request. That request ends the day
                                            // before it, so the rows are taken to arrive oldest
                                            // first.
                                            if (historyDatasList.isEmpty()) {
                                                AstartTime = historyDatas.dataTime;
                                            }
                                            historyDatasList.add(historyDatas);
                                        } else {
                                            LogUtils.e("历史数据异常");
                                        }
                                    }
                                    // Zero kept rows, from an empty list or from every row being
                                    // rejected, ends in the no-data toast.
                                    if (historyDatasList.size() == 0) {
                                        handler.obtainMessage(4099, 1, 1).sendToTarget();
                                    } else {
                                        // Posting instead of drawing here keeps the chart call on
                                        // the handler's thread.
                                        handler.sendEmptyMessage(4097);
                                    }
                                } else {
                                    // A non-200 code is only logged, and the dialog closes on the
                                    // timer.
                                    LogUtils.e("接收K线 60到历史数据 异常");
                                }
                            }
                        } else {
                            LogUtils.e("接收K线 60到历史数据 异常");
                        }
                    } else {
                        // This polls every 100 ms until the market reports open, or until
                        // onDestroy interrupts it.
                        while (!socketServices.isOpenMarket()) {
                            Thread.sleep(100);
                        }
                        historyHQService = new HistoryHQService();
                        // Asks for a one-day range ending today for CompanyInfoActivity.heyue,
                        // using that instrument's history login message.
                        List<Map<String, String>> historyRows = Utils.getHistoryDatas(context, today,
                                today, MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(),
                                "oneday", "",
                                1, 1);

                        if (historyRows != null && historyRows.size() > 0) {
                            for (int j = 0; j < historyRows.size(); j++) {
                                Datas historyDatas = new Datas();
                                historyDatas.openingprice = Float.valueOf(historyRows.get(j).get("openingprice"));
                                historyDatas.lastPrice = Float.valueOf(historyRows.get(j).get("closingprice"));
                                historyDatas.closingprice = Float.valueOf(historyRows.get(j).get("closingprice"));
                                historyDatas.highprice = Float.valueOf(historyRows.get(j).get("highprice"));
                                historyDatas.lowprice = Float.valueOf(historyRows.get(j).get("lowprice"));
                                historyDatas.volume = Float.valueOf(historyRows.get(j).get("volume"));
                                // The datetime text is used as given, without the trailing space.
                                // AstartTime is not set on this path, because paging here goes by
                                // nowPage.
                                historyDatas.dataTime = historyRows.get(j).get("datetime");
                                historyDatas.dayType = "day";
                                if (historyDatas.openingprice != -1
                                        && historyDatas.closingprice != -1
                                        && historyDatas.highprice != -1
                                        && historyDatas.lowprice != -1) {
                                    historyDatasList.add(historyDatas);
                                } else {
                                    LogUtils.e("历史数据异常");
                                }
                            }
                            if (historyDatasList.size() == 0) {
                                handler.obtainMessage(4099, 1, 1).sendToTarget();
                            } else {
                                handler.sendEmptyMessage(4097);
                            }
                        } else {
                            // A null or empty reply shows the no-data toast.
                            handler.obtainMessage(4099, 1, 1).sendToTarget();
                            LogUtils.e("接收K线 60到历史数据 异常");
                        }
                    }
                } catch (HTTPPostTimeOutException e1) {
                    // Only a timeout is reported as a network error.
                    handler.obtainMessage(4099, 2, 2).sendToTarget();
                } catch (Exception e) {
                    // Any other exception, including the InterruptedException from onDestroy, is
                    // only printed.
                    e.printStackTrace();
                }
            }
        };
        loader.start();
    }

    /**
     * Date text of the earliest loaded bar on the A-share/HK path, in yyyy-MM-dd form with a
     * trailing space. connectSocket sets it, and each page moves it back. Worker threads write it
     * and the next page thread reads it.
     */
    private String AstartTime = "";

    /**
     * 加载更多历史
     */
    public void nextPageData() {
        // Each call makes an untracked thread, so onDestroy's interrupt does not reach it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Incremented before the request so the non-A/HK path fetches the next page. Both
                // failure branches decrement it again.
                nowPage++;
                try {
                    nextPagHistoryDatasList = new ArrayList<>();
                    if (nextPagHistoryDatasList != null) {
                        nextPagHistoryDatasList.clear();
                    }

                    JSONObject jsonTime = Utils.getTodayYesterday(context);
                    final int today = jsonTime.getInt("today");
                    if (MyApplication.isAmarket || MyApplication.isHKmarket) {
                        int keptCount = 0;// 有效数据的条数
                        // For anchor day D the window runs from D minus 180 days to D minus 1.
                        // Each page therefore reaches about half a year further back without
                        // repeating the anchor bar. The two markets share one parameter set here.
                        String result = GetPostUtil.sendPost(MyApplication.isAmarket ? "http://203.0.113.10/services/sharesKData"
                                        : "http://203.0.113.10/services/stock/hks/stockKline/day",
                                "code=" + MyApplication.aMarketCode + "&type=day&token="
                                        + Utils.makeToken() + "&startDate=" + daysBefore180Dashed(AstartTime)
                                        + "&endDate=" + yesterday(AstartTime) + "&loginType=" + MyApplication.loginType);
                        LogUtils.e("222222 左拉 startDate:" + daysBefore180Dashed(AstartTime) + "   endDate:" + yesterday(AstartTime));
                        if (result != null) {
                            JSONObject resultObject = new JSONObject(result);
                            if (resultObject != null) {
                                JSONArray jsonArray = null;
                                if (Integer.valueOf(resultObject.get("returnCode").toString()) == 200) {
                                    jsonArray = resultObject.getJSONArray("list");
                                    // An empty list means nothing older was returned, and the
                                    // no-data toast follows.
                                    if (jsonArray.length() > 0) { // 有更多的历史数据
                                        for (int k = 0; k < jsonArray.length(); k++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(k);
                                            LogUtils.e("222222 左拉 日K数据:" + jsonObject.toString());
                                            Datas historyDatas = new Datas();

                                            historyDatas.openingprice = Float.valueOf(jsonObject.getString("open"));
                                            historyDatas.lastPrice = Float.valueOf(jsonObject.getString("close"));
                                            historyDatas.closingprice = Float.valueOf(jsonObject.getString("close"));
                                            historyDatas.highprice = Float.valueOf(jsonObject.getString("high"));
                                            historyDatas.lowprice = Float.valueOf(jsonObject.getString("low"));
                                            historyDatas.volume = Float.valueOf(jsonObject
                                                    .getString("volume"));
                                            historyDatas.dataTime = jsonObject
                                                    .getString("date") + " ";
                                            historyDatas.dayType = "day";
                                            // The anchor moves to the first row of the batch
                                            // whether or not that row passes the -1 check. The
                                            // next page therefore starts before this batch.
                                            if (k == 0) {
                                                AstartTime = historyDatas.dataTime;
                                            }
                                            if (historyDatas.openingprice != -1
                                                    && historyDatas.closingprice != -1
                                                    && historyDatas.highprice != -1
                                                    && historyDatas.lowprice != -1) {
                                                // Inserting at the count of rows kept so far keeps
                                                // the new rows in server order ahead of the bars
                                                // already loaded.
                                                historyDatasList.add(keptCount++, historyDatas);
                                            } else {
                                                LogUtils.e("历史数据异常");
                                            }
                                        }
                                        // keptCount is the number of accepted rows. If three rows
                                        // are accepted, the chart is told 3.
                                        handler.obtainMessage(4103, keptCount, keptCount).sendToTarget();
                                    } else {
                                        handler.obtainMessage(4099, 1, 1).sendToTarget();
                                    }
                                } else {
                                    handler.obtainMessage(4099, 1, 1).sendToTarget();
                                    LogUtils.e("22222 aaa接收K线 60到历史数据 异常");
                                }
                            } else {
                                handler.obtainMessage(4099, 1, 1).sendToTarget();
                                LogUtils.e("22222 bbb接收K线 60到历史数据 异常");
                            }
                        } else {
                            handler.obtainMessage(4099, 1, 1).sendToTarget();
                            LogUtils.e("22222 ccc 接收K线 60到历史数据 异常");
                        }
                    } else {
                        // This is the path for every market except A-shares and HK. It pages by nowPage
                        // instead of by date window.
                        List<Map<String, String>> historyRows = Utils.getHistoryDatas(getActivity(), today,
                                0, MarketLoginDataSource.get(CompanyInfoActivity.heyue).getHistoryLoginMsg(),
                                "oneday", "",
                                1, nowPage);
                        if (historyRows != null && historyRows.size() > 0) {
                            LogUtils.e("加载更多日K线历史数据:");
                            int keptCount = 0;// 有效数据的条数
                            for (int j = 0; j < historyRows.size(); j++) {
                                LogUtils.i("加载更多日K线历史数据:" + historyRows.size() + "  "
                                        + historyRows.get(j).toString());
                                Datas historyDatas = new Datas();
                                historyDatas.openingprice = Float.valueOf(historyRows.get(j).get("openingprice"));
                                historyDatas.lastPrice = Float.valueOf(historyRows.get(j).get("closingprice"));
                                historyDatas.closingprice = Float.valueOf(historyRows.get(j).get("closingprice"));
                                historyDatas.highprice = Float.valueOf(historyRows.get(j).get("highprice"));
                                historyDatas.lowprice = Float.valueOf(historyRows.get(j).get("lowprice"));
                                historyDatas.volume = Float.valueOf(historyRows.get(j).get("volume"));
                                historyDatas.dataTime = historyRows.get(j).get("datetime");
                                historyDatas.dayType = "day";
                                if (historyDatas.openingprice != -1
                                        && historyDatas.closingprice != -1
                                        && historyDatas.highprice != -1
                                        && historyDatas.lowprice != -1) {
                                    historyDatasList.add(keptCount++, historyDatas);
                                } else {
                                    LogUtils.e("历史数据异常");
                                }
                            }
                            // Posted even when keptCount is 0. 4103 then calls loadNextKData with
                            // 0 if the list is non-empty.
                            handler.obtainMessage(4103, keptCount, keptCount).sendToTarget();
                        } else {
                            // An empty page is undone, so the next pull asks for the same page
                            // again. This path shows no toast.
                            nowPage--;
                            LogUtils.e("接收K线 5到历史数据 异常");
                        }
                    }

                } catch (Exception e) {
                    // Any exception undoes the increment. That includes an anchor that cannot be
                    // parsed, which makes Calendar.setTime fail. It applies on the A-share/HK path
                    // too, where nowPage is not sent.
                    nowPage--;
                }
            }
        }).start();
    }

    // 180天前
    private String daysBefore180(String today) {
        // Same arithmetic as daysBefore180Dashed, but on compact yyyyMMdd text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = sdf.parse(today, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Counts 180 calendar days, not trading days. Calendar rolls months and years as needed.
        calendar.add(Calendar.DATE, -180);
        Date date1 = calendar.getTime();
        return sdf.format(date1);
    }

    // 180
    private String daysBefore180Dashed(String today) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // If the text does not start with a yyyy-MM-dd date, parse returns null and
        // calendar.setTime throws, which the caller's catch handles.
        Date date = sdf.parse(today, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -180);
        Date date1 = calendar.getTime();
        return sdf.format(date1);
    }

    // 昨天
    private String yesterday(String today) {
        // The format and parsing are the same as daysBefore180Dashed, stepping back one calendar
        // day. Calendar handles month and year rollover.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // An anchor on the first of a month gives the last day of the previous month.
        Date date = sdf.parse(today, new ParsePosition(0));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        Date date1 = calendar.getTime();
        return sdf.format(date1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting here makes the next paging after a restart begin again at page 2.
        nowPage = 1;
        try {
            // Only dismissed. The reference is kept until the next initDialog or a 4101 finds it
            // showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ee) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            // Interrupting ends the 100 ms sleep loop with an InterruptedException, which the
            // loader's final catch prints. No message is posted.
            loader.interrupt();
        }
        // Empties the list shared with the chart. The next onCreateView assigns a new list.
        if (historyDatasList != null)
            historyDatasList.clear();
    }
}
