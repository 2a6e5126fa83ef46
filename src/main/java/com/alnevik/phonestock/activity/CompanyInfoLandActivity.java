/*
 * Shows a full-screen landscape chart page for one instrument, with a header of price figures and
 * a strip of chart tabs. initData reads the launching intent, sets the market flags on
 * MyApplication, picks a Server and a PriceFormat, seeds the header prices from the Server and
 * builds the fragment array. initStockDealInfoView and initFragment must run after it. Quotes then
 * reach the screen in one of two ways: A-share and HK screens get a background thread that polls
 * every 3 seconds, and the other markets get push callbacks through receiver(). Both paths hand
 * their data to mHandler, which updates the views on the main thread.
 */
package com.alnevik.phonestock.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.kchartsfragment.ChartsTabLinearLayout;
import com.alnevik.phonestock.kchartsfragment.DayKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.FiveMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.FivetheenMiunteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.MinuteChartsFragment;
import com.alnevik.phonestock.kchartsfragment.MouthKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.SixtyMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.ThirtyMinuteKChartsFragment;
import com.alnevik.phonestock.kchartsfragment.WeeKKChartsFragment;
import com.alnevik.phonestock.kchartsview.AmarketMinuteChartsFragment;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自选中K线tab界面
 */
public class CompanyInfoLandActivity extends BaseActivity implements ChartsTabLinearLayout.onmClickLister,
        Handler.Callback, MinuteChartsFragment.RefreshMaxMinInterface, DataReceiver {

    // 分时  五分钟  十五分钟 三十分钟  六十分钟 日K 月K 周K
    private Fragment[] kchartFragments;// 存放各K线界面
    /**
     * Tab strip that reports taps through onClickedPositon; initData looks it up too, so it is set
     * before initFragment uses it.
     */
    private ChartsTabLinearLayout chartstab_LinearLayout; // 导航Linearlayout 顶部
    private MinuteChartsFragment minuteChartsFragment;// 分时图
    private FiveMinuteKChartsFragment fiveMinuteKChartsFragment;
    private FivetheenMiunteKChartsFragment fivetheenMiunteKChartsFragment;
    private ThirtyMinuteKChartsFragment thirtyMinuteKChartsFragment;
    private SixtyMinuteKChartsFragment sixtyMinuteKChartsFragment;
    private DayKChartsFragment dayKChartsFragment;
    private WeeKKChartsFragment weeKChartsFragment;
    private MouthKChartsFragment mouthKChartsFragment;
    /**
     * Built only for A-share and HK screens; it gets no socket service and is fed by the mHandler
     * cases 0x1008 and 0x1009 through setRealData instead.
     */
    private AmarketMinuteChartsFragment aMarketMinuteChartsFragment;
    /**
     * Static, so every new instance overwrites them in initData; both exit paths read them to
     * reopen CompanyInfoActivity with the same extras.
     */
    public static String name, key, heyue;
    public static String keyNum;
    public static String aType;
    private Button companyinfo_title_back_land;// 返回按钮
    private TextView companyinfo_realprice_tv, heyue_name_tv;// 商品最新价 名称

    private TextView topprice_value;//最高
    private TextView todayopen_value;//今开
    private TextView bottomprice_value;//最低
    private TextView tradingvolume_value;//成交量
    private TextView yesterdayClosingPrice_value;//昨收

    /**
     * Index of the fragment last shown by changeChartFragment; it stays -1 after initFragment's
     * default replace, so a first tap on tab 0 still reaches the isAdded check.
     */
    public int lastFragment = -1;
    /**
     * Set in onCreate and cleared in onDestroy, so getinstance returns null whenever no instance
     * is live.
     */
    private static CompanyInfoLandActivity companyInfoLandActivity;
    private SocketService socketServices;
    /**
     * Chosen in initData from key or name, and used for every price text on the screen.
     */
    private PriceFormat df;
    private Server server;
    private Datas realTimeDatas; //实体数据类
    /**
     * Start at 0 and are seeded in initData from the Server's getters when a Server exists; any
     * value of 0 or less is shown as "--".
     */
    private float preClosePrice = 0.00f;//昨结当前值
    private float todaymaxPrice = 0.00f;//今日最高当前值
    private float todayminPrice = 0.00f;//今日最低当前值
    private float todayOpenPrice = 0f;//今日开盘当前值
    /**
     * Created only when isAmarket or isHKmarket is set; onDestroy stops it through setClose.
     */
    private getAmarketRealTimeDataThread getAmarketRealTimeDataThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApplication.getAppInstance().addActivity(this);
            MyApplication.isCompanyInfoActivity = false;
            // requestWindowFeature has to come before setContentView or Android throws; inside
            // this try that would skip all the setup below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_companyinfoland);

            companyInfoLandActivity = this;
            // Order matters: initData sets df, the seeded prices and kchartFragments, which
            // initStockDealInfoView and initFragment then read.
            initData();
            initStockDealInfoView();
            initFragment();

            // Uses the flags initData just set: A-share and HK quotes are polled over HTTP, while
            // every other market reads the Server snapshot and registers for push.
            if (MyApplication.isAmarket || MyApplication.isHKmarket) {
                getAmarketRealTimeDataThread = new getAmarketRealTimeDataThread();
                getAmarketRealTimeDataThread.start();
            } else {
                getRealTimeData();
            }
        } catch (Exception e) {
            // Any failure during setup is only printed, leaving the activity open with whatever
            // parts had been set up.
            e.printStackTrace();
        }
    }

    public static CompanyInfoLandActivity getinstance() {
        if (companyInfoLandActivity != null) {
            return companyInfoLandActivity;
        } else {
            return null;
        }
    }

    private void initData() {
        socketServices = BackService.socketService;
        // Rounds down for the "万手" volume text, e.g. a volume of 15678 becomes 1.5678 and shows as
        // "1.56" rather than "1.57".
        df4.setRoundingMode(RoundingMode.DOWN);// 舍位
        Intent intent = getIntent();
        if (intent != null) {
            name = (String) intent.getCharSequenceExtra("name");
            // Shortens the name for the header, e.g. "X主力合约" becomes "X主力".
            if(name!=null && name.contains("主力合约")){
                name = name.replace("主力合约","主力");//主力合约 换成主力
            }
            key = (String) intent.getCharSequenceExtra("key");
            heyue = (String) intent.getCharSequenceExtra("heyue");
            keyNum = (String) intent.getCharSequenceExtra("agreeNum");
            aType = (String) intent.getCharSequenceExtra("aType");
            LogUtils.e("key : " + key + "name : " + name + "heyue  : " + heyue);
            // The key picks the branch. "CSM" turns on isAmarket, "HKS" turns on isHKmarket, and
            // any other key clears both and sets isAMS only for "ASM". In all three cases the
            // Server is looked up by heyue.
            if ("CSM".equals(key)) {
                server = MarketLoginDataSource.get(heyue);
                MyApplication.isAmarket = true;
                MyApplication.isAMS = false;
                MyApplication.isHKmarket = false;
                // Stores keyNum as the code that the polling thread sends and that the exit paths
                // pass on as parentNum.
                MyApplication.aMarketCode = keyNum;
                df = new PriceFormat(key);
                if (df == null) {
                    df = new PriceFormat("");
                }
            } else if ("HKS".equals(key)) {
                server = MarketLoginDataSource.get(heyue);
                MyApplication.isHKmarket = true;
                MyApplication.isAmarket = false;
                MyApplication.isAMS = false;
                MyApplication.aMarketCode = keyNum;
                df = new PriceFormat(key);
                if (df == null) {
                    df = new PriceFormat("");
                }
            } else {
                MyApplication.isAmarket = false;
                MyApplication.isHKmarket = false;
                server = MarketLoginDataSource.get(heyue);
                if ("ASM".equals(key)) {
                    MyApplication.isAMS = true;
                } else {
                    MyApplication.isAMS = false;
                }

                // For these three names the format is chosen by the instrument name rather than by
                // the key.
                if ("现货黄金".equals(name)) {
                    df = new PriceFormat("现货黄金");
                } else if ("现货白银".equals(name)) {
                    df = new PriceFormat("现货白银");
                } else if ("美元兑日元".equals(name)) {
                    df = new PriceFormat("SI");
                } else {
                    df = new PriceFormat(key);
                }

                if (df == null) {
                    df = new PriceFormat("");
                }
            }
            // Also stores the chosen format in MyApplication.df.
            MyApplication.df = df;
        } else {
            LogUtils.e(" intent is null");
        }

        // With no Server, all four prices stay 0 and the header shows "--" until live data
        // arrives.
        if (server != null) {
            preClosePrice = server.getYesterdayClosePrice();
            //今日开盘当前值
            todayOpenPrice = server.getYesterdayOpenPrice();
            //今日最高当前值
            todaymaxPrice = server.getYesterdayHighPrice();
            //今日最低当前值
            todayminPrice = server.getYesterdayLowPrice();
        }
        // The array index is the tab position passed to changeChartFragment. AMS has 4 charts
        // (minute, day, week, month), A-share and HK have 4 (own minute chart, day, week, month),
        // and the rest have 6 (minute, 5, 15, 30, 60 minutes, day). A position past the array's
        // length throws ArrayIndexOutOfBoundsException.
        if (MyApplication.isAMS) {
            minuteChartsFragment = new MinuteChartsFragment();
            // Registers this screen for the minute chart's max/min callbacks, which refreshMaxrice
            // and refreshMinPrice receive and ignore.
            minuteChartsFragment.setRefreshMaxMinInterface(this);
            dayKChartsFragment = new DayKChartsFragment();
            weeKChartsFragment = new WeeKKChartsFragment();
            mouthKChartsFragment = new MouthKChartsFragment();
            if (socketServices != null) {
                minuteChartsFragment.setSocketServices(socketServices);
                dayKChartsFragment.setSocketServices(socketServices);
                weeKChartsFragment.setSocketServices(socketServices);
                mouthKChartsFragment.setSocketServices(socketServices);
            }
            kchartFragments = new Fragment[]{minuteChartsFragment,
                    dayKChartsFragment, weeKChartsFragment, mouthKChartsFragment};

        } else if (MyApplication.isAmarket
                || MyApplication.isHKmarket) {
            aMarketMinuteChartsFragment = new AmarketMinuteChartsFragment();
            weeKChartsFragment = new WeeKKChartsFragment();
            mouthKChartsFragment = new MouthKChartsFragment();
            dayKChartsFragment = new DayKChartsFragment();

            if (socketServices != null) {
                dayKChartsFragment.setSocketServices(socketServices);
                weeKChartsFragment.setSocketServices(socketServices);
                mouthKChartsFragment.setSocketServices(socketServices);

            }

            kchartFragments = new Fragment[]{aMarketMinuteChartsFragment,
                    dayKChartsFragment, weeKChartsFragment, mouthKChartsFragment};
        } else {
            minuteChartsFragment = new MinuteChartsFragment();
            minuteChartsFragment.setRefreshMaxMinInterface(this);
            fiveMinuteKChartsFragment = new FiveMinuteKChartsFragment();
            fivetheenMiunteKChartsFragment = new FivetheenMiunteKChartsFragment();
            thirtyMinuteKChartsFragment = new ThirtyMinuteKChartsFragment();
            sixtyMinuteKChartsFragment = new SixtyMinuteKChartsFragment();
            dayKChartsFragment = new DayKChartsFragment();

            if (socketServices != null) {
                minuteChartsFragment.setSocketServices(socketServices);
                fiveMinuteKChartsFragment
                        .setSocketServices(socketServices);
                fivetheenMiunteKChartsFragment
                        .setSocketServices(socketServices);
                thirtyMinuteKChartsFragment.setSocketServices(socketServices);
                sixtyMinuteKChartsFragment.setSocketServices(socketServices);
                dayKChartsFragment.setSocketServices(socketServices);

            }
            kchartFragments = new Fragment[]{minuteChartsFragment,
                    fiveMinuteKChartsFragment, fivetheenMiunteKChartsFragment,
                    thirtyMinuteKChartsFragment, sixtyMinuteKChartsFragment,
                    dayKChartsFragment};
        }

        chartstab_LinearLayout = (ChartsTabLinearLayout) findViewById(R.id.chartstab_LinearLayout);

        // The tab strip is set up only when the socket service exists.
        if (socketServices != null) {
            chartstab_LinearLayout.initView();
        }

    }

    /**
     * Copies pre_close, high, low and open from one quote object into the fields and then redraws
     * those header views. A value that is an empty string keeps the previous figure. A missing key
     * makes getString throw JSONException, which skips the rest of the fields and all of the
     * redraw.
     */
    private void refreshAmarketInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("pre_close") != null && !jsonObject.getString("pre_close").equals("")) {
                preClosePrice = Float.valueOf(jsonObject.getString("pre_close"));
            }
            if (jsonObject.getString("high") != null && !jsonObject.getString("high").equals("")) {
                todaymaxPrice = Float.valueOf(jsonObject.getString("high"));
            }
            if (jsonObject.getString("low") != null && !jsonObject.getString("low").equals("")) {
                todayminPrice = Float.valueOf(jsonObject.getString("low"));
            }
            if (jsonObject.getString("open") != null && !jsonObject.getString("open").equals("")) {
                todayOpenPrice = Float.valueOf(jsonObject.getString("open"));
            }

            //今日最高当前值
            if (todaymaxPrice > 0) {
                topprice_value.setText(df.format(todaymaxPrice));
            } else {
                topprice_value.setText("--");
            }
            //今日开盘当前值
            if (todayOpenPrice > 0) {
                todayopen_value.setText(df.format(todayOpenPrice));
            } else {
                todayopen_value.setText("--");
            }
            //今日最低当前值
            if (todayminPrice > 0) {
                bottomprice_value.setText(df.format(todayminPrice));
            } else {
                bottomprice_value.setText("--");
            }
            //昨收当前值
            if (preClosePrice > 0) {
                yesterdayClosingPrice_value.setText(df.format(preClosePrice));
            } else {
                // Clamps a negative previous close to 0, because refreshPrice compares against it
                // and setRealData receives it.
                preClosePrice = 0;
                yesterdayClosingPrice_value.setText("--");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Push callback that getRealTimeData registers on the Server; it may run off the main thread,
     * so it changes views only through mHandler. Each field is parsed in its own try, so one bad
     * value, e.g. "abc" for bP, skips only that field.
     */
    @Override
    public void receiver(Map realDataMap) {
        // A null map does nothing at all.
        if (realDataMap != null) {
            try {
                // High and low are first reset from the Server's stored values, so a push without
                // highPrice or lowPrice falls back to them.
                initDatas();
                if (server != null) {
                    //今日最高当前值
                    todaymaxPrice = server.getYesterdayHighPrice();
                    //今日最低当前值
                    todayminPrice = server.getYesterdayLowPrice();
                }
                //卖一量
                if (realDataMap.get("aS") != null
                        && !"null".equals(realDataMap.get("aS").toString().toLowerCase())) {
                    realTimeDatas.askSize = Float.valueOf((String) realDataMap.get("aS"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (realDataMap.get("highPrice") != null && !realDataMap.get("highPrice").equals("") && !"null".equals(realDataMap.get("highPrice").toString().toLowerCase())) {
                    todaymaxPrice = Float.valueOf((String) realDataMap.get("highPrice"));
                }
                if (realDataMap.get("lowPrice") != null && !realDataMap.get("lowPrice").equals("") && !"null".equals(realDataMap.get("lowPrice").toString().toLowerCase())) {
                    todayminPrice = Float.valueOf((String) realDataMap.get("lowPrice"));
                }
                // Sent even when neither high nor low was present, so the header is redrawn from
                // the current fields on every push.
                mHandler.sendEmptyMessage(0x1001);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //卖一价
                if (realDataMap.get("aP") != null
                        && !"null".equals(realDataMap.get("aP").toString().toLowerCase())) {
                    realTimeDatas.askPrice = Float.valueOf((String) realDataMap.get("aP"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //买一量
                if (realDataMap.get("bS") != null
                        && !"null".equals(realDataMap.get("bS").toString().toLowerCase())) {
                    realTimeDatas.bidSize = Float.valueOf((String) realDataMap.get("bS"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //买一价
                if (realDataMap.get("bP") != null
                        && !"null".equals(realDataMap.get("bP").toString().toLowerCase())) {
                    realTimeDatas.bidPrice = Float.valueOf((String) realDataMap.get("bP"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //成交量
                if (realDataMap.get("volume") != null
                        && !"null".equals(realDataMap.get("volume").toString().toLowerCase())) {
                    realTimeDatas.volume = Float.valueOf((String) realDataMap.get("volume"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                //最新价
                if (realDataMap.get("lP") != null
                        && !"null".equals(realDataMap.get("lP").toString().toLowerCase())) {
                    realTimeDatas.lastPrice = Float.valueOf((String) realDataMap.get("lP"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 时间日期
            realTimeDatas.dataTime = (String) realDataMap.get("datetime");
            //数据类型
            realTimeDatas.datatype = "";
            //合约
            realTimeDatas.heyue = server.getAgreementKey();

            // Forwards only when a positive last price is known; on a first push without lP
            // nothing is sent to 0x1000.
            if (realTimeDatas.lastPrice > 0) {
                mHandler.obtainMessage(0x1000, realTimeDatas).sendToTarget();
            }
        }
    }

    /**
     * 初始化实体数据类对象
     */
    private void initDatas() {
        if (realTimeDatas == null) {
            realTimeDatas = new Datas();
        }
    }

    /*
     * 获取实时数据，并注册数据推送
     */
    private void getRealTimeData() {
        if (server != null) {
            try {
                Map realDataMap = server.getLastDataMap();
                initDatas();
                // Each inner try catches only NumberFormatException. A value that is not a String
                // throws ClassCastException to the outer catch, which skips the remaining fields.
                try {
                    //卖一量
                    if (realDataMap.get("aS") != null
                            && !"null".equals(realDataMap.get("aS").toString().toLowerCase())) {
                        realTimeDatas.askSize = Float.valueOf((String) realDataMap.get("aS"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    //卖一价
                    if (realDataMap.get("aP") != null
                            && !"null".equals(realDataMap.get("aP").toString().toLowerCase())) {
                        realTimeDatas.askPrice = Float.valueOf((String) realDataMap.get("aP"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    //买一量
                    if (realDataMap.get("bS") != null
                            && !"null".equals(realDataMap.get("bS").toString().toLowerCase())) {
                        realTimeDatas.bidSize = Float.valueOf((String) realDataMap.get("bS"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    //买一价
                    if (realDataMap.get("bP") != null
                            && !"null".equals(realDataMap.get("bP").toString().toLowerCase())) {
                        realTimeDatas.bidPrice = Float.valueOf((String) realDataMap.get("bP"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    //成交量
                    if (realDataMap.get("volume") != null
                            && !"null".equals(realDataMap.get("volume").toString().toLowerCase())) {
                        realTimeDatas.volume = Float.valueOf((String) realDataMap.get("volume"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    //最新价
                    if (realDataMap.get("lP") != null
                            && !"null".equals(realDataMap.get("lP").toString().toLowerCase())) {
                        realTimeDatas.lastPrice =
                                Float.valueOf((String) realDataMap.get("lP"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // 时间日期
                realTimeDatas.dataTime =
                        (String) realDataMap.get("datetime");
                //数据类型
                realTimeDatas.datatype = "";
                //合约
                realTimeDatas.heyue =
                        server.getAgreementKey();
                if (realTimeDatas.lastPrice > 0) {
                    mHandler.obtainMessage(0x1000, realTimeDatas).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the outer try, so registration still happens when the snapshot is null or
            // fails to parse.
            server.setDataReceiver(this);
        }
    }

    /**
     * Finds the header views and fills them from the seeded prices, so df and those prices must
     * already be set by initData.
     */
    private void initStockDealInfoView() {

        chartstab_LinearLayout = (ChartsTabLinearLayout) findViewById(R.id.chartstab_LinearLayout);
        companyinfo_title_back_land = (Button) findViewById(R.id.companyinfo_title_back_land);
        // Reopens CompanyInfoActivity with the same extras, clears the market data source of the
        // Server for heyue, and finishes. onKeyDown repeats the same steps for the back key.
        companyinfo_title_back_land.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("key", key);
                intent.putExtra("heyue", heyue);
                // The "" + prefix turns a null code into the text "null".
                intent.putExtra("parentNum", "" + MyApplication.aMarketCode);
                intent.putExtra("agreeNum", keyNum);
                intent.putExtra("aType", aType);
                intent.setClass(CompanyInfoLandActivity.this, CompanyInfoActivity.class);
                startActivity(intent);
                //强制结束订阅，清空订阅数据
                Server server = MarketLoginDataSource.get(heyue);
                if (server != null && server.getMarketDataSource() != null) {
                    server.getMarketDataSource().clear();
                }
                finish();
            }
        });
        companyinfo_realprice_tv = (TextView) findViewById(R.id.companyinfo_realprice_tv_land);
        heyue_name_tv = (TextView) findViewById(R.id.heyue_name);
        // A-share and HK screens show the code after the name, e.g. name "X" and keyNum "123456"
        // give "X(123456)".
        if (name != null && (MyApplication.isAmarket || MyApplication.isHKmarket)) {
            heyue_name_tv.setText(name + "(" + keyNum + ")");
        } else {
            heyue_name_tv.setText(name);
        }

        //最高
        topprice_value = (TextView) findViewById(R.id.topprice_value);
        if (todaymaxPrice > 0) {
            topprice_value.setText(df.format(todaymaxPrice));
        } else {
            topprice_value.setText("--");
        }
        //今开
        todayopen_value = (TextView) findViewById(R.id.todayopen_value);
        if (todayOpenPrice > 0) {
            todayopen_value.setText(df.format(todayOpenPrice));
        } else {
            todayopen_value.setText("--");
        }
        //成交量
        tradingvolume_value = (TextView) findViewById(R.id.tradingvolume_value);

        //最低
        bottomprice_value = (TextView) findViewById(R.id.bottomprice_value);
        if (todayminPrice > 0) {
            bottomprice_value.setText(df.format(todayminPrice));
        } else {
            bottomprice_value.setText("--");
        }
        //昨收
        yesterdayClosingPrice_value = (TextView) findViewById(R.id.yestodayopen_value);
        if (preClosePrice > 0) {
            yesterdayClosingPrice_value.setText(df.format(preClosePrice));
        } else {
            yesterdayClosingPrice_value.setText("--");
        }

    }

    /**
     * 加载Fragment 界面
     */
    private void initFragment() {
        LogUtils.e("Land   MyApplication.nowKfragment" + MyApplication.nowKfragment);
        ChartsTabLinearLayout chartstab_LinearLayout = (ChartsTabLinearLayout) findViewById(R.id.chartstab_LinearLayout);
        chartstab_LinearLayout.setmOnclickLister(this); // 点击接口

        //不是日K线
        MyApplication.isDayKLine = false;

        if (MyApplication.nowKfragment == -1) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            //默认进来切换到分时图
            fragmentTransaction.replace(R.id.kchartsframelayout, kchartFragments[0]);
            fragmentTransaction.commit();
        } else {
            //切换点击事件
            chartstab_LinearLayout.switchTab(MyApplication.nowKfragment);
        }
    }

    /**
     * 切换K线界面
     *
     * @param tab
     */
    private void changeChartFragment(int tab) {

        if (lastFragment != tab) {
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            if (!kchartFragments[tab].isAdded()) {
                fragmentTransaction.replace(R.id.kchartsframelayout, kchartFragments[tab]);
                fragmentTransaction.commit();
                lastFragment = tab;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first press of the back key, not auto-repeats, and returns true so the
        // system does not also run its default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.putExtra("name", name);
            intent.putExtra("key", key);
            intent.putExtra("heyue", heyue);
            intent.putExtra("parentNum", "" + MyApplication.aMarketCode);
            intent.putExtra("agreeNum", keyNum);
            intent.putExtra("aType", aType);
            intent.setClass(CompanyInfoLandActivity.this, CompanyInfoActivity.class);
            startActivity(intent);
            //强制结束订阅，清空订阅数据
            Server server = MarketLoginDataSource.get(heyue);
            if (server != null && server.getMarketDataSource() != null) {
                server.getMarketDataSource().clear();
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getAppInstance().removeActivity(this);
        // Sets isCompanyInfoActivity back to true, undoing the false set in onCreate.
        MyApplication.isCompanyInfoActivity = true;
        if (getAmarketRealTimeDataThread != null) {
            // The thread sees the flag at its next loop check, so it may finish one more request
            // and sleep of up to 3 seconds before it stops.
            getAmarketRealTimeDataThread.setClose(true);
        }
        companyInfoLandActivity = null;
        LogUtils.e("CompanyInfoLandActivity onDestroy");
    }

    @Override
    public void onClickedPositon(int position) {
        LogUtils.e("切换fragment :" + position);
        changeChartFragment(position);
    }

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to the main looper and runs these cases on the UI thread for both the push and polling
     * paths.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Redraws high, open and low from the fields that receiver just updated.
                case 0x1001:
                    //最高
                    if (todaymaxPrice > 0) {
                        topprice_value.setText(df.format(todaymaxPrice));
                    } else {
                        topprice_value.setText("--");
                    }
                    //今开
                    if (todayOpenPrice > 0) {
                        todayopen_value.setText(df.format(todayOpenPrice));
                    } else {
                        todayopen_value.setText("--");
                    }
                    //最低
                    if (todayminPrice > 0) {
                        bottomprice_value.setText(df.format(todayminPrice));
                    } else {
                        bottomprice_value.setText("--");
                    }
                    break;
                // Shows the last price and volume when they are positive and passes the quote to
                // the minute chart, which is null on A-share and HK screens.
                case 0x1000:
                    Datas tmpDatas = (Datas) msg.obj;
                    //刷新顶部报价 和 分时图
                    if (tmpDatas.lastPrice > 0) {
                        refreshPrice(tmpDatas.lastPrice);
                    }
                    //成交量
                    if (tmpDatas.volume > 0) {
                        refreshVolume(tmpDatas.volume);
                    }
                    if (minuteChartsFragment != null) {
                        //重新画分时图
                        minuteChartsFragment.setRealTimeData(tmpDatas);
                    }
                    break;
                // HK quote: one object. Volume above 10000 shows as 万手 with df4 (25000 gives
                // "2.50万手"); otherwise it shows whole 手 with df2. Exactly 10000 gives "10000手"
                // here but "1.00万手" in case 0x1009.
                case 0x1008://HKS市场推送数据
                    try {
                        JSONObject datajson = (JSONObject) msg.obj;
                        Datas datas = new Datas();
                        //最新价
                        String pricetmp = datajson.getString("price");
                        if (pricetmp != null && !pricetmp.equals("")) {
                            datas.lastPrice = Float.valueOf(pricetmp);
                        }
                        //成交量
                        String volumetmp = datajson.getString("volume");
                        if (volumetmp != null && !volumetmp.equals("")) {
                            datas.volume = Float.valueOf(volumetmp);
                        }

                        if ((MyApplication.isAmarket || MyApplication.isHKmarket) && datas.volume > 10000) {
                            tradingvolume_value.setText(df4.format(datas.volume / 10000d) + "万手");
                        } else {
                            if (MyApplication.isAmarket || MyApplication.isHKmarket) {
                                tradingvolume_value.setText(df2.format(datas.volume) + "手");
                            }
                        }

                        // refreshAmarketInfo runs first, so setRealData receives the previous
                        // close from this same quote.
                        refreshAmarketInfo(datajson);
                        aMarketMinuteChartsFragment.setRealData(datajson, preClosePrice);

                        // A status of "03" leaves the last price text and its colours unchanged;
                        // every other status refreshes them.
                        if (datajson.getString("status") != null && datajson.getString("status").equals("03")) {
                        } else {
                            refreshPrice(datas.lastPrice);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // A-share quote: the array is processed in order and each element overwrites the
                // header, so the last element's values remain on screen. Each element is also
                // stored in MyApplication.tmpJsonobject.
                case 0x1009://A股市场推送数据
                    try {
                        JSONArray DataArray = (JSONArray) msg.obj;
                        for (int i = 0; i < DataArray.length(); i++) {
                            JSONObject jsonObject = DataArray.getJSONObject(i);
                            Datas datas = new Datas();
                            //最新价
                            String pricetmp = jsonObject.getString("price");
                            if (pricetmp != null && !pricetmp.equals("")) {
                                datas.lastPrice = Float.valueOf(pricetmp);
                            }
                            //成交量
                            String volumetmp = jsonObject.getString("volume");
                            if (volumetmp != null && !volumetmp.equals("")) {
                                // Uses >= 10000, unlike the > 10000 test in case 0x1008.
                                if (Float.valueOf(volumetmp) >= 10000) {
                                    tradingvolume_value.setText(df4.format(Float.valueOf(volumetmp) / 10000d) + "万手");
                                } else {
                                    tradingvolume_value.setText(df2.format(Float.valueOf(volumetmp)) + "手");
                                }
                            }

                            refreshAmarketInfo(jsonObject);
                            aMarketMinuteChartsFragment.setRealData(jsonObject, preClosePrice);

                            MyApplication.tmpJsonobject = jsonObject;
                            if (jsonObject.getString("status") != null && jsonObject.getString("status").equals("03")) {
                            } else {
                                refreshPrice(datas.lastPrice);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    DecimalFormat df3 = new DecimalFormat("#.00");
    /**
     * "#.00" keeps two decimals and drops a leading zero, e.g. 0.5 gives ".50"; its rounding mode
     * is set to DOWN in initData.
     */
    DecimalFormat df4 = new DecimalFormat("#.00");
    /**
     * Whole numbers with the default half-even rounding, e.g. 2.5 gives "2" and 3.5 gives "4".
     */
    DecimalFormat df2 = new DecimalFormat("#0");

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /*刷新成交量
     */
    public void refreshVolume(float topVolume) {
        tradingvolume_value.setText(df2.format(topVolume));
    }

    /*刷新最新报价
     */
    public void refreshPrice(float lastPrice) {
        if (lastPrice <= 0) {
            return;
        }
        if (lastPrice > preClosePrice) {
            companyinfo_realprice_tv.setTextColor(Color.RED);

            topprice_value.setTextColor(Color.RED);
            todayopen_value.setTextColor(Color.RED);
            bottomprice_value.setTextColor(Color.RED);
            yesterdayClosingPrice_value.setTextColor(Color.RED);
            tradingvolume_value.setTextColor(Color.RED);

        } else if (lastPrice == preClosePrice) {
            companyinfo_realprice_tv.setTextColor(Color.GRAY);
        } else {
            companyinfo_realprice_tv.setTextColor(getResources().getColor(R.color.green));

            topprice_value.setTextColor(getResources().getColor(R.color.green));
            todayopen_value.setTextColor(getResources().getColor(R.color.green));
            bottomprice_value.setTextColor(getResources().getColor(R.color.green));
            yesterdayClosingPrice_value.setTextColor(getResources().getColor(R.color.green));
            tradingvolume_value.setTextColor(getResources().getColor(R.color.green));

        }
        companyinfo_realprice_tv.setText(df.format(lastPrice));

    }

    /**
     * Both callbacks leave the header alone; high and low come from receiver and
     * refreshAmarketInfo instead.
     */
    @Override
    public void refreshMaxrice(float topPrice) {

    }

    @Override
    public void refreshMinPrice(float bottomPrice) {

    }

    /**
     * Polling loop for A-share and HK quotes. Each pass posts the code and a fresh token, and when
     * returnCode is 200 it sends "list" to mHandler: an array as 0x1009 for A-share, an object as
     * 0x1008 for HK. It then sleeps 3 seconds.
     */
    private class getAmarketRealTimeDataThread extends Thread {
        /**
         * Starts true and is set to false when run begins; setClose(true) then ends the loop at
         * its next check.
         */
        private boolean close = true;

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }

        @Override
        public void run() {
            super.run();
            try {
                close = false;
                while (!isClose()) {
                    try {
                        String result = "";
                        // The market flags are read again on every pass, so whatever MyApplication
                        // holds at that moment decides which request is sent.
                        if (MyApplication.isAmarket) {
                            result = new GetPostUtil().sendPost2("http://203.0.113.10/services/sharesTimely", "codes=" + MyApplication.aMarketCode + "&token=" + Utils.makeToken());
                        } else if (MyApplication.isHKmarket) {
                            result = new GetPostUtil().sendPost2("http://203.0.113.10/services/stock/hks/stockTimely", "code=" + MyApplication.aMarketCode + "&token=" + Utils.makeToken());
                        }
                        if (result != null && !result.equals("")) {
                            JSONObject resultObject = new JSONObject(result);
                            // A non-numeric returnCode, like any other failure in this pass, is
                            // caught by the inner catch and the loop tries again after the sleep.
                            if (resultObject != null && Integer.valueOf(resultObject.get("returnCode").toString()) == 200) {
                                if (MyApplication.isAmarket) {
                                    JSONArray jsonArray = resultObject.getJSONArray("list");
                                    if (jsonArray != null) {
                                        mHandler.obtainMessage(0x1009, jsonArray).sendToTarget();
                                    }
                                } else {
                                    JSONObject jsonobj = resultObject.getJSONObject("list");
                                    if (jsonobj != null) {
                                        mHandler.obtainMessage(0x1008, jsonobj).sendToTarget();
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        // 本次行情请求失败，3秒后再取
                    }
                    sleep(3000);
                }
            } catch (Exception e) {
                // Reached only by an exception outside the per-pass catch, such as an interrupted
                // sleep, which marks the thread closed and ends it.
                close = true;
            }
        }
    }

}
