/*
 * Debug logger that writes to Android's warn level only when a properties file enables it. Each
 * line is tagged with the caller's tag and the class name found on the stack. Settings load once,
 * when Log is first used, from the application context.
 */
package com.alnevik.phonestock.socketServices.util;

import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.SocketUtil;

import java.util.Properties;

public class Log {
    private static String tag = "public";
    private static boolean logDebug = false;

    static {
        // Needs MyApplication's instance to exist when Log is first touched, since this block runs
        // at class load.
        Properties properties = SocketUtil.getProperties(MyApplication.getAppInstance().getApplicationContext());
        String logDebugStr = properties.getProperty("logDebug");
        // Any value other than a missing key or "false" after trimming turns logging on, e.g.
        // "yes" or "FALSE".
        if (logDebugStr == null || "false".equals(logDebugStr.trim())) {
            logDebug = false;
        } else {
            logDebug = true;
        }

        String tagStr = properties.getProperty("logTag");
        if (tagStr != null) {
            tag = tagStr;
        }
    }

    public static void msg(String tag, String msg) {

        if (logDebug) {
            // Substring match on the configured tag: with logTag "net,trade", a msg tagged "trade"
            // or "tr" is written; the tag "public" always passes.
            if (Log.tag.indexOf(tag) >= 0 || "public".equals(tag)) {
                android.util.Log.w(tag + "->" + getClassNamePath() + "=>", msg);
            }
        }
    }

    // Returns the class two frames above the first frame from Log.java
    public static String getClassNamePath() {
        String className = null;
        StackTraceElement[] stacks = new Throwable().getStackTrace();

        // Frame 0 is this method in Log.java, so i+2 is the method that called msg when the call
        // came through msg.
        for (int i = 0; i < stacks.length; i++) {
            StackTraceElement ste1 = stacks[i];
            className = ste1.getFileName();
            if (className.equals("Log.java")) {
                ste1 = stacks[i + 2];
                className = ste1.getClassName();
                break;
            }
        }
        return className;
    }
}
