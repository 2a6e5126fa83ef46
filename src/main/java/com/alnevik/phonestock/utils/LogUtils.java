/*
 * Thin wrappers over android.util.Log that use the tag phonestock unless a tag is given.
 */
package com.alnevik.phonestock.utils;

import android.util.Log;

/**
 * 日志输出，默认标签 phonestock
 */
public class LogUtils {

    private static final String TAG = "phonestock";

    public static void e(String msg) {
        // String.valueOf turns a null message into the text null instead of passing null to Log.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
