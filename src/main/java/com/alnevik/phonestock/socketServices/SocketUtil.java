package com.alnevik.phonestock.socketServices;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取应用自带的配置文件 assets/config.properties（logDebug、logTag、marketEcode、httpUrl）
 */
public class SocketUtil {

    public static Properties getProperties(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open("config.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
