/*
 * Shows an intraday minute price chart for the stock code in MyApplication.aMarketCode, next to a
 * switchable panel holding either a five-level quote or a detail fragment. On creation it shows a
 * loading dialog and fetches minute history on a background thread, fills historyDatasList and
 * posts to the main handler, which draws it. Live quotes enter through setRealData, are copied
 * into one reused Datas and passed to setARealTimeData. That method either redraws the latest
 * point or, when the minute changes, starts a fresh history load. The string beforeTime is a gate
 * shared by both paths: it is empty while history is loading, "00.00" once loading ends or times
 * out, and live ticks are ignored while it is empty.
 */
package com.alnevik.phonestock.kchartsview;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.amarketfragment.DetailFragment;
import com.alnevik.phonestock.amarketfragment.FiveSpeedInfoFragment;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.ToastFactory;
import com.alnevik.phonestock.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener so both panel buttons go through onClick; the history thread
 * reports back only by messages to the handler field.
 */
public class AmarketMinuteChartsFragment extends Fragment implements View.OnClickListener {

    //循环绘制分时和分时成交
    private ChartTouchLinearLayout chartTouchLinearLayout;

    //时间列表
    private List<String> timeList = new ArrayList<>();

    /**
     * Filled on the request thread, cleared at the start of each successful reload and read by the
     * 4097 handler case; if it is empty after parsing, the 4099 no-data toast is shown instead.
     */
    private List<Datas> historyDatasList;

    private Context context;

    private RelativeLayout rl_fivespeed;//如果是港股没有五档报价

    //五档信息、详情
    private FiveSpeedInfoFragment fiveSpeedInfoFragment;//五档行情
    private DetailFragment detailFragment;//详情

    /**
     * Index 0 is the five-level panel and index 1 the detail panel; changeChartFragment indexes
     * this array with lastFragment and the requested index.
     */
    private Fragment[] panelFragments;
    /**
     * Starts at 0 to match initData, which adds panelFragments[0] as the first shown panel;
     * setRealData forwards quotes to the five-level panel only while this is 0.
     */
    private int lastFragment = 0;

    private Button fivespeed_bt;//五档按钮
    private Button detail_bt;//详情按钮

