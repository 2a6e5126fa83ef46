/*
 * Shows a short toast from any thread by posting it to a handler bound to the main looper.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alnevik.phonestock.application.MyApplication;

/**
 * socket 消息提示：任何线程都可以调用，提示在主线程显示
 */
public class SocketToast {

    /**
     * Shared by all instances and created when the class loads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public SocketToast() {
    }

    public SocketToast(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void msg(final String msg) {
        // Falls back to the application object when no context was set; the choice is fixed when
        // msg is called, not when the toast runs.
        final Context ctx = context != null ? context : MyApplication.getAppInstance();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
