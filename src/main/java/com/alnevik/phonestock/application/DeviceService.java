/*
 * Keeps a network watch and a server-synchronised clock running as a started service. Each
 * onStartCommand submits three background loops to ThreadPoolExecutor. SingleLoginService watches
 * connectivity while BackData holds data. It broadcasts an exception flag when the network drops
 * and a return-login flag once it comes back. ServiceTimeThread advances the shared static
 * timestamp by 1000 ms each second. ReqServiceTimeThread resets that timestamp hourly from the
 * market time URL, or from the device clock when the request fails or the device is offline. All
 * broadcasts use the action "com.alnevik.phonestock.application.DeviceService" and differ only in
 * their boolean extra.
 */
package com.alnevik.phonestock.application;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.BaseThread;
import com.alnevik.phonestock.socketServices.SocketUtil;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;

import java.net.URLEncoder;
import java.sql.Timestamp;

import org.json.JSONObject;

public class DeviceService extends Service {

    /**
     * Shared clock in milliseconds. It is null until the first getTimestamp or updateTimestamp
     * call, written through synchronized updateTimestamp and read without a lock.
     */
    private static Long timestamp = null;

    private SingleLoginService singleLoginService;

    private ReqServiceTimeThread reqServiceTimeThread;//请求服务器时间的线程

    /**
     * Filled in onStartCommand. Until then getNetWorkState reports false.
     */
    public static ConnectivityManager con;//网络监听

    private ServiceTimeThread serviceTimeThread;//获取服务器时间的线程

    /**
     * Offline backoff for SingleLoginService, reset to 1000 once the network returns. While
     * offline the pauses go 1000, 2000, 6000, then 4000 (6000 is over the 4000 limit), then 16000
     * (4000 is not over it), then back to 4000.
     */
    private int sleepTime = 1000;//检测登录网络状态的挂起时间

    private int maxCount = 4000;//检测登录网络状态的最大间隔

    private int count = 1;//递增范围

    private ServiceBinder serviceBinder = new ServiceBinder();

    /**
     * Set on each offline pass. Cleared after the single return-login broadcast, so recovery is
     * announced once per outage.
     */
    private boolean sendReturnLogin = false;//返回登录页面标识

    public DeviceService() {
    }

