/*
 * Loads key-value settings from the bundled raw config resource into a new Properties object on
 * each call.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;

import com.alnevik.phonestock.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取应用自带的配置文件 res/raw/config.properties（logDebug、logTag、marketEcode、httpUrl）
 */
public class SocketUtil {

    public static Properties getProperties(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.config);
            try {
                properties.load(in);
            } finally {
                // Closes the stream even when load throws.
                in.close();
            }
        } catch (IOException e) {
            // A read failure is only printed; callers then get empty or partial properties, never
            // null.
            e.printStackTrace();
        }
        return properties;
    }
}
