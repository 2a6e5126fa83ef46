/*
 * Holds the app's service endpoints as string constants grouped by market, plus process-wide
 * mutable state: the device id and the live and test server lists. The lists and the id start as
 * null and stay null until a setter or direct assignment fills them, so callers of the getters
 * must handle null. Each static final String here is a compile-time constant, which Java copies
 * into every class that reads it, so changing one means rebuilding those classes.
 */
package com.alnevik.phonestock.activity;

import com.alnevik.phonestock.login.Server;

import java.util.List;

public class AppConfig {


    public static final String openAccountUrl = "http://www.openaccount.example/login.html";

    ///港股得到所有股票
    public static final String hksUrl = "http://203.0.113.10/html/stock/stockList_hks";
    ///港股得到版本号
    public static final String hksMarkCodeleUrl = "http://203.0.113.10/services/stock/hks/version";
    ///港股得到实时行情
    public static final String hksMarketUrl = "http://203.0.113.10/services/stock/hks/stockListTimely";
    ///港股K线历史数据
    public static final String HKmarketHistoryData = "http://203.0.113.10/services/stock/hks/stockKline/";
    ///港股得到实时行情
    public static final String HKmarketRealtimeData = "http://203.0.113.10/services/stock/hks/stockTimely";


    ///A股得到实时行情
    public static final String aguMarketUrl = "http://203.0.113.10/services/sharesTimely/";
    //A股得到默认数据
    public static final String aguDefaultUrl = "http://203.0.113.10/services/sharesList";
    //A股得到所有数据
    public static final String aguUrl = "http://203.0.113.10/services/sharesListAll";
    ///A股K线历史数据
    public static final String AmarketHistoryData = "http://203.0.113.10/services/sharesKData";
    ///A股得到实时行情
    public static final String AmarketRealtimeData = "http://203.0.113.10/services/sharesTimely";

    public static final String marketOpenTimeUrl = "http://www.stockdata.example/services/time";
    public static final String marketHistoryUrl = "http://www.stockdata.example:8080/Services/historyThisDayMarket";
    public static final String pictureUrl = "http://www.stockdata.example/services/update/";
    public static final String recordUrl = "http://www.stats.example/Statistic/insertStatistic";
    public static final String serverUrl = "http://www.stockdata.example/services/serverList";
    public static final String apkUpdateUrl = "http://www.stockdata.example:8080/apk/app_update.xml";
    public static final String validateUrl = "http://www.stockdata.example/services/validate_UUID";
    public static final String saveZiXuanUrl = "http://www.stockdata.example/services/saveFavorite";
    public static final String favoriteUrl = "http://www.stockdata.example/services/getFavorite";
    public static final String broadcastUrl = "http://www.stockdata.example/services/broadcast";
    public static final String newsUrl = "http://www.stockdata.example/services/news";
    /**
     * BaseActivity declares its own static fields with the same names and text for several of
     * these endpoints; editing a value here leaves those copies as they are.
     */
    public static final String dengluUrl = "http://www.stockdata.example/services/tradeLogin";

    public static String uuId = null;

    public static List<Server> servers = null;

    /**
     * Returns the stored list reference itself, so a change made through it is seen by every other
     * reader.
     */
    public static List<Server> getServers() {
        return servers;
    }

    public static List<Server> getTestServers() {
        return testServers;
    }

    /**
     * 设置服务器列表
     */
    public static void setServers(List<Server> newServers) {

        // Stores the caller's list without copying; later changes the caller makes to it show up
        // through getServers.
        servers = newServers;
    }

    public static List<Server> testServers = null;

    /**
     * 设置测试服务器列表
     */
    public static void setTestServers(List<Server> newServers) {

        testServers = newServers;
    }

    public static final String appKey = "YOUR_APP_KEY";
    public static final String aesKey = "YOUR_AES_KEY";

}
