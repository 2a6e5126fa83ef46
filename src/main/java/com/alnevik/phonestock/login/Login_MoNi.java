/*
 * Runs the simulated-trading login screen: it checks the typed account and password, opens the
 * market socket through BackService.socketService and, once the socket reports status "1", posts
 * an encrypted login request. The server list comes from AppConfig or, when none is cached, from
 * an encrypted request made on the thread pool; it fills the shared ip, port and loginRange fields
 * that the login thread reads. A successful login clears BackData and mCache, stores the account
 * data in both and in sharedPreferences, then starts two request chains on the thread pool. One
 * chain fetches the Shanghai/Shenzhen stock list, then quotes for its first 30 codes; the other
 * does the same for Hong Kong stocks. The quotes are registered in MarketLoginDataSource as a
 * parent server with one child per stock.
 */
package com.alnevik.phonestock.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AppConfig;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.ParentMarketServer;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.utils.MD5;
import com.alnevik.phonestock.utils.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模拟盘登录
 */
public class Login_MoNi extends BaseActivity implements View.OnClickListener {

    /**
     * Login range of the chosen server, sent to startMarket and saved after login; while it is
     * null, LoginTradeThread loads the server list again before connecting.
     */
    private String loginRange;
    /**
     * name and pwd are refreshed on every click, and pwd already holds the lower-case MD5 of the
     * typed text; UUID is the device ANDROID_ID.
     */
    private String name, pwd,UUID;
    private EditText login_username, login_password;
    private ImageView chahao, yincang;
    private Button user_login_button;
    private TextView kunnan;
    /**
     * true while the password is masked, so the first tap on the eye icon shows it and the next
     * masks it again.
     */
    private boolean viewState = true;// 显示false ,隐藏true
    /**
     * Account type sent as "type" in the login request and saved as the string "3" under "type".
     */
    private int TYPE = 3;
    Login_MoNi loginMoNi;
    MD5 md5 = new MD5();
    /**
     * Entries for the first 30 stock codes, keyed by code and published into BackData as "agu30";
     * hk30Map does the same for Hong Kong under "hk30". Neither map is cleared between logins.
     */
    private LinkedHashMap<Object, Object> agu30Map = new LinkedHashMap<Object, Object>();
    private LinkedHashMap<Object, Object> hk30Map = new LinkedHashMap<Object, Object>();
    /**
     * 界面头标题
     */
    private TextView companyinfo_name_tv;
    /**
     * returnCode of the last login response; 200 means success.
     */
    private int mycode;
    private Context context;
    private String ip;
    private int port;

    private ConnectivityManager con;// 链接管理器
    private Button bt;

