/*
 * Sends one form-encoded POST with 10-second connect and read timeouts and returns the whole
 * response body decoded as UTF-8. Any IOException becomes HTTPPostTimeOutException carrying the
 * URL and the cause text; this covers timeouts, refused connections and HTTP error statuses, which
 * getInputStream reports as exceptions. The connection is disconnected on every path, and
 * sendPost2 is an instance wrapper for the same call.
 */
package com.alnevik.phonestock.login;

import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP POST：请求体是已经编码好的表单，返回服务器回复的文本
 */
public class GetPostUtil {

    /**
     * Milliseconds. The read timeout applies to each read separately, so a slow reply can take
     * longer than this overall.
     */
    private static final int TIME_OUT = 10000;

    /**
     * @throws HTTPPostTimeOutException 连接或读取超时、网络不通
     */
    public static String sendPost(String url, String formBody) throws HTTPPostTimeOutException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can be used to send the body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(formBody.getBytes("UTF-8"));
            out.close();
            // Getting the input stream completes the request and waits for the status.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across reads still decodes correctly.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            throw new HTTPPostTimeOutException("POST " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String sendPost2(String url, String formBody) throws HTTPPostTimeOutException {
        return sendPost(url, formBody);
    }
}
