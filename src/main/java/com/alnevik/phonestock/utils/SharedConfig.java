/*
 * Creates one SharedConfig per process on the first getInstance call and keeps the application
 * context of the context passed then.
 */
package com.alnevik.phonestock.utils;

import android.content.Context;

/**
 * 应用配置的单例，持有应用 Context
 */
public class SharedConfig {

    private static SharedConfig instance;
    private final Context context;

    private SharedConfig(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SharedConfig getInstance(Context context) {
        // Contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new SharedConfig(context);
        }
        return instance;
    }
}