    /**
     * Created on the UI thread, so runnables posted to it from socket callbacks (the version
     * dialog) run there; it handles no messages itself.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getAppInstance().addActivity(this);
        // 取得链接服务
        con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Lifts every StrictMode restriction for the calling thread, so disk and network calls
        // made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.login_moni);
        // On first launch the flag is cleared and the account box stays empty; on later launches
        // initview fills in the last account used.
        Boolean user_first = sharedPreferences.getBoolean("FIRST", true);
        UUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        context = this;
        loginMoNi = this;
        initWidget();
        // 服务器列表要走网络，放到线程池里取
        ThreadPoolExecutor.execute(new Runnable() {
            public void run() {
                initServerInfo();
            }
        });
        initLoadingDialog();
        if (user_first) {
            sharedPreferences.edit().putBoolean("FIRST", false).commit();
        } else {
            initview();
        }
    }

    private void initWidget() {
        companyinfo_name_tv = (TextView) this.findViewById(R.id.companyinfo_name_tv);
        chahao = (ImageView) this.findViewById(R.id.login_denglu_chahao_moni);
        yincang = (ImageView) this.findViewById(R.id.login_denglu_yincang_moni);
        login_username = (EditText) this.findViewById(R.id.login_denglu_shouji_moni);
        login_password = (EditText) this.findViewById(R.id.login_denglu_mima_moni);
        user_login_button = (Button) this.findViewById(R.id.login_denglu_bt_moni);
        kunnan = (TextView) this.findViewById(R.id.login_denglu_kunnan_moni);
        // Puts the cursor after any text already in the account box.
        login_username.setSelection(login_username.getText().length());
        companyinfo_name_tv.setText("模拟盘登录");
        this.findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
        chahao.setOnClickListener(this);
        kunnan.setOnClickListener(this);
        user_login_button.setOnClickListener(this);
        yincang.setOnClickListener(this);
        chahao.setOnClickListener(this);
    }

    /**
     * If test servers are already cached, the first one supplies ip, port and loginRange.
     * Otherwise the list is requested with an AES-encrypted, URL-encoded payload and split by its
     * "type" field. Type 0 entries go to the test list and type 1 entries to the real list, and
     * each list is only stored when it is non-empty. In that branch ip and port come from the
     * first real server and loginRange stays unset. LoginTradeThread therefore calls this again,
     * and the second call takes the first cached test server.
     */
    private void initServerInfo() {
        if(AppConfig.getTestServers()!=null && !AppConfig.getTestServers().isEmpty()){
            ip = AppConfig.getTestServers().get(0).getIp();
            port = AppConfig.getTestServers().get(0).getPort();
            loginRange = AppConfig.getTestServers().get(0).getLoginRange();
        }else{
            try {
                String version = Utils.getVersionName(MyApplication.getAppInstance().getBaseContext());//客户端版本标识
                JSONObject json = new JSONObject();
                json.put("code", "alnevik");
                json.put("version", version);
                json.put("type", "a");
                AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                String code = aesCrypt.encrypt(json.toString());
                code = URLEncoder.encode(code);
                String result = GetPostUtil.sendPost("http://www.market-service.example/services/serverList", "code=" + code+"&new_version=1");
                JSONObject jsonObject = new JSONObject(result);
                // The value read here is not used; the encrypted list is read again below once
                // returnCode is 200.
                jsonObject.getString("code");
                int returnCode = jsonObject.getInt("returnCode");
                if(returnCode == 200){
                    // The response body is URL-decoded and then AES-decrypted with the same key to
                    // get the JSON array of servers.
                    code = URLDecoder.decode(jsonObject.getString("code"));
                    String serverList = aesCrypt.decrypt(code);  //解密服务器列表信息
                    JSONArray jsonArray = new JSONArray(serverList);
                    if (jsonArray != null) {
                        List<Server> servers = new ArrayList<>();
                        List<Server> testServers = new ArrayList<>();
                        int siz = jsonArray.length();
                        for (int i = 0; i < siz; ++i) {
                            JSONObject jo = (JSONObject) jsonArray.get(i);
                            Server server = new Server();
                            server.setIndex(jo.getInt("index"));
                            server.setIp(jo.getString("ip"));
                            server.setPort(jo.getInt("port"));
                            server.setName(jo.getString("name"));
                            // Concatenating with "" stores the test account as text whatever JSON
                            // type it has; a JSON null becomes the text "null".
                            server.setTestAccount(""+jo.get("test"));
                            server.setTestAccountPwd(""+jo.get("testpwd"));
                            // Entries whose type is neither 0 nor 1 are dropped.
                            int type = jo.getInt("type");//0-模拟，1-真实
                            if(type==0){
                                server.setLoginRange("AEMREIURYE6E");
                                testServers.add(server);
                            }else if(type==1){
                                server.setLoginRange("IEMERN8ENR6EM");
                                servers.add(server);
                            }
                        }
                        if(servers.size()>0){
                            AppConfig.setServers(servers);
                            ip = servers.get(0).getIp();
                            port = servers.get(0).getPort();
                        }
                        if(testServers.size()>0){
                            AppConfig.setTestServers(testServers);
                        }
                    }
                }else{
                    new SocketToast(MyApplication.getAppInstance().getApplicationContext()).msg("登录服务器加载失败！");
                }
            } catch (Exception e) {
                // Any failure (network, JSON, crypto) lands here; the one-second sleep delays the
                // worker thread before it returns.
                new SocketToast(MyApplication.getAppInstance().getApplicationContext()).msg("登录服务器连接超时！");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Pre-fills the account box with the account saved under "accountMoni" after the last
     * successful login, or leaves it empty.
     */
    public void initview() {
        String resName = sharedPreferences.getString("accountMoni", "");
        login_username.setText(resName);
        login_username.setSelection(login_username.getText().length());
    }

    @Override
    public void onClick(View v) {
        // Inputs are read and the password hashed on every click, whichever view was tapped, so
        // the fields are current when login runs.
        name = login_username.getText().toString();
        pwd = login_password.getText().toString();
        pwd = md5.getMD5Lower(pwd);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {

            case R.id.companyinfo_title_back:  //左上角返回
                Intent intent = new Intent();
                intent.setClass(this, Login_Main.class);
                startActivity(intent);
                finish();
                break;
            case R.id.login_denglu_chahao_moni:
                login_username.setText("");
                break;
            case R.id.login_denglu_yincang_moni:
                // Switches between plain and masked display and moves the cursor back to the end,
                // because changing the transformation method resets the selection.
                if (viewState) {
                    login_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());

                    login_password.setSelection(login_password.getText().length());
                    viewState = false;

                } else {
                    login_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    login_password.setSelection(login_password.getText().length());
                    viewState = true;
                }
                break;
            case R.id.login_denglu_bt_moni:// 登录
                try {
                    // getCurrentFocus() can be null when no view has focus; the catch keeps login
                    // going if hiding the keyboard fails.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Empty fields are rejected first; only then is the network checked, and login
                // starts only when there is an active network.
                if (checkEdit()) {
                    if (networkInfo != null) {
                        loginTrade();
                    } else {
                        new SocketToast(context).msg("无法连接网络...");
                    }
                }
                break;

            case R.id.login_denglu_kunnan_moni:// 返回正常登录
                Intent dengLuIntent = new Intent();
                dengLuIntent.setClass(this, Login_DengLu.class);
                startActivity(dengLuIntent);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * 做非空判断
     */
    private boolean checkEdit() {
        // Checks the raw password text rather than pwd, because pwd is already a hash and is never
        // empty.
        if (name.equals("")) {
            Toast.makeText(this, "账号不能为空!", Toast.LENGTH_SHORT).show();
        } else if (login_password.getText().toString().equals("")) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * 交易登录
     */
    private void loginTrade() {
        // show() before queuing the login thread; the callback and thread call hide() on their
        // exit paths.
        loginMoNi.show();
        LoginTradeThread loginTradeThread = new LoginTradeThread();
        ThreadPoolExecutor.execute(loginTradeThread);
    }

    /**
     * 沪深实时行情交易登录
     */
    public void HuShenCallBack() {
        // Starts the Shanghai/Shenzhen chain: HuShenCallBackThread fetches the full list and then
        // queues AGuMarketList for quotes.
        HuShenCallBackThread huShenCallBackThread = new HuShenCallBackThread();
        ThreadPoolExecutor.execute(huShenCallBackThread);
    }

    /**
     * 沪深行情数据
     */
    private void AGuMarketList() {
        // Quote request for the codes HuShenCallBackThread stored in mCache under "keyCodes".
        AGuMarketListTread aGuMarketListTread = new AGuMarketListTread();
        ThreadPoolExecutor.execute(aGuMarketListTread);
    }

    /**
     * 港股实时行情交易登录
     */
    private void GangGuLogin() {
        // Starts the Hong Kong chain: GangGuThread fetches the list and then queues GangGuPrice
        // for quotes.
        GangGuThread gangGuThread = new GangGuThread();
        ThreadPoolExecutor.execute(gangGuThread);
    }

    /**
     * 港股市场行情交易登录
     */
    private void GangGuPrice() {
        // Quote request for the codes GangGuThread stored in mCache under "keyCodesHKS".
        GangGuPriceThread gangGuPriceThread = new GangGuPriceThread();
        ThreadPoolExecutor.execute(gangGuPriceThread);
    }

    /**
     * 返回键
     *
     */
    @Override
    public void onBackPressed() {
        // Back returns to Login_Main and closes this screen, as the title back button does.
        Intent intent = new Intent();
        intent.setClass(this, Login_Main.class);
        startActivity(intent);
        finish();
    }

    /**
     * 隐藏软键盘
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the activity hides the keyboard when a view has focus and reports whether it
        // was hidden; otherwise the default handling applies.
        if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * 销毁activity
     *
     */
    @Override
    protected void onDestroy() {
        // Unregisters from MyApplication, which registered this activity in onCreate.
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 港股市场行情
     */
    private class GangGuPriceThread implements Runnable {

        /**
         * Posts the saved Hong Kong codes with an encrypted token and, on 200, registers a parent
         * server under key "HKS" plus one child per quote. Child names and types come from the
         * "hkMapList" rows at the same position, so the quote list is read in the order of the
         * codes sent. On 400 a new copy of this task is queued.
         */
        @Override
        public void run() {
            try {
                AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                Map<String, String> param = new HashMap<String, String>();
                param.put("type", "a");
                JSONObject paramJson = new JSONObject(param);
                String code = aesCrypt.encrypt(paramJson.toString());
                code = URLEncoder.encode(code);
                // A comma-separated code list such as "00700,00005", built by GangGuThread.
                String keys = mCache.getAsString("keyCodesHKS");
                String result = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockListTimely", "token=" + code + "&codes=" + keys);
                JSONObject jsonObject = new JSONObject(result);
                int returnCode = jsonObject.getInt("returnCode");
                if (returnCode == 200) {
                    String dataList = jsonObject.getString("list");
                    JSONArray jsonArray = new JSONArray(dataList);
                    // The parent entry has no ip, port or credentials of its own; it is a
                    // container for the per-stock children.
                    ParentMarketServer server = new ParentMarketServer();
                    server.setServerType(1);
                    String agreementKey = "HKS";
                    Map<String, Object> serverMap = new HashMap<String, Object>();
                    serverMap.put("loginname", "");
                    serverMap.put("loginpwd", "");
                    serverMap.put("agreementNum", agreementKey);
                    serverMap.put("agreementName", agreementKey);
                    serverMap.put("agreementKey", agreementKey);
                    serverMap.put("ip", "");
                    serverMap.put("port", "0");
                    serverMap.put("flag", "");
                    serverMap.put("type", "1");
                    serverMap.put("serviceName", "");
                    serverMap.put("agreementDate", "");
                    serverMap.put("markserver", "");
                    serverMap.put("nikename", "");
                    serverMap.put("status", "1");
                    serverMap.put("mark", "");
                    serverMap.put("trademark", "");
                    serverMap.put("code", "");
                    serverMap.put("loginrange", "1");
                    // "HKS" + "_1" gives "HKS_1"; the parent is stored under "HKSHKS_1" and under
                    // the pair ("HKS", "HKS_1").
                    String childrenAgreementKey = serverMap.get("agreementNum").toString() + "_1";
                    server.addAttr(serverMap);
                    MarketLoginDataSource.put(agreementKey + childrenAgreementKey, server);
                    MarketLoginDataSource.put(agreementKey, childrenAgreementKey, server);
                    ArrayList<LinkedHashMap<String, String>> typeList = (ArrayList<LinkedHashMap<String, String>>) BackData
                            .get("hkMapList");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject js = jsonArray.getJSONObject(i);
                        // The decoded name is discarded; the display name comes from the stock
                        // list instead.
                        URLDecoder.decode(js.getString("name"));
                        ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                        childrenMarketServer.setPostion(i);
                        childrenMarketServer.setServerType(server.getServerType());
                        childrenMarketServer.setType(server.getType());
                        childrenMarketServer.setAgreementNum(js.getString("code"));
                        childrenMarketServer.setAgreementName(typeList.get(i).get("aName") + "");
                        childrenMarketServer.setAgreementKey(server.getAgreementKey());
                        childrenMarketServer.setParentAgreementNum(server.getAgreementNum());
                        childrenMarketServer.setParentAgreementKey(server.getAgreementKey());
                        childrenMarketServer.setServiceName("HKS");
                        childrenMarketServer.setVolume(Integer.parseInt("0"));
                        // Prefixing "0" lets an empty price parse as 0.0 and leaves real values
                        // unchanged, e.g. "12.5" becomes "012.5", which parses to 12.5.
                        childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
                        childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
                        childrenMarketServer.setaType(typeList.get(i).get("aType") + "");
                        server.setChildenServer("" + js.getString("code"), childrenMarketServer);
                        // Each child is stored under parent key, code and "_1", e.g.
                        // "HKS_00700_1".
                        MarketLoginDataSource.put(server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_1",
                                childrenMarketServer);
                    }
                }
                if (returnCode == 400) {
                    GangGuPrice();
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 港股实时行情
     */
    private class GangGuThread implements Runnable {

        /**
         * Fetches the Hong Kong stock list with a timestamped encrypted token and turns each entry
         * into a row of aType, aIndex, aCode and aName. All rows go to BackData as "hkMapList" and
         * the first 30 go to hk30Map. Those 30 codes are joined by commas, saved as "keyCodesHKS"
         * and then GangGuPrice is queued.
         */
        @Override
        public void run() {
            try {
                AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("type", "a");
                param.put("time", System.currentTimeMillis());
                JSONObject paramJson = new JSONObject(param);
                String code = aesCrypt.encrypt(paramJson.toString());
                code = URLEncoder.encode(code);
                String result = GetPostUtil.sendPost("http://203.0.113.10/html/stock/stockList_hks", "token=" + code);
                ArrayList<LinkedHashMap<String, String>> shdataList = new ArrayList<LinkedHashMap<String, String>>();
                StringBuffer keyCodeHKS = new StringBuffer();
                // Unlike the other requests, this response is a bare JSON array with no returnCode
                // wrapper.
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    LinkedHashMap<String, String> mapData = new LinkedHashMap<String, String>();
                    JSONObject js = jsonArray.getJSONObject(i);
                    mapData.put("aType", js.getString("type"));
                    mapData.put("aIndex", js.getString("index"));
                    mapData.put("aCode", js.getString("code"));
                    mapData.put("aName", js.getString("name"));
                    shdataList.add(mapData);
                    // Only the first 30 codes are requested for quotes; e.g. 45 entries give 30
                    // codes and 45 rows.
                    if (i < 30) {
                        keyCodeHKS.append(js.getString("code")).append(",");
                        hk30Map.put(js.getString("code"), mapData);
                    }
                    BackData.put("hkMapList", shdataList);
                }
                BackData.put("hk30", hk30Map);
                // Drops the trailing comma, e.g. "A,B," becomes "A,B"; an empty list skips the
                // quote request.
                if ((null != keyCodeHKS) && (keyCodeHKS.length() > 0)) {
                    String keyCode = keyCodeHKS.substring(0, keyCodeHKS.length() - 1);
                    mCache.put("keyCodesHKS", keyCode);
                    GangGuPrice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 沪深市场行情
     */
    private class AGuMarketListTread implements Runnable {

        /**
         * Same as GangGuPriceThread for Shanghai/Shenzhen: it posts the codes saved as "keyCodes",
         * builds the parent "CSM" and its children, and queues itself again on 400. Child names
         * are URL-decoded from the quote itself; only aType comes from the "aguMapList" row at the
         * same position.
         */
        @Override
        public void run() {
            try {
                AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                Map<String, String> param = new HashMap<String, String>();
                param.put("type", "a");
                JSONObject paramJson = new JSONObject(param);
                String code = aesCrypt.encrypt(paramJson.toString());
                code = URLEncoder.encode(code);
                String keys = mCache.getAsString("keyCodes");
                String result = GetPostUtil.sendPost("http://203.0.113.10/services/sharesTimely/", "token=" + code + "&codes=" + keys);
                JSONObject jsonObject = new JSONObject(result);
                int returnCode = jsonObject.getInt("returnCode");
                if (returnCode == 200) {
                    String dataList = jsonObject.getString("list");
                    JSONArray jsonArray = new JSONArray(dataList);
                    ParentMarketServer server = new ParentMarketServer();
                    server.setServerType(1);
                    String agreementKey = "CSM";
                    Map<String, Object> serverMap = new HashMap<String, Object>();
                    serverMap.put("loginname", "");
                    serverMap.put("loginpwd", "");
                    serverMap.put("agreementNum", agreementKey);
                    serverMap.put("agreementName", agreementKey);
                    serverMap.put("agreementKey", agreementKey);
                    serverMap.put("ip", "");
                    serverMap.put("port", "0");
                    serverMap.put("flag", "");
                    serverMap.put("type", "1");
                    serverMap.put("serviceName", "");
                    serverMap.put("agreementDate", "");
                    serverMap.put("markserver", "");
                    serverMap.put("nikename", "");
                    serverMap.put("status", "1");
                    serverMap.put("mark", "");
                    serverMap.put("trademark", "");
                    serverMap.put("code", "");
                    serverMap.put("loginrange", "1");
                    String childrenAgreementKey = serverMap.get("agreementNum").toString() + "_1";
                    server.addAttr(serverMap);
                    // "CSM" + "CSM_1" gives the key "CSMCSM_1"; the pair form files the parent
                    // under "CSM" and "CSM_1".
                    MarketLoginDataSource.put(agreementKey + childrenAgreementKey, server);
                    MarketLoginDataSource.put(agreementKey, childrenAgreementKey, server);
                    ArrayList<LinkedHashMap<String, String>> typeList = (ArrayList<LinkedHashMap<String, String>>) BackData
                            .get("aguMapList");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject js = jsonArray.getJSONObject(i);
                        String name = URLDecoder.decode(js.getString("name"));
                        ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
                        childrenMarketServer.setPostion(i);
                        childrenMarketServer.setServerType(server.getServerType());
                        childrenMarketServer.setType(server.getType());
                        childrenMarketServer.setAgreementNum(js.getString("code"));
                        childrenMarketServer.setAgreementName(name);
                        childrenMarketServer.setAgreementKey(server.getAgreementKey());
                        childrenMarketServer.setParentAgreementNum(server.getAgreementNum());
                        childrenMarketServer.setParentAgreementKey(server.getAgreementKey());
                        childrenMarketServer.setServiceName("CSM");
                        childrenMarketServer.setVolume(Integer.parseInt("0"));
                        // The "0" prefix turns an empty price into "0" (0.0), and a value like
                        // "9.80" into "09.80" (9.8).
                        childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
                        childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
                        childrenMarketServer.setaType(typeList.get(i).get("aType") + "");
                        server.setChildenServer("" + js.getString("code"), childrenMarketServer);
                        // Each child is stored under a key such as "CSM_600000_1".
                        MarketLoginDataSource.put(server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_1",
                                childrenMarketServer);
                    }
                }
                if (returnCode == 400) {
                    AGuMarketList();
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 沪深实时行情交易登录
     */
    private class HuShenCallBackThread implements Runnable {

        /**
         * Requests the full Shanghai/Shenzhen list; on 200 the "list" field is URL-decoded and
         * AES-decrypted into a JSON array. Rows go to BackData as "aguMapList", the first 30 go to
         * agu30Map, and their codes are saved as "keyCodes" before AGuMarketList is queued. On 400
         * the request is queued again.
         */
        @Override
        public void run() {
            try {
                AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("type", "a");
                param.put("time", System.currentTimeMillis());
                JSONObject paramJson = new JSONObject(param);
                String code = aesCrypt.encrypt(paramJson.toString());
                code = URLEncoder.encode(code);
                String result = GetPostUtil.sendPost("http://203.0.113.10/services/sharesListAll", "token=" + code);
                JSONObject jsonObject = new JSONObject(result);
                int returnCode = jsonObject.getInt("returnCode");
                if (returnCode == 200) {
                    StringBuffer keyCode = new StringBuffer();
                    String dataList = jsonObject.getString("list");
                    code = URLDecoder.decode(dataList);
                    dataList = aesCrypt.decrypt(code);
                    ArrayList<LinkedHashMap<String, String>> shdataList = new ArrayList<LinkedHashMap<String, String>>();
                    JSONArray jsonArray = new JSONArray(dataList);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        LinkedHashMap<String, String> mapData = new LinkedHashMap<String, String>();
                        JSONObject js = jsonArray.getJSONObject(i);
                        mapData.put("aIndex", js.getString("index"));
                        mapData.put("aCode", js.getString("code"));
                        mapData.put("aName", js.getString("name"));
                        mapData.put("aType", js.getString("type"));
                        shdataList.add(mapData);
                        // Only the first 30 entries feed the quote request and agu30Map, e.g.
                        // codes "600000,600001," before the last comma is trimmed.
                        if (i < 30) {
                            keyCode.append(js.getString("code")).append(",");
                            agu30Map.put(js.getString("code"), mapData);
                        }
                        BackData.put("aguMapList", shdataList);
                    }
                    BackData.put("agu30", agu30Map);
                    // keyCode is never null here; the length check skips the quote request when
                    // the list is empty.
                    if ((null != keyCode) && (keyCode.length() > 0)) {
                        String keyCodes = keyCode.substring(0, keyCode.length() - 1);
                        mCache.put("keyCodes", keyCodes);
                        AGuMarketList();
                    }
                }
                if (returnCode == 400) { //兼容服务器短暂不通
                    HuShenCallBack();
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the status from BackService.socketService.startMarket: "1" runs the HTTP login,
     * "-1" only hides the dialog, and "-2" shows a version dialog that wipes stored data and
     * exits. Any other status returns without action.
     */
    public class SocketCallBack implements CallBack {
        @Override
        public Object execute(Object o) {
            String status = (String) o;
            if ("1".equals(status)) {
                try {
                    AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");
                    Map<String, Object> param = new HashMap<String, Object>();
                    // The login payload carries the account, the MD5-lowercase password, the
                    // device id, TYPE and a timestamp, encrypted with AES and then URL-encoded as
                    // "code".
                    param.put("account", name);
                    param.put("appType", "alnevik");
                    param.put("password", pwd);
                    param.put("UUID", UUID);
                    param.put("type", TYPE);
                    param.put("time", System.currentTimeMillis());
                    JSONObject paramJson = new JSONObject(param);
                    String code = aesCrypt.encrypt(paramJson.toString());
                    code = URLEncoder.encode(code);
                    String result = GetPostUtil.sendPost(dengluUrl, "code=" + code);
                    JSONObject jsonObject = new JSONObject(result);
                    mycode = jsonObject.getInt("returnCode");
                    String myMessage = jsonObject.getString("returnMsg");
                    if (mycode == 200) {
                        // Clears data from any previous session before the market request chains
                        // start filling BackData and mCache again.
                        BackData.clear(); //登陆成功清空所有数据
                        mCache.clear();
                        HuShenCallBack();
                        GangGuLogin(); //请求数据
                        // These values are reused on the next launch: initview reads
                        // "accountMoni", and the rest keep the session's server and token.
                        sharedPreferences.edit().putString("accountMoni", name).commit(); //登陆账号
                        sharedPreferences.edit().putString("type", TYPE + "").commit(); //账号类型
                        sharedPreferences.edit().putString("password", pwd).commit(); //密码
                        sharedPreferences.edit().putString("UUID", UUID).commit();
                        sharedPreferences.edit().putString("ip", ip).commit();
                        sharedPreferences.edit().putInt("port", port).commit();
                        sharedPreferences.edit().putString("state", jsonObject.getString("state")).commit(); //账号所属状态
                        sharedPreferences.edit().putString("token", jsonObject.getString("token")).commit(); //用户token
                        sharedPreferences.edit().putString("loginRange",loginRange).commit();
                        // 用户信息
                        BackData.put("token", jsonObject.getString("token"));
                        BackData.put("nick_name", jsonObject.getString("nick_name"));
                        BackData.put("imgurl", jsonObject.getString("imgurl"));
                        BackData.put("address", jsonObject.getString("address"));
                        BackData.put("account", name);
                        BackData.put("password", pwd);
                        BackData.put("state", jsonObject.getString("state"));
                        BackData.put("UUID", UUID);
                        BackData.put("type", jsonObject.getString("type"));
                        BackData.put("httpUrl", dengluUrl);
                        BackData.put("ip", ip);
                        BackData.put("port", port);
                        BackData.put("findUrl", jsonObject.getString("findUrl"));
                        BackData.put("openAccountUrl", jsonObject.getString("openAccountUrl"));
                        // 存储账号信息
                        mCache.put("openAccountUrl", jsonObject.getString("openAccountUrl"));
                        mCache.put("aboutUrl", jsonObject.getString("aboutUrl"));
                        mCache.put("indexUrl", jsonObject.getString("indexUrl"));
                        mCache.put("contactUrl", jsonObject.getString("contactUrl"));
                        mCache.put("findUrl", jsonObject.getString("findUrl"));
                        // 用户信息
                        mCache.put("token", jsonObject.getString("token"));
                        mCache.put("nick_name", jsonObject.getString("nick_name"));
                        mCache.put("imgurl", jsonObject.getString("imgurl"));
                        mCache.put("address", jsonObject.getString("address"));
                        mCache.put("account", name);
                        mCache.put("password", pwd);
                        mCache.put("state", jsonObject.getString("state"));
                        mCache.put("UUID", UUID);
                        mCache.put("type", jsonObject.getString("type"));
                        mCache.put("bindWxType", jsonObject.getString("bindWxType"));
                        mCache.put("ip", ip);
                        mCache.put("port", port);
                        mCache.put("httpUrl", dengluUrl);
                        // "DeviceService" is set to "Y" only when it has never been set, so a
                        // value stored earlier is kept.
                        if ("".equals(sharedPreferences.getString("DeviceService", ""))) {
                            sharedPreferences.edit().putString("DeviceService", "Y").commit();
                        }
                        Thread.sleep(100);
                        Intent intent = new Intent();
                        intent.setClass(Login_MoNi.this, MainActivity.class);
                        startActivity(intent);
                        new SocketToast(context).msg("登录成功");
                        loginMoNi.hide();
                        // When "DeviceService" is "Y", a separate thread sends an empty message to
                        // startBackServiceHandler.
                        if ((sharedPreferences.getString("DeviceService", "") != null)
                                && ("Y".equals(sharedPreferences.getString("DeviceService", "")))) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    startBackServiceHandler.sendMessage(new Message());
                                }
                            }).start();
                        }
                        // Closes the login screen after MainActivity has been started.
                        finish();
                    }
                    // Any non-200 code hides the dialog and shows the server's returnMsg.
                    if (mycode != 200) {
                        loginMoNi.hide();
                        new SocketToast(context).msg(myMessage);
                    }
                } catch (HTTPPostTimeOutException hptoe) {
                    loginMoNi.hide();
                    new SocketToast(context).msg("网络连接超时");
                } catch (JSONException e) {
                    loginMoNi.hide();
                    e.printStackTrace();
                } catch (Exception e) {
                    // Exceptions not caught above (for example from the sleep or the cache writes)
                    // end with a failure toast.
                    new SocketToast(context).msg("登录连接失败！");
                    loginMoNi.hide();
                }
            } else if ("-1".equals(status)) {
                loginMoNi.hide();
            } else if ("-2".equals(status)) {
                loginMoNi.hide();
                // Posted through mHandler so the dialog is built on the UI thread; the socket
                // callback may run on another thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Login_MoNi.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setMessage("当前服务器版本已更新，请下载最新应用!");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming wipes mCache, BackData and all preferences, closes
                                // the socket service and ends the process, so the user must
                                // install a newer version.
                                mCache.clear();
                                BackData.clear();
                                sharedPreferences.edit().clear().commit();
                                if (BackService.socketService != null) {
                                    BackService.socketService.close();
                                }
                                System.exit(0);
                            }
                        });
                        // The dialog cannot be cancelled, so the only way out is the button that
                        // exits the app.
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * 交易登录
     */
    private class LoginTradeThread implements Runnable {

        /**
         * Creates the shared BackService.socketService if it does not exist yet, then opens the
         * market connection with the current account, hashed password and server data. The
         * connection result arrives in SocketCallBack.
         */
        @Override
        public void run() {
            SocketCallBack socketCallBack = new SocketCallBack();
            if (BackService.socketService == null) {
                BackService.socketService = new SocketService(context, new SocketToast());
            }
            try {
                // If the background fetch has not supplied a port or login range yet, the server
                // list is loaded here, synchronously, before connecting.
                if((port==0) || (loginRange==null)){
                    initServerInfo();
                }
                BackService.socketService.startMarket(name, pwd, ip, port,loginRange,socketCallBack);
            } catch (InterruptedException e) {
                loginMoNi.hide();
            }
        }
    }
}
