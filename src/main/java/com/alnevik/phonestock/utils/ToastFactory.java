/*
 * Keeps at most one Toast in a static field. getToast and getLongToast both go through make, which
 * cancels the previous toast and stores the new one. Callers must still call show on the returned
 * toast.
 */
package com.alnevik.phonestock.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示框工厂：同一时间只保留一个提示，新的提示取消旧的；工作线程也可以调用
 */
public class ToastFactory {

    private static Toast toast;

    public static Toast getToast(Context context, String msg) {
        return make(context, msg, Toast.LENGTH_SHORT);
    }

    public static Toast getLongToast(Context context, String msg) {
        return make(context, msg, Toast.LENGTH_LONG);
    }

    public static synchronized void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private static synchronized Toast make(Context context, String msg, int duration) {
        // Toast 需要所在线程有 Looper
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // make and cancelToast are both static synchronized, so replacing the stored toast happens
        // under one class lock across threads.
        cancelToast();
        // The application context keeps the toast from referring to an Activity.
        toast = Toast.makeText(context.getApplicationContext(), msg, duration);
        return toast;
    }
}