    /**
     * Static so it can be called without a service instance. It sends the broadcast through the
     * application context with close=true.
     */
    public static void isSameLogin(){
        Intent intent = new Intent();
        intent.putExtra("close",true);
        intent.setAction("com.alnevik.phonestock.application.DeviceService");
        MyApplication.getAppInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * 发送网络异常广播
     */
    public void sendException() {
        Log.e("services", "发送网络关闭通知");
        Intent intent = new Intent();
        intent.putExtra("exception", true);
        intent.setAction("com.alnevik.phonestock.application.DeviceService");
        sendBroadcast(intent);
    }

    /**
     * 发送网络恢复任务
     */
    public void sendReturnLogin() {
        Intent intent = new Intent();
        intent.putExtra("sendReturnLogin", true);
        intent.setAction("com.alnevik.phonestock.application.DeviceService");
        sendBroadcast(intent);
    }

    /**
     * 同步时间
     *
     * @param timestamp
     */
    public static synchronized void updateTimestamp(Long timestamp) {
        DeviceService.timestamp = timestamp;
    }

    /**
     * Lazily seeds the clock from the device time on its first read. Both the check and the write
     * happen outside the synchronized updater.
     */
    public static Long getTimestamp() {
        if (timestamp == null) {
            timestamp = (new Timestamp(System.currentTimeMillis())).getTime();
        }
        return timestamp;
    }

    /**
     * 网络连接状况
     */
    public static boolean getNetWorkState() {
        if (con != null) {
            NetworkInfo networkInfo = con.getActiveNetworkInfo();
            return networkInfo != null;
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("services", "onStartCommand");
        con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        singleLoginService = new SingleLoginService(getApplicationContext());
        reqServiceTimeThread = new ReqServiceTimeThread();
        serviceTimeThread = new ServiceTimeThread();

        ThreadPoolExecutor.execute(singleLoginService);
        ThreadPoolExecutor.execute(serviceTimeThread);
        ThreadPoolExecutor.execute(reqServiceTimeThread);

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.e("services", "onStartCommand=>onDestroy");
            singleLoginService.setClose(true);
            serviceTimeThread.setClose(true);
            reqServiceTimeThread.setClose(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 检测登录网络连接情况的线程
     */
    class SingleLoginService extends BaseThread implements Runnable {

        private Context context;

        private ConnectivityManager con;

        /**
         * Written from the thread calling onDestroy and read by the loop; it is a plain field.
         */
        private boolean close = false;

        public SingleLoginService(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            setThreadLevel(Process.THREAD_PRIORITY_BACKGROUND);
            while (!isClose()) {
                // An empty BackData ends this loop for good. A new onStartCommand is needed to
                // restart it.
                if (!BackData.isEmpty()) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Offline: it broadcasts the exception on every pass, not just the first, and
                    // then applies the growing pause.
                    if (DeviceService.getNetWorkState() == false) {//网络关闭
                        sendException();
                        sendReturnLogin = true;//发送重置登录的标识
                        try {
                            if (sleepTime > maxCount) {
                                sleepTime = maxCount;
                                Thread.sleep(sleepTime);
                            } else {
                                sleepTime = sleepTime * count;
                                count++;
                                Thread.sleep(sleepTime);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Online after an outage: it broadcasts once and restores the starting
                        // backoff of 1000 ms with count 1.
                        if (sendReturnLogin == true) {
                            sendReturnLogin();
                            sendReturnLogin = false;
                            count = 1;
                            sleepTime = 1000;
                        }
                    }
                } else {//退出程序
                    setClose(true);
                    break;
                }
            }
        }

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }
    }

    /**
     * 服务器时间服务
     */
    class ServiceTimeThread extends BaseThread implements Runnable {

        private boolean close = false;

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }

        @Override
        public void run() {
            try {
                setThreadLevel(Process.THREAD_PRIORITY_BACKGROUND);
                while (!isClose()) {
                    Thread.sleep(1000);
                    updateTimestamp(getTimestamp() + 1000);
                }
            } catch (Exception e) {
                setClose(true);
            }
        }
    }

    /**
     * 请求服务器时间服务（1小时请求一次）
     */
    class ReqServiceTimeThread extends BaseThread implements Runnable {
        private boolean close = false;
        /**
         * True when the last request returned code 200. After a failed request it keeps the
         * server-derived time instead of falling back to the device clock.
         */
        private boolean xdState = false;

        public boolean isClose() {
            return close;
        }

        public void setClose(boolean close) {
            this.close = close;
        }

        @Override
        public void run() {
            setThreadLevel(Process.THREAD_PRIORITY_BACKGROUND);
            while (!isClose()) {
                // Taken before the request so the round trip can be added to the server time.
                Timestamp beginTime = new Timestamp(System.currentTimeMillis());
                SocketUtil.getProperties(MyApplication.getAppInstance().getApplicationContext());
                if (getNetWorkState()) {
                    try {
                        // The token comes from the shared backData map. If the map has no token,
                        // the string concatenation sends the text "null".
                        String result = GetPostUtil.sendPost(BaseActivity.marketTimeUrl, "token=" + URLEncoder.encode("" + BackService.backData.get("token")));
                        JSONObject jsonObject = new JSONObject(result);
                        int resultCode = jsonObject.getInt("returnCode");
                        if (resultCode == 200) {//请求服务器时间通讯成功
                            Timestamp endTime = new Timestamp(System.currentTimeMillis());
                            // The full round trip is added, not half of it. For example, a request
                            // from 1000 to 1250 gives reqTime 250, and a timerub of 5000 is stored
                            // as 5250.
                            Long reqTime = endTime.getTime() - beginTime.getTime();//路上的时间
                            String timerub = "" + jsonObject.get("timerub");
                            updateTimestamp(Long.parseLong(timerub) + reqTime);//保存当前服务器时间+路上请求时间
                            xdState = true;
                        } else {
                            xdState = false;
                            // A non-200 reply falls back to the device clock and marks the sync as
                            // failed.
                            updateTimestamp((new Timestamp(System.currentTimeMillis()).getTime()));//更新本地时间到时间缓存
                        }
                    } catch (Exception e) {//有异常动作
                        if (!xdState) {
                            updateTimestamp((new Timestamp(System.currentTimeMillis()).getTime()));//更新本地时间到时间缓存
                        }
                    }
                    try {
                        // After any online attempt, successful or not, the next resync happens an
                        // hour later.
                        Thread.sleep(1000 * 60 * 60);//间隔1小时数据请求一次
                    } catch (Exception emt) {
                        Log.e("serviceException=>", emt.getMessage());
                    }
                } else {
                    // Offline: it falls back to the device clock and retries after one minute
                    // rather than one hour.
                    xdState = false;
                    updateTimestamp((new Timestamp(System.currentTimeMillis()).getTime()));
                    try {
                        Thread.sleep(1000 * 60);//1分钟通知一次
                    } catch (Exception emt) {
                        Log.e("serviceException=>", emt.getMessage());
                    }
                }

            }
        }
    }

    /**
     * onBind returns this binder. Its execute method has an empty body.
     */
    public class ServiceBinder extends Binder {
        public void execute() {

        }
    }
}
