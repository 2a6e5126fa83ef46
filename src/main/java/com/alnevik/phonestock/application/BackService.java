/*
 * Runs the trading connections and the order-notification relay for the app as a bound service.
 * Each bind registers a receiver for order-notification broadcasts and starts two threads. Each
 * thread polls MarketLoginDataSource until a "trade" or a "query" server is available, then opens
 * a socket and publishes the connection in a static field. The static getters block callers until
 * those fields are set. Unbinding, or closeTradeService, releases the sockets and nulls the
 * fields. The receiver uses MyApplication.isOrderNotificationActivityAlive to decide between
 * launching OrderNotificationActivity and rebroadcasting an update to the one already open.
 */
package com.alnevik.phonestock.application;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.OrderNotificationActivity;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.TradeQueryServices;
import com.alnevik.phonestock.socketServices.TradeServices;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.Log;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.SharedConfig;

import java.util.HashMap;

public class BackService extends Service {

    /**
     * Returned from each onBind so a bound client can reach this instance through getService.
     */
    private MyBinder myBinder = new MyBinder();

    /**
     * 服务器传过来的需要存储的数据
     */
    public static HashMap<String, Object> backData = BackData.data;

    private SharedConfig sharedConfig;

    public static SocketService socketService;

    /**
     * Static, so it is shared by every instance and caller: set by the query thread in onBind,
     * read through getTradeQueryServices, and nulled by closeTradeService and onUnbind.
     */
    public static TradeQueryServices tradeQueryServices;

    /**
     * Static like tradeQueryServices, but filled by the trade thread in onBind.
     */
    public static TradeServices tradeService;

    /**
     * Assigned in onBind before the connection threads start, because both threads read the cached
     * "type" from it.
     */
    public ACache mCache;

    @Override
    public void onCreate() {
        super.onCreate();


    }

