/*
 * Launch screen that stores the device's Android id in AppConfig, then runs two background tasks
 * on the shared ThreadPoolExecutor: one posts a usage record, the other fetches the login server
 * list. The server task encrypts a small JSON request with AESCrypt, posts it and reads update
 * fields from the response. On returnCode 200 it decrypts the server list and splits it into test
 * and regular servers in AppConfig. Whatever the outcome, it then posts to the static handler to
 * open Login_Main one second later, passing the raw response as updateResult.
 */
package com.alnevik.phonestock.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.login.Login_Main;
import com.alnevik.phonestock.login.Server;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.utils.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes this class; ServerThread uses it to run the navigation away from the worker
     * thread.
     */
    public static Handler handler = new Handler();

    /**
     * Stays empty unless the server-list request returns; it is passed to Login_Main as
     * updateResult.
     */
    private String result = "";
    private String update;
    private String versionName;
    private String size;
    private String content;
    private String apkurl;
    private ConnectivityManager con;
    private String sendTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before either task starts, since the usage record sends it as mark.
        AppConfig.uuId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        setContentView(R.layout.activity_welcome);

        DeviceRecordThread runnable = new DeviceRecordThread();
        ThreadPoolExecutor.execute(runnable);
        ServerThread serverThread = new ServerThread(handler);
        ThreadPoolExecutor.execute(serverThread);
    }

    public class DeviceRecordThread implements Runnable {

        @Override
        public void run() {
            try {
                // The response is only logged; any exception ends the task with nothing else done.
                String status = GetPostUtil.sendPost("http://www.stats-host.example/Statistic/insertStatistic", "mode=a&mark=" + AppConfig.uuId);
                Log.e("status", status);
            } catch (Exception e) {

            }
        }
    }

    public class ServerThread implements Runnable {
        private Handler handler;

        public ServerThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // With no active network, the request is skipped and result stays empty, but the
            // delayed navigation below still runs.
            ConnectivityManager conMgr = (ConnectivityManager) WelcomeActivity.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                try {
                    String version = Utils.getVersionName(MyApplication.getAppInstance().getBaseContext());
                    JSONObject json = new JSONObject();
                    json.put("code", "alnevik");
                    json.put("version", version);
                    json.put("type", "a");
                    // The same AESCrypt instance encrypts the request and decrypts the returned
                    // list.
                    AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                    String code = aesCrypt.encrypt(json.toString());
                    // URL-encoded because the ciphertext goes into a form body, where some
                    // characters are reserved.
                    code = URLEncoder.encode(code);
                    result = GetPostUtil.sendPost("http://www.config-host.example/services/serverList", "code=" + code + "&new_version=1");
                    // getString and getInt throw when a field is missing, so any absent field
                    // sends control to the catch and its toast; fields already read stay set.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.getString("code");
                    update = jsonObject.getString("update");
                    versionName = jsonObject.getString("versionName");
                    size = jsonObject.getString("size");
                    content = jsonObject.getString("content");
                    apkurl = jsonObject.getString("apkurl");
                    sendTime = jsonObject.getString("sendTime");//服务器列表配置的发送时间
                    int returnCode = jsonObject.getInt("returnCode");
                    // Only returnCode 200 carries a server list; any other code shows the failure
                    // toast.
                    if (returnCode == 200) {
                        code = URLDecoder.decode(jsonObject.getString("code"));
                        String serverList = aesCrypt.decrypt(code);
                        JSONArray jsonArray = new JSONArray(serverList);
                        if (jsonArray != null) {
                            List<Server> servers = new ArrayList<Server>();
                            List<Server> testServers = new ArrayList<Server>();
                            // Example: entries with types 0, 1 and 1 yield one test server and two
                            // regular servers; an entry of any other type is skipped.
                            int serverCount = jsonArray.length();
                            for (int i = 0; i < serverCount; i++) {
                                JSONObject jo = (JSONObject) jsonArray.get(i);
                                Server server = new Server();
                                server.setIndex(jo.getInt("index"));
                                server.setIp(jo.getString("ip"));
                                server.setPort(jo.getInt("port"));
                                server.setName(jo.getString("name"));
                                // Concatenating with an empty string stores the value's string
                                // form, whatever JSON type it has.
                                server.setTestAccount("" + jo.get("test"));
                                server.setTestAccountPwd("" + jo.get("testpwd"));
                                int type = jo.getInt("type");//0 表示测试帐号的服务器，1 表示正式帐号服务器
                                if (type == 0) {
                                    server.setLoginRange("AEMREIURYE6E");
                                    testServers.add(server);
                                } else if (type == 1) {
                                    server.setLoginRange("IEMERN8ENR6EM");
                                    servers.add(server);
                                }
                            }
                            // A list is replaced only when it is non-empty, so an answer with no
                            // servers of one kind keeps what AppConfig already held.
                            if (servers.size() > 0) {
                                AppConfig.setServers(servers);
                            }

                            if (testServers.size() > 0) {
                                AppConfig.setTestServers(testServers);
                            }
                        }
                    } else {
                        new SocketToast(MyApplication.getAppInstance().getApplicationContext()).msg("登录服务器加载失败！");

                    }

                } catch (Exception e) {
                    new SocketToast(MyApplication.getAppInstance().getApplicationContext()).msg("登录服务器加载失败！");
                }
            }

            // Runs on the handler's thread after 1000 ms, whether the request succeeded, failed or
            // was skipped. By then result holds the raw response if one arrived, or else an empty
            // string.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("updateResult", result);
                    intent.setClass(WelcomeActivity.this, Login_Main.class);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