    /**
     * One instance reused for every live tick: drawARealData overwrites its fields, so a field
     * whose JSON text is empty keeps the previous tick's value.
     */
    private Datas datas = new Datas();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kcharts_aminute_fragment, null);
        // initView must run before initData, which colours the buttons found there, and initData
        // must set context before initDialog builds the dialog with it.
        initView(view);
        initData();
        initDialog();
        // The dialog shown just before is closed by the 4097 or 4099 case, or by the 4101 timeout
        // eight seconds later.
        requestHistoryData();//获取历史数据

        return view;
    }

    private void initView(View view) {
        //获取控件
        chartTouchLinearLayout = (ChartTouchLinearLayout) view.findViewById(R.id.achartTouchll);//分时图控件
        rl_fivespeed = (RelativeLayout) view.findViewById(R.id.rl_fivespeed);
        if (MyApplication.isAmarket) {
            rl_fivespeed.setVisibility(View.VISIBLE);
        } else {
            rl_fivespeed.setVisibility(View.GONE);
        }
        fivespeed_bt = (Button) view.findViewById(R.id.fivespeed_bt);
        fivespeed_bt.setOnClickListener(this);
        detail_bt = (Button) view.findViewById(R.id.detail_bt);
        detail_bt.setOnClickListener(this);


    }

    private void initData() {
        // Axis labels handed to setXTime: three for A shares, with the lunch break as one label,
        // and two for Hong Kong; if neither flag is set the list stays empty.
        if (MyApplication.isAmarket) {
            timeList.add("9:30");
            timeList.add("11:30/13:00");
            timeList.add("15:00");
        } else if (MyApplication.isHKmarket) {
            timeList.add("9:30");
            timeList.add("16:00");
        }

        context = getActivity();

        historyDatasList = new ArrayList<Datas>();
        fiveSpeedInfoFragment = new FiveSpeedInfoFragment();
        detailFragment = new DetailFragment();
        panelFragments = new Fragment[]{fiveSpeedInfoFragment, detailFragment};
        //添加五档fiveSpeedInfoFragment
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        // Only the five-level panel is added here; changeChartFragment adds the detail panel the
        // first time it is chosen.
        fragmentTransaction.add(R.id.fivespeed, panelFragments[0]).commit();

        // Yellow marks the selected panel button and white the other; onClick keeps this pairing.
        fivespeed_bt.setTextColor(getResources().getColor(R.color.yellow));
        detail_bt.setTextColor(getResources().getColor(R.color.white));
    }

    private LoadingDialog progressDialog;

    /**
     * Replaces any earlier dialog so only one is tracked, then schedules message 4101 as an
     * eight-second timeout. That message is not removed when loading succeeds, so it still runs
     * later and sets beforeTime to "00.00". Exceptions are swallowed; if show fails, no timeout is
     * scheduled.
     */
    private void initDialog() {
        //显示加载进度框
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

    //按钮点击
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fivespeed_bt:
                changeChartFragment(0);
                fivespeed_bt.setTextColor(getResources().getColor(R.color.yellow));
                detail_bt.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.detail_bt:
                changeChartFragment(1);
                detail_bt.setTextColor(getResources().getColor(R.color.yellow));
                fivespeed_bt.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
    }

    private void changeChartFragment(int nowFragment) {
        try {
            // Does nothing when the requested panel is already shown. Example: going from 0 to 1
            // the first time adds the detail fragment to R.id.fivespeed, hides the five-level
            // fragment, shows the detail one and sets lastFragment to 1.
            if (lastFragment != nowFragment) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                if (!panelFragments[nowFragment].isAdded()) {
                    //在Fragment集合指定索引的位置添加当前的Fragment
                    fragmentTransaction.add(R.id.fivespeed, panelFragments[nowFragment]);
                }
                fragmentTransaction.hide(panelFragments[lastFragment]);
                fragmentTransaction.show(panelFragments[nowFragment]);
                fragmentTransaction.commit();
                lastFragment = nowFragment;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; chart and dialog work
     * happens here. Codes: 4096 live point, 4097 history loaded, 4099 load failed, 4101 load
     * timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 4101://加载超时
                    // Reopens the live-tick gate even if the history request has not finished.
                    beforeTime = "00.00";
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 4097://获取到历史数据设置到分时线上
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (chartTouchLinearLayout != null) {
                        chartTouchLinearLayout.setXTime(timeList);
                    }
                    // setHistoryMinuteData also receives this handler and the previous close taken
                    // from the last parsed history row.
                    if (historyDatasList != null && historyDatasList.size() != 0) {
                        chartTouchLinearLayout.setHistoryMinuteData(historyDatasList, handler, preClosePrice);
                    }
                    break;

                case 4096://设置实时数据到分时线上
                    if (chartTouchLinearLayout != null) {
                        // msg.obj is the Datas given to setARealTimeData; preClosePrice comes from
                        // the latest history load and stays 0 until one succeeds.
                        chartTouchLinearLayout.setRealTimeData((Datas) msg.obj, false, preClosePrice);
                    }
                    break;

                case 4099://获取历史数据失败
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // arg1 picks the toast: 1 and 3 show no data, 2 a network error;
                    // requestHistoryData sends only 1, when a 200 response yields no usable rows.
                    if (msg.arg1 == 1) {
                        ToastFactory.getToast(context, "无数据").show();
                    } else if (msg.arg1 == 2) {
                        ToastFactory.getToast(context, "网络异常").show();
                    } else if (msg.arg1 == 3) {
                        ToastFactory.getToast(context, "无数据").show();
                    }
                    break;
            }
        }
    };


    /**
     * Entry point for each live quote with its previous close. For A shares the quote reaches the
     * five-level panel only while that panel is selected; the chart update runs in every market.
     */
    public void setRealData(JSONObject realDataJson, float preClosePrice) {
        //获得实时数据把数据反映到五档端口页面
        if (MyApplication.isAmarket) {
            if (lastFragment == 0 && fiveSpeedInfoFragment != null) {
                fiveSpeedInfoFragment.setRealData(realDataJson, preClosePrice);
            }
        }
        drawARealData(realDataJson);
    }

    /**
     * Every price field gets the same value, so each live point is flat. A missing key makes
     * getString throw JSONException, which is caught and skips drawing.
     */
    private void drawARealData(JSONObject realDataJson) {
        //绘制开盘收盘平盘
        try {
            String priceText = realDataJson.getString("price");
            if (priceText != null && !priceText.equals("")) {
                float price = Float.valueOf(priceText);
                datas.lastPrice = price;
                datas.openingprice = price;
                datas.closingprice = price;
                datas.highprice = price;
                datas.lowprice = price;
            }
            String volumeText = realDataJson.getString("volume");
            if (volumeText != null && !volumeText.equals("")) {
                float volume = Float.valueOf(volumeText);
                datas.volume = volume;
            }

            String timeText = realDataJson.getString("time");
            if (timeText != null && !timeText.equals("")) {
                datas.dataTime = timeText;
                String[] timeParts = datas.dataTime.split(":");
                if (timeParts.length >= 2) {
                    // Joins hours and minutes into one number, e.g. "13:05:00" gives 1305 and
                    // "9:30" gives 930, so session limits compare as plain integers.
                    int hhmm = Integer.valueOf(timeParts[0] + timeParts[1]);
                    if (MyApplication.isAmarket) {
                        // A shares: 11:31 to 12:59 and anything after 15:00 are dropped, while
                        // 11:30 and 15:00 themselves are kept.
                        if ((1130 < hhmm && hhmm < 1300) || hhmm > 1500) {
                            LogUtils.e("不在范围内" + datas.dataTime);
                            return;
                        }
                    } else if (MyApplication.isHKmarket) {
                        // Hong Kong: 12:01 to 12:59 and anything from 16:00 on are dropped.
                        if ((1200 < hhmm && hhmm < 1300) || hhmm >= 1600) {
                            LogUtils.e("不在范围内" + datas.dataTime);
                            return;
                        }
                    }
                }
            }
            if (chartTouchLinearLayout != null) {
                setARealTimeData(datas);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the request and parsing on a new thread and reports only through messages 4097 or 4099.
     * On failure it only sets beforeTime to "00.00" and sends no message, so a shown loading
     * dialog waits for the 4101 timeout.
     */
    public void requestHistoryData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = null;
                    // A shares use one endpoint with type=minute1; every other case, Hong Kong
                    // included, uses the second. Both send MyApplication.aMarketCode and a fresh
                    // token.
                    if (MyApplication.isAmarket) {
                        result = new GetPostUtil().sendPost2("http://203.0.113.10/services/sharesKData", "code=" + MyApplication.aMarketCode + "&token=" + Utils.makeToken() + "&type=minute1&size=all");
                    } else {
                        result = new GetPostUtil().sendPost2("http://203.0.113.10/services/stock/hks/stockKline/minute1", "code=" + MyApplication.aMarketCode + "&token=" + Utils.makeToken() + "&size=all");
                    }
                    if (result != null && !result.equals("")) {
                        JSONObject resultObject = new JSONObject(result);
                        // Holds date-plus-time keys already taken in this pass so repeated rows
                        // are skipped; the first occurrence in iteration order, nearest the end of
                        // the server list, wins.
                        List<String> seenDataTimes = new ArrayList<String>();
                        seenDataTimes.clear();
                        if (resultObject != null) {
                            // returnCode is read as text and parsed; any value other than 200 ends
                            // the load without touching historyDatasList.
                            Integer returnCode = Integer.valueOf(resultObject.get("returnCode").toString());
                            if (returnCode == 200) {
                                JSONArray jsonArray = resultObject.getJSONArray("list");
                                //循环添加数据到自己的view上
                                historyDatasList.clear();
                                // Closes the live-tick gate while the list is rebuilt, so
                                // setARealTimeData ignores ticks until the loop ends.
                                beforeTime = "";
                                // Walks the server list from last to first, so historyDatasList
                                // holds rows in the reverse of the server's order.
                                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                    Datas historyDatas = new Datas();
                                    String rowText = jsonArray.getString(i);
                                    JSONObject row = new JSONObject(rowText);
                                    try {
                                        // Overwritten by every row with a parseable pre_close; the
                                        // value from index 0, processed last, is kept.
                                        preClosePrice = Float.valueOf(row.getString("pre_close"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // lastPrice and all four price fields come from
                                        // closePrice, so each history point is a single price; a
                                        // failed parse leaves the Datas default.
                                        historyDatas.lastPrice = Float.valueOf(row.getString("closePrice"));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        historyDatas.openingprice = Float.valueOf(row.getString("closePrice"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        historyDatas.closingprice = Float.valueOf(row.getString("closePrice"));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        historyDatas.highprice = Float.valueOf(row.getString("closePrice"));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        historyDatas.lowprice = Float.valueOf(row.getString("closePrice"));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        historyDatas.volume = Float.valueOf(row.getString("volume"));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // Date and time together keep equal times on different
                                        // dates apart; any exception here is swallowed and the row
                                        // goes on without the dedup and session checks.
                                        historyDatas.dataTime = row.getString("date") + " " + row.getString("time");
                                        if (!seenDataTimes.contains(historyDatas.dataTime)) {

                                            String[] timeParts = row.getString("time").split(":");
                                            if (timeParts.length >= 2) {
                                                // Same session limits as drawARealData; a rejected
                                                // row is not recorded in seenDataTimes.
                                                int hhmm = Integer.valueOf(timeParts[0] + timeParts[1]);
                                                if (MyApplication.isAmarket) {
                                                    if ((1130 < hhmm && hhmm < 1300) || hhmm > 1500) {
                                                        LogUtils.e("不在范围内");
                                                        continue;
                                                    }
                                                } else if (MyApplication.isHKmarket) {
                                                    if ((1200 < hhmm && hhmm < 1300) || hhmm >= 1600) {
                                                        LogUtils.e("不在范围内");
                                                        continue;
                                                    }
                                                }
                                            }
                                            seenDataTimes.add(historyDatas.dataTime);
                                        } else {
                                            continue;//包含该数据不添加
                                        }
                                    } catch (Exception e) {
                                    }
                                    historyDatas.datatype = "history";
                                    historyDatas.heyue = CompanyInfoActivity.key;
                                    // Only logs; rows with -1 prices are still added.
                                    if (historyDatas.openingprice == -1 || historyDatas.closingprice == -1 || historyDatas.highprice == -1 || historyDatas.lowprice == -1) {
                                        LogUtils.e("历史数据异常");
                                    }

                                    // Drops 09:24 through 09:29 rows, matched as substrings of the
                                    // date-plus-time text.
                                    if (historyDatas.dataTime.contains("09:24") || historyDatas.dataTime.contains("09:25") || historyDatas.dataTime.contains("09:26") || historyDatas.dataTime.contains("09:27") || historyDatas.dataTime.contains("09:28") || historyDatas.dataTime.contains("09:29")) {
                                        //过滤9:24-9:29的数据
                                        continue;//包含该数据不添加
                                    }

                                    historyDatasList.add(historyDatas);

                                }
                                // Reopens the gate before posting the result, so live ticks resume
                                // as soon as parsing ends.
                                beforeTime = "00.00";
                                if (seenDataTimes != null) {
                                    seenDataTimes.clear();
                                }
                                if (historyDatasList.size() == 0) {
                                    handler.obtainMessage(4099, 1, 1).sendToTarget();
                                } else {
                                    handler.sendEmptyMessage(4097);
                                }
                            } else {
                                beforeTime = "00.00";
                                LogUtils.e("获取历史数据失败");
                            }
                        } else {
                            beforeTime = "00.00";
                        }
                    } else {
                        beforeTime = "00.00";
                        LogUtils.e("无历史数据");
                    }
                } catch (HTTPPostTimeOutException e) {
                    beforeTime = "00.00";
                } catch (Exception e) {
                    beforeTime = "00.00";
                }
            }
        }).start();
    }

    /**
     * Set only by history parsing; setARealTimeData ignores ticks while this is not above 0.
     */
    private float preClosePrice = 0;

    private String nowtime = "";
    /**
     * Time string of the tick that set the current minute; empty until the first accepted tick.
     */
    private String beforedrawtime = "";
    /**
     * Last price sent to the chart; starting at 0 means a first tick priced 0 is not sent.
     */
    private float beforePrice = 0;

    //设置实时数据
    public void setARealTimeData(Datas realTimeData) {

        // Ticks pass only when beforeTime is non-empty and preClosePrice is above 0. The first
        // five characters of dataTime act as the minute: with beforedrawtime "10:00:30", a tick at
        // "10:00:45" is drawn only if its price changed, while "10:01:02" records the new time,
        // closes the gate and reloads history instead of drawing. A dataTime shorter than five
        // characters throws here and is caught, dropping the tick.
        try {
            //前收价格大于0，股票历史数据加载完毕
            if (!TextUtils.isEmpty(beforeTime) && this.preClosePrice > 0) {
                //此处控制仅获取改变数据
                if (!beforedrawtime.equals("")) {
                    //不在同时间内重新获取
                    if (!realTimeData.dataTime.substring(0, 5).equals(beforedrawtime.substring(0, 5))) {
                        beforedrawtime = realTimeData.dataTime;
                        beforeTime = "";
                        // While the fragment is stopped no reload starts, but the gate stays
                        // empty, so later ticks are ignored until beforeTime is set again.
                        if (!isStop) {
                            requestHistoryData();//重新获取历史数据
                        }
                    } else {
                        if (beforePrice != realTimeData.lastPrice) {
                            beforePrice = realTimeData.lastPrice;
                            handler.obtainMessage(4096, realTimeData).sendToTarget();
                        }
                    }
                } else {
                    // First accepted tick: its time becomes the current minute and it is drawn if
                    // its price differs from beforePrice.
                    beforedrawtime = realTimeData.dataTime;
                    if (beforePrice != realTimeData.lastPrice) {
                        beforePrice = realTimeData.lastPrice;
                        handler.obtainMessage(4096, realTimeData).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only its emptiness is checked; the text "00.00" is never parsed. Written from the request
     * thread and the handler.
     */
    public String beforeTime = "";
    /**
     * Set in onStop and cleared in onStart; setARealTimeData starts no reload while it is true.
     */
    private boolean isStop = false;

    @Override
    public void onStart() {
        super.onStart();
        isStop = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes pending 4099 messages so no failure toast follows the stop; queued 4096, 4097 or
        // 4101 messages still run. The dialog is dismissed but the field is not cleared.
        isStop = true;
        try {
            if (handler != null) {
                handler.hasMessages(4099);
                handler.removeMessages(4099);
            }
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }

        // Dismisses the dialog and empties the history and axis label lists.
        if (historyDatasList != null) {
            historyDatasList.clear();
        }

        if (timeList != null) {
            timeList.clear();
        }
    }
}
