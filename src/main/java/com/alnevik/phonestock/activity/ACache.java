/*
 * Keeps string values on disk in an ACache folder under the app cache directory, one file per key
 * named by the key's hashCode, behind one shared instance from get(Context). put writes the
 * value's UTF-8 bytes, and a null value deletes the file. getAsString reads the whole file back,
 * and clear deletes every file in the folder. The string put, getAsString and clear are
 * synchronized on the instance, so calls through the shared instance do not interleave.
 */
package com.alnevik.phonestock.activity;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 持久化的键值缓存：每个键一个文件，保存在应用缓存目录的 ACache 下
 */
public class ACache {

    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        // A new instance is made only when the resolved cache folder differs from the one held;
        // otherwise every caller gets the same object.
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new ACache(dir);
        }
        return instance;
    }

    private File file(String key) {
        // The file name is the key's hashCode in decimal; for example, key "a" is stored in file
        // "97".
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        // A null value removes the file, so a later getAsString for that key returns null.
        if (value == null) {
            file(key).delete();
            return;
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the new value fully replaces the old
            // one.
            out = new FileOutputStream(file(key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /** 保存值的文本形式，用 getAsString 读取 */
    public void put(String key, Serializable value) {
        // A null value goes through as null and deletes the entry.
        put(key, value == null ? null : String.valueOf(value));
    }

    /** 没有保存过的键返回 null */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // The buffer is sized from the file length at read time; a short read makes readFully
            // throw, which ends in the null return below.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized void clear() {
        // Only files directly inside the folder are deleted; listFiles gives null when the folder
        // is missing or unreadable.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