    /**
     * Blocks the calling thread, checking once a second for as long as the field is null. It
     * returns only after a bind thread has connected, which happens only for cached type "1" or
     * "3". On the main thread this stalls the UI for the whole wait. An interrupt is printed and
     * the waiting continues.
     */
    public static TradeQueryServices getTradeQueryServices() {
        while (tradeQueryServices == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return tradeQueryServices;
    }


    /**
     * Same one-second blocking poll as getTradeQueryServices, but waiting on the trade connection.
     */
    public static TradeServices getTradeService() {
        while (tradeService == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return tradeService;
    }

    /**
     * Hands a bound client the running service instance itself rather than a remote interface.
     */
    public class MyBinder extends Binder {
        public BackService getService() {
            return BackService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.msg("public", "BackService Service onBind");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Order_Notification_Result_Alnevik");
        // only senders holding the app's signature permission (the app itself) reach it
        registerReceiver(broadcastReceiver, intentFilter, "com.alnevik.phonestock.permission.ORDER_NOTIFICATION", null);

        sharedConfig = SharedConfig.getInstance(BackService.this);

        // Must come before the threads below start, since their first action is to read mCache.
        mCache = ACache.get(MyApplication.getAppInstance().getApplicationContext());

        // Trade connection: it polls MarketLoginDataSource every 500 ms until it returns a server
        // for ("trade", "trade"). It then builds TradeServices on the application context and
        // opens its socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(mCache.getAsString("type")) || ("3".equals(mCache.getAsString("type")))) {//交易服务器登录
                    Server server = MarketLoginDataSource.getTrade("trade", "trade");
                    while (server == null) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        server = MarketLoginDataSource.getTrade("trade", "trade");
                    }
                    // The field is assigned before openTradeSocket runs, so a thread waiting in
                    // getTradeService can get the object before its socket has finished opening.
                    tradeService = new TradeServices(MyApplication.getAppInstance().getApplicationContext(), new SocketToast(), server);
                    tradeService.openTradeSocket();
                }
            }
        }).

        start();

        // Query connection: same flow as the trade thread, but it polls once a second for
        // ("query", "query").
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(mCache.getAsString("type"))|| ("3".equals(mCache.getAsString("type")))) {//交易服务器登录
                    Server queryServer = MarketLoginDataSource.getTrade("query", "query");
                    while (queryServer == null) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        queryServer = MarketLoginDataSource.getTrade("query", "query");
                    }
                    tradeQueryServices = new TradeQueryServices(MyApplication.getAppInstance().getApplicationContext(), new SocketToast(), queryServer);
                    tradeQueryServices.openTradeSocket();
                }
            }
        }).

        start();

        return myBinder;
    }

    /**
     * Handles "Order_Notification_Result_Alnevik" broadcasts from app-permission holders. It
     * either opens the notification activity or forwards the data to the one already open.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Order_Notification_Result_Alnevik")) {
                if (MyApplication.isOrderNotificationActivityAlive == false) {
                    LogUtils.e("顶部通知第一次启动");
                    Intent startOrderNotificationActivityintent = new Intent();
                    // Only a title notification launches the activity. Otherwise it just logs, and
                    // isOrderNotificationActivityAlive stays false, so the next broadcast is also
                    // treated as a first one.
                    if (intent.getBooleanExtra("istitle",false) == true) {
                        LogUtils.e("AAAAAAAA content :"+intent.getStringExtra("content"));
                        LogUtils.e("AAAAAAAA jsonstring :"+intent.getStringExtra("jsonstring"));
                        // Set before startActivity so that any broadcast arriving next takes the
                        // reset branch instead of launching a second activity.
                        MyApplication.isOrderNotificationActivityAlive = true;
                        // Required because the activity is started from a Service context, which
                        // has no task of its own.
                        startOrderNotificationActivityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startOrderNotificationActivityintent.putExtra("result", intent.getStringExtra("result"));
                        startOrderNotificationActivityintent.putExtra("content", intent.getStringExtra("content"));
                        startOrderNotificationActivityintent.putExtra("istitle", intent.getBooleanExtra("istitle", true));
                        startOrderNotificationActivityintent.putExtra("isMusic", intent.getBooleanExtra("isMusic", true));
                        startOrderNotificationActivityintent.putExtra("jsonstring", intent.getStringExtra("jsonstring"));
                        startOrderNotificationActivityintent.setClass(BackService.this, OrderNotificationActivity.class);
                        BackService.this.startActivity(startOrderNotificationActivityintent);
                    }
                    else{
                        LogUtils.e("底部显示");
                    }
                } else {
                    LogUtils.e("顶部通知更新");
                    // Forwards the same five extras under "Order_Notification_Reset_Alnevik" as a
                    // plain broadcast. Here istitle defaults to false, while the launch branch
                    // only ever passes true.
                    Intent resetIntent = new Intent();
                    LogUtils.e("BBBBBBBBBB content :"+intent.getStringExtra("content"));
                    LogUtils.e("BBBBBBBBBB jsonstring :"+intent.getStringExtra("jsonstring"));
                    resetIntent.setAction("Order_Notification_Reset_Alnevik");
                    resetIntent.putExtra("content", intent.getStringExtra("content"));
                    resetIntent.putExtra("result", intent.getStringExtra("result"));
                    resetIntent.putExtra("istitle", intent.getBooleanExtra("istitle", false));
                    resetIntent.putExtra("isMusic", intent.getBooleanExtra("isMusic", true));
                    resetIntent.putExtra("jsonstring", intent.getStringExtra("jsonstring"));
                    context.sendBroadcast(resetIntent);
                }
            }
        }
    };

    /**
     * Tears down both connections with the same steps as onUnbind. For each one it marks the
     * server socket state false, detaches the server, then closes the service. Each field is
     * nulled even when it was already null, so repeated calls are harmless.
     */
    public static void closeTradeService() {
        if (tradeService != null) {
            if (tradeService.getServer() != null) {
                tradeService.getServer().setSocketState(false);
                tradeService.setServer(null);
            }
            tradeService.closeTradeService(true);
        }
        tradeService = null;
        if (tradeQueryServices != null) {
            if (tradeQueryServices.getServer() != null) {
                tradeQueryServices.getServer().setSocketState(false);
                tradeQueryServices.setServer(null);
            }
            tradeQueryServices.closeTradeService(true);
        }
        tradeQueryServices = null;
    }

    /**
     * Undoes onBind. It unregisters the receiver, closes both connections and clears the market
     * data sources. super.onUnbind returns false, so a later bind goes through onBind again and
     * re-registers the receiver that was just removed.
     */
    @Override
    public boolean onUnbind(Intent intent) {


        Log.msg("public", "BackService Service onUnbind");

        unregisterReceiver(broadcastReceiver);


        if (tradeService != null) {
            if (tradeService.getServer() != null) {
                tradeService.getServer().setSocketState(false);
                tradeService.setServer(null);
            }
            tradeService.closeTradeService(true);
        }
        tradeService = null;
        if (tradeQueryServices != null) {
            if (tradeQueryServices.getServer() != null) {
                tradeQueryServices.getServer().setSocketState(false);
                tradeQueryServices.setServer(null);
            }
            tradeQueryServices.closeTradeService(true);
        }
        tradeQueryServices = null;

        // The data sources are cleared only after both sockets are closed, so a fresh bind polls
        // MarketLoginDataSource for new servers.
        MarketStaticDataSource.clear();
        MarketLoginDataSource.clearAll();

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
