/*
 * The Application subclass holds app-wide static state that screens read and write: market flags,
 * the current code, the last quote snapshot and the price formatter. It also keeps a list of open
 * activities. onCreate records the instance that getAppInstance returns and creates the socket
 * service stored in BackService.socketService. Activities join and leave the list through
 * addActivity and removeActivity, and finishAll and exit finish each listed activity that is not
 * already finishing, then empty the list.
 */
package com.alnevik.phonestock.application;

import android.app.Activity;
import android.app.Application;

import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存全局状态，管理打开的Activity，创建行情socket服务
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /** 当前行情是否A股、港股、A股分时 */
    public static boolean isAmarket = false;
    public static boolean isHKmarket = false;
    public static boolean isAMS = false;
    /** 当前A股/港股代码 */
    public static String aMarketCode;
    /** 当前K线页签，-1表示没有 */
    public static int nowKfragment = -1;
    public static boolean isCompanyInfoActivity = true;
    public static boolean isDayKLine = false;
    public static boolean isOrderNotificationActivityAlive = false;
    public static PriceFormat df = new PriceFormat();
    /** 最近一次实时行情 */
    public static JSONObject tmpJsonobject;
    public static String loginType = "";
    public static boolean isFooteruse = true;

    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppInstance returns null until this line has run.
        instance = this;
        BackService.socketService = new SocketService(this, new SocketToast(this));
    }

    public static MyApplication getAppInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        // A duplicate add is ignored, so each activity is listed once.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 关闭所有打开的Activity */
    public synchronized void finishAll() {
        // The loop walks a copy, so a change to the list while activities are finished does not
        // disturb it.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied even for activities that were skipped because they were already
        // finishing.
        activities.clear();
    }

    /** 退出应用：关闭所有Activity */
    public void exit() {
        finishAll();
    }
}
