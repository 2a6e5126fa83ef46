/*
 * Runs the app's first screen. onCreate starts a pool task that loads the main and test server
 * lists into AppConfig, and reads an optional update JSON from the launching intent. With update
 * code "0" and a stored token it logs in from cache; otherwise it shows the pager with three
 * buttons. Quick-trade and cached login fill the name, pwd, ip, port and loginRange fields and
 * then call loginAction. That call runs SocketLoginThread, whose socket result reaches
 * SocketCallBack, which posts the credentials over HTTP. On success SocketCallBack fills BackData
 * and mCache, starts the A-share and HK list chains and opens MainActivity.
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
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AppConfig;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.owns.CircleImg;
import com.alnevik.phonestock.socketServices.ChildrenMarketServer;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.ParentMarketServer;
import com.alnevik.phonestock.socketServices.SocketService;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.update.UpdateAPK;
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
 * Work is shared through the static loginMain, the credential fields, BackData, mCache and
 * sharedPreferences. Pool threads write to these, and UI-bound steps are posted through mHandler.
 */
public class Login_Main extends BaseActivity {
	private JSONObject jsonObject;

	/**
	 * Set in onCreate to the newest instance; worker threads and callbacks call show and hide on
	 * it around the login request.
	 */
	public static Login_Main loginMain;
	/**
	 * Page views backing ViewPagerAdapter; initViewPage appends the single inflated page.
	 */
	private List<View> viewsList = new ArrayList<View>();
	private ViewPager vp;
	private ViewPagerAdapter viewPagerAdapter;
	private int oldPosition = 0;
	/**
	 * Four indicator views filled in initViewPage; only index 0 is given the focused background,
	 * matching current item 0.
	 */
	private ArrayList<View> dots;
	private View view1, view2, view3, view4;

	/**
	 * Stays null until initViewPage runs; ServerThread checks it before requesting the server
	 * list.
	 */
	private ConnectivityManager con;
	private TextView moni;
	private TextView denglu;
	private TextView tiyan;
	private CircleImg zhijie;
	private CircleImg weixin;
	private TextView weibo;
	private TextView xiaomi;
	private int currentIndex;
	/**
	 * Sent as "type" in the login post. The default is 4; AccountCacheLoginThread replaces it with
	 * the cached type, e.g. "3" becomes 3.
	 */
	private int TYPE = 4;
	/**
	 * returnCode of the most recent login post; 200 means success.
	 */
	private int mycode;
	private MD5 md5 = new MD5();

	/**
	 * Login target and credentials read by SocketLoginThread and SocketCallBack. loginQuickTrade
	 * or AccountCacheLoginThread must set them before loginAction runs.
	 */
	private String name;
	private String pwd;
	private String ip;
	private int port;
	private String loginRange;
	private String UUID;

	private SocketToast socketToast = null;

	/**
	 * Raw update JSON from the intent. updateCode "1" means an upgrade is required, "0" allows
	 * cached login, and onCreate sets "-1" when no update data arrives.
	 */
	private String updateResult = "";
	private String updateCode = "";
	private String updateVersionName = "";

	/**
	 * First 30 A-share entries keyed by code, in list order; published to BackData as "agu30".
	 * hk30Map does the same for HK entries under "hk30".
	 */
	private LinkedHashMap<Object, Object> agu30Map = new LinkedHashMap<Object, Object>();
	private LinkedHashMap<Object, Object> hk30Map = new LinkedHashMap<Object, Object>();

	/**
	 * The order matters: loginMain and socketToast must exist before any thread starts, because
	 * the threads use both. The server fetch is started only when either list is missing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginMain = this;
		updateCode = "-1";
		socketToast = new SocketToast(MyApplication.getAppInstance().getApplicationContext());

		MyApplication.getAppInstance().addActivity(this);

		if (AppConfig.getServers() == null || AppConfig.getTestServers() == null) {
			// ServerThread resubmits itself every 5 seconds until both lists load, so the buttons
			// and the cached login wait on it.
			ServerThread serverThread = new ServerThread(mHandler);
			ThreadPoolExecutor.execute(serverThread);
		}

		// Device ANDROID_ID, sent as "UUID" in the login post and cached with the session.
		UUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		Intent intent = getIntent();
		if (intent != null) {
			updateResult = intent.getStringExtra("updateResult");
			if (updateResult != null && !updateResult.equals("")) {
				try {
					// The intent JSON must carry "update" and "versionName". If a key is missing,
					// the exception is caught and the fields keep their earlier values, but
					// jsonObject is already set, so UpdateAPK still runs.
					jsonObject = new JSONObject(updateResult);
					updateCode = jsonObject.getString("update");
					updateVersionName = jsonObject.getString("versionName");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Example: update "1" shows the pager and starts the upgrade check. Update "0" with a
		// stored token runs the cached login, and "0" without a token shows the pager.
		if (!updateCode.equals("0")) {
			initViewPage();
			if (jsonObject != null) {
				new UpdateAPK(Login_Main.this, jsonObject).startCheckUpgadeThread();
			}
		} else {
			// validate_Login also copies the stored session into mCache, which
			// AccountCacheLoginThread reads next.
			if (!validate_Login()) {

				initViewPage();
			} else {
				// Runs on the pool because it blocks, polling once a second until the main server
				// list exists.
				AccountCacheLoginThread accountCacheLoginThread = new AccountCacheLoginThread(mHandler);
				ThreadPoolExecutor.execute(accountCacheLoginThread);
			}
		}

	}

	/**
	 * Builds the login screen. It is called from onCreate, or posted to the main thread by
	 * AccountCacheLoginThread while it waits or after it fails.
	 */
	public void initViewPage() {
		setContentView(R.layout.login_main);

		con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		moni = (TextView) findViewById(R.id.login_main_moni);
		denglu = (TextView) findViewById(R.id.login_main_denglu);
		tiyan = (TextView) findViewById(R.id.login_main_tiyan);

		moni.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each button applies the same three gates in order: an active network, then no
				// required upgrade, then the needed server list loaded. Each failed gate shows its
				// own toast.
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null) {
					// Passes unless an upgrade is required, or it passes anyway when the
					// advertised versionName equals the installed one. Example: update "1" with
					// versionName equal to the installed name still passes.
					if (!updateCode.equals("1") || updateVersionName.equals(Utils.getVersionName(context))) {
						// Mock login depends on the test server list, not the main one.
						if (AppConfig.getTestServers() == null) {
							socketToast.msg("正在获取登录服务器请稍后！");
						} else {
							Intent intent = new Intent();
							intent.setClass(Login_Main.this, Login_MoNi.class);
							startActivity(intent);
						}
					} else {
						socketToast.msg("请重新进入软件 然后选择升级");
					}
				} else {
					socketToast.msg("无法连接网络...");
				}
			}
		});

		denglu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null) {
					if (!updateCode.equals("1") || updateVersionName.equals(Utils.getVersionName(context))) {
						// Real login depends on the main server list loaded by ServerThread.
						if (AppConfig.getServers() == null) {
							socketToast.msg("正在获取登录服务器请稍后！");
						} else {
							Intent intent = new Intent();
							intent.setClass(Login_Main.this, Login_DengLu.class);
							startActivity(intent);
						}
					} else {
						socketToast.msg("请重新进入软件 然后选择升级");
					}
				} else {
					socketToast.msg("无法连接网络...");
				}

			}
		});

		tiyan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					if (!updateCode.equals("1") || updateVersionName.equals(Utils.getVersionName(context))) {
						if (AppConfig.getTestServers() == null) {
							socketToast.msg("正在获取登录服务器请稍后！");
						} else {
							// Quick trade skips a login screen and logs in straight away with the
							// first test server's account.
							loginQuickTrade();
						}
					} else {
						socketToast.msg("请重新进入软件 然后选择升级");
					}
				} else {
					socketToast.msg("无法连接网络...");
				}
			}
		});

		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.dot_1));
		dots.add(findViewById(R.id.dot_2));
		dots.add(findViewById(R.id.dot_3));
		dots.add(findViewById(R.id.dot_4));
		view1 = LayoutInflater.from(this).inflate(R.layout.login_main_zhutupian_1, null);

		viewsList.add(view1);
		vp = (ViewPager) findViewById(R.id.login_main_pager);
		viewPagerAdapter = new ViewPagerAdapter();
		vp.setAdapter(viewPagerAdapter);
		vp.setCurrentItem(0);
		dots.get(0).setBackgroundResource(R.drawable.dot_focused);
		initLoadingDialog();

	}

	/**
	 * 缓存方式登录
	 * 
	 * @return
	 */
	public boolean validate_Login() {

		// Returns true only when a non-empty token is stored. The account comes from
		// "accountShiPan" for type "1" and from "accountMoni" for type "3"; other types leave the
		// cached account as it was. MarketLoginDataSource is cleared so the next login rebuilds
		// market nodes from scratch.
		boolean flag = false;
		if (!"".equals(sharedPreferences.getString("token", ""))) {
			String type = sharedPreferences.getString("type", "");
			if ("1".equals(type)) {
				mCache.put("account", sharedPreferences.getString("accountShiPan", ""));
			} else if ("3".equals(type)) {
				mCache.put("account", sharedPreferences.getString("accountMoni", ""));
			}

			mCache.put("token", sharedPreferences.getString("token", ""));
			mCache.put("password", sharedPreferences.getString("password", ""));
			mCache.put("state", sharedPreferences.getString("state", ""));
			mCache.put("UUID", sharedPreferences.getString("UUID", ""));
			mCache.put("httpUrl", "http://www.stockapp.example/services/tradeLogin");
			mCache.put("type", type);
			mCache.put("ip", sharedPreferences.getString("ip", ""));
			// Port is stored as an int and cached as text; a missing port becomes "0", which
			// AccountCacheLoginThread parses back to 0.
			mCache.put("port", "" + sharedPreferences.getInt("port", 0));
			mCache.put("loginRange", sharedPreferences.getString("loginRange", ""));
			MarketLoginDataSource.clearAll();
			flag = true;
		}
		return flag;
	}

	/**
	 * Takes ip, port, account and login range from the first test server and hashes its password
	 * to lowercase MD5. Any exception, such as an empty test list, is swallowed, so the click then
	 * does nothing.
	 */
	private void loginQuickTrade() {

		try {
			ip = AppConfig.getTestServers().get(0).getIp();
			port = AppConfig.getTestServers().get(0).getPort();
			name = AppConfig.getTestServers().get(0).getTestAccount();
			loginRange = AppConfig.getTestServers().get(0).getLoginRange();
			pwd = md5.getMD5Lower(AppConfig.getTestServers().get(0).getTestAccountPwd());
			loginAction();
		} catch (Exception e) {

		}

	}

	/**
	 * 登录的整个流程 1、登录socket 2、取报价用的登录 3、取沪深A股的列表 4、取港股的列表
	 * 
	 */
	private void loginAction() {

		// Called from a click on the UI thread or from AccountCacheLoginThread on a pool thread;
		// the socket connect itself always runs on the pool.
		loginMain.show();
		SocketLoginThread socketLoginThread = new SocketLoginThread();
		ThreadPoolExecutor.execute(socketLoginThread);
	}

	/**
	 * 港股登录
	 */
	private void GangGuLogin() {
		// Each of these wrappers submits a fresh Runnable. The 400 retry paths call them again
		// from inside the worker threads.
		GangGuThread gangGuThread = new GangGuThread();
		ThreadPoolExecutor.execute(gangGuThread);
	}

	/**
	 * 港股的实时报价
	 */
	private void GangGuPrice() {

		GangGuPriceThread gangGuPriceThread = new GangGuPriceThread();
		ThreadPoolExecutor.execute(gangGuPriceThread);

	}

	/**
	 * 沪深A股
	 */
	public void HuShenCallBack() {

		HuShenCallBackThread huShenCallBackThread = new HuShenCallBackThread();
		ThreadPoolExecutor.execute(huShenCallBackThread);
	}

	/**
	 * A股的实时报价
	 */
	private void AGuMarketList() {
		AGuMarketListThread aGuMarketListThread = new AGuMarketListThread();
		ThreadPoolExecutor.execute(aGuMarketListThread);
	}

	// -------------------ViewPager适配器---------------------

	private class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Pages come straight from viewsList; the page view itself is the key object returned by
		 * instantiateItem.
		 */
		public ViewPagerAdapter() {
		}

		@Override
		public int getCount() {
			return viewsList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view as its key, so identity comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position from viewsList rather than using the passed object; both refer
			// to the same view.
			container.removeView(viewsList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsList.get(position));
			return viewsList.get(position);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * True during the 2-second window after a first back press.
	 */
	boolean isExit;
	/**
	 * Created with the activity on the main thread. Any message resets isExit; the server and
	 * cache-login threads also use it to post Runnables to the main thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	/**
	 * Example: two presses within 2000 ms call MyApplication.exit and go to the home screen. With
	 * updateCode "1", a single press ends the process.
	 */
	@Override
	public void onBackPressed() {

		if (!updateCode.equals("1")) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "在点击一次退出", Toast.LENGTH_SHORT).show();
				// 利用handler延迟发送更改状态信息
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				MyApplication.getAppInstance().exit();
				startActivity(intent);
			}

		} else {
			System.exit(0);

		}
	}

	/**
	 * A股实时报价的线程 拿到数据后实时报价用
	 */
	private class AGuMarketListThread implements Runnable {

		/**
		 * Fetches live A-share quotes for the codes HuShenCallBackThread left in mCache under
		 * "keyCodes", so it must run after that thread. The token is the AES-encrypted
		 * {"type":"a"}, URL-encoded. The "list" in the reply is read as plain JSON.
		 */
		@Override
		public void run() {
			try {
				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

				Map<String, String> keyparam = new HashMap<String, String>();
				keyparam.put("type", "a");
				JSONObject keyparamJson = new JSONObject(keyparam);
				String keyCode = aesCrypt.encrypt(keyparamJson.toString());

				keyCode = URLEncoder.encode(keyCode);
				String keyCodes = mCache.getAsString("keyCodes");
				String httpAString = GetPostUtil.sendPost("http://203.0.113.10/services/sharesTimely/", "token=" + keyCode + "&codes=" + keyCodes);

				JSONObject jsonObject = new JSONObject(httpAString);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {

					String dataList = jsonObject.getString("list");
					JSONArray jsonArray = new JSONArray(dataList);
					// --------------------------------------添加父节点-----------------------------------

					ParentMarketServer server = new ParentMarketServer();
					// One parent node, keyed "CSM", is built with mostly empty attributes. All
					// A-share children hang under it.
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

					// The key becomes "CSM_1", so the parent is stored under "CSMCSM_1" and under
					// the pair ("CSM", "CSM_1").
					String key = serverMap.get("agreementNum").toString() + "_1";
					server.addAttr(serverMap);
					MarketLoginDataSource.put(agreementKey + key, server);// 通过凭号获取我的服务信息
					MarketLoginDataSource.put(agreementKey, key, server);// 通过凭号获取我的服务信息

					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, String>> aguMapList = (ArrayList<LinkedHashMap<String, String>>) BackData.get("aguMapList");

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject js = jsonArray.getJSONObject(i);
						String name = URLDecoder.decode(js.getString("name"));
						// -------A股子节点--------------------------------------------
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
						// The "0" prefix makes an empty price parse as 0.0, and "12.5" becomes
						// "012.5", which is 12.5.
						childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
						childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
						// aType comes from the full list at the same index. A reply longer than
						// that list throws, and the exception ends the loop.
						childrenMarketServer.setaType(aguMapList.get(i).get("aType") + "");
						server.setChildenServer(js.getString("code") + "", childrenMarketServer);
						// Child key example: code 600000 gives "CSM_600000_1".
						MarketLoginDataSource.put(server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_1", childrenMarketServer);
					}
				}
				// A 400 reply submits a new quote task, and this thread then sleeps 500 ms. This
				// repeats for as long as the server answers 400.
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
	 * Loads the full A-share list. Unlike the quote reply, the "list" here is URL-decoded and then
	 * AES-decrypted. Each entry keeps index, code, name and type under keys prefixed with "a".
	 */
	private class HuShenCallBackThread implements Runnable {

		@Override
		public void run() {
			try {
				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

				Map<String, Object> param = new HashMap<String, Object>();
				param.put("type", "a");
				// The current time is part of the encrypted token, so each request's token
				// differs.
				param.put("time", System.currentTimeMillis());
				JSONObject json = new JSONObject(param);
				String code = aesCrypt.encrypt(json.toString());
				code = URLEncoder.encode(code);
				String httpString = GetPostUtil.sendPost("http://203.0.113.10/services/sharesListAll", "token=" + code);
				JSONObject jsonObject = new JSONObject(httpString);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {
					StringBuffer keyCode = new StringBuffer();
					String dataList = jsonObject.getString("list");
					code = URLDecoder.decode(dataList);
					dataList = aesCrypt.decrypt(code);

					ArrayList<LinkedHashMap<String, String>> aguMapList = new ArrayList<LinkedHashMap<String, String>>();
					LinkedHashMap<String, String> mapData;

					JSONArray jsonArray = new JSONArray(dataList);
					for (int i = 0; i < jsonArray.length(); i++) {
						mapData = new LinkedHashMap<String, String>();
						JSONObject js = jsonArray.getJSONObject(i);
						mapData.put("aIndex", js.getString("index"));
						mapData.put("aCode", js.getString("code"));
						mapData.put("aName", js.getString("name"));
						mapData.put("aType", js.getString("type"));
						aguMapList.add(mapData);
						// Only the first 30 entries build the quote code string and agu30Map.
						// Example: codes A, B, C give "A,B,C," before trimming.
						if (i < 30) {
							keyCode.append(js.getString("code")).append(",");
							agu30Map.put(js.getString("code"), mapData);
						}
						// The same list object is stored on every pass, so BackData ends up
						// holding the complete list.
						BackData.put("aguMapList", aguMapList);
					}

					BackData.put("agu30", agu30Map);

					// keyCode is never null; it is empty only when the array is empty, and then no
					// quote request is made.
					if (keyCode != null && keyCode.length() > 0) {
						// Drops the trailing comma, e.g. "A,B,C," becomes "A,B,C". The quote
						// thread is chained only after the codes are cached.
						String keyCodes = keyCode.substring(0, keyCode.length() - 1);
						mCache.put("keyCodes", keyCodes);
						AGuMarketList();
					}

				}
				if (returnCode == 400) {
					HuShenCallBack();
					Thread.sleep(500);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 港股的实时报价
	 */
	private class GangGuPriceThread implements Runnable {

		/**
		 * Same flow as the A-share quote thread, but it reads "keyCodesHKS", uses parent key "HKS"
		 * and takes each child's name from hkMapList by position.
		 */
		@Override
		public void run() {

			try {

				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

				Map<String, String> keyparam = new HashMap<String, String>();
				keyparam.put("type", "a");
				JSONObject keyparamJson = new JSONObject(keyparam);
				String keyCode = aesCrypt.encrypt(keyparamJson.toString());
				keyCode = URLEncoder.encode(keyCode);

				String keyCodes = mCache.getAsString("keyCodesHKS");
				String httpAStringHKS = GetPostUtil.sendPost("http://203.0.113.10/services/stock/hks/stockListTimely", "token=" + keyCode + "&codes=" + keyCodes);

				JSONObject jsonObject = new JSONObject(httpAStringHKS);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {
					String dataList = jsonObject.getString("list");

					JSONArray jsonArray = new JSONArray(dataList);
					// --------------------------------------添加父节点-----------------------------------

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

					String key = serverMap.get("agreementNum").toString() + "_1";
					server.addAttr(serverMap);
					MarketLoginDataSource.put(agreementKey + key, server);// 通过凭号获取我的服务信息
					MarketLoginDataSource.put(agreementKey, key, server);// 通过凭号获取我的服务信息

					@SuppressWarnings("unchecked")
					ArrayList<LinkedHashMap<String, String>> hkMapList = (ArrayList<LinkedHashMap<String, String>>) BackData.get("hkMapList");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject js = jsonArray.getJSONObject(i);
						URLDecoder.decode(js.getString("name"));
						// -------港股子节点--------------------------------------------
						ChildrenMarketServer childrenMarketServer = new ChildrenMarketServer();
						childrenMarketServer.setPostion(i);
						childrenMarketServer.setServerType(server.getServerType());
						childrenMarketServer.setType(server.getType());
						childrenMarketServer.setAgreementNum(js.getString("code"));
						childrenMarketServer.setAgreementName(hkMapList.get(i).get("aName"));
						childrenMarketServer.setAgreementKey(server.getAgreementKey());
						childrenMarketServer.setParentAgreementNum(server.getAgreementNum());
						childrenMarketServer.setParentAgreementKey(server.getAgreementKey());
						childrenMarketServer.setServiceName("HKS");
						childrenMarketServer.setVolume(Integer.parseInt("0"));
						childrenMarketServer.setYesterdayClosePrice(Float.parseFloat("0" + js.getString("pre_close")));
						childrenMarketServer.setLastPrice(Float.parseFloat("0" + js.getString("price")));
						childrenMarketServer.setaType(hkMapList.get(i).get("aType") + "");
						server.setChildenServer(js.getString("code") + "", childrenMarketServer);
						MarketLoginDataSource.put(server.getAgreementKey() + "_" + childrenMarketServer.getAgreementNum() + "_1", childrenMarketServer);
					}
				}
				// A 400 reply submits another HK quote task, then this thread sleeps 500 ms.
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
	 * 港股的登录
	 */
	private class GangGuThread implements Runnable {

		/**
		 * Loads the HK stock list. The reply is parsed directly as a JSON array, with no
		 * returnCode check and no decryption. The first 30 codes are cached under "keyCodesHKS",
		 * then the HK quote task is chained.
		 */
		@Override
		public void run() {
			try {

				AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

				Map<String, Object> param = new HashMap<String, Object>();
				param.put("type", "a");
				param.put("time", System.currentTimeMillis());
				JSONObject json = new JSONObject(param);
				String code = aesCrypt.encrypt(json.toString());
				code = URLEncoder.encode(code);
				String hksHttpString = GetPostUtil.sendPost("http://203.0.113.10/html/stock/stockList_hks", "token=" + code);

				ArrayList<LinkedHashMap<String, String>> hkMapList = new ArrayList<LinkedHashMap<String, String>>();
				LinkedHashMap<String, String> mapData;

				StringBuffer keyCodeHKS = new StringBuffer();
				JSONArray jsonArray = new JSONArray(hksHttpString);
				for (int i = 0; i < jsonArray.length(); i++) {
					mapData = new LinkedHashMap<String, String>();
					JSONObject js = jsonArray.getJSONObject(i);
					mapData.put("aType", js.getString("type"));
					mapData.put("aIndex", js.getString("index"));
					mapData.put("aCode", js.getString("code"));
					mapData.put("aName", js.getString("name"));

					hkMapList.add(mapData);
					if (i < 30) {
						keyCodeHKS.append(js.getString("code")).append(",");
						hk30Map.put(js.getString("code"), mapData);

					}
					// The same list reference is stored on each pass, so BackData ends with the
					// full HK list.
					BackData.put("hkMapList", hkMapList);

				}
				BackData.put("hk30", hk30Map);

				// The buffer is empty only for an empty array, and then no quote task starts.
				if (keyCodeHKS != null && keyCodeHKS.length() > 0) {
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
	 * Receives the socket login outcome as a string: "1" continues with the HTTP login, "-1" only
	 * hides the loading state, and "-2" forces a blocking exit dialog. Every path returns null.
	 */
	public class SocketCallBack implements CallBack {
		@Override
		public Object execute(Object object) {
			// The socket service is expected to pass a String; any other type throws
			// ClassCastException here.
			String result = (String) object;
			if ("1".equals(result)) {
				try {
					AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

					Map<String, Object> param = new HashMap<String, Object>();
					param.put("appType", "alnevik");
					param.put("account", name);
					param.put("password", pwd);
					param.put("UUID", UUID);
					param.put("type", TYPE);
					param.put("time", System.currentTimeMillis());
					JSONObject json = new JSONObject(param);
					String code = aesCrypt.encrypt(json.toString());
					code = URLEncoder.encode(code);
					// The encrypted JSON carries account, MD5 password, device id, TYPE and a
					// timestamp, and is sent as the "code" form field.
					String httpString = GetPostUtil.sendPost(dengluUrl, "code=" + code);
					JSONObject jsonObject = new JSONObject(httpString);
					mycode = jsonObject.getInt("returnCode");
					String myMessage = jsonObject.getString("returnMsg");
					if (mycode == 200) {
						// The list chains start on the pool before the session is cached, so they
						// run alongside the writes below.
						HuShenCallBack();
						GangGuLogin();
						BackData.put("token", jsonObject.getString("token"));
						BackData.put("nick_name", jsonObject.getString("nick_name"));
						BackData.put("imgurl", jsonObject.getString("imgurl"));
						BackData.put("address", jsonObject.getString("address"));
						BackData.put("account", name);
						BackData.put("password", pwd);
						BackData.put("state", jsonObject.getString("state"));
						BackData.put("UUID", UUID);
						BackData.put("type", jsonObject.getString("type"));
						// ip and port come from the connected socket service, not from the fields
						// used to connect.
						BackData.put("ip", BackService.socketService.getMarketIp());
						BackData.put("port", BackService.socketService.getMarketPort());
						BackData.put("findUrl", jsonObject.getString("findUrl"));
						BackData.put("openAccountUrl", jsonObject.getString("openAccountUrl"));
						mCache.put("openAccountUrl", jsonObject.getString("openAccountUrl"));
						mCache.put("aboutUrl", jsonObject.getString("aboutUrl"));
						mCache.put("indexUrl", jsonObject.getString("indexUrl"));
						mCache.put("contactUrl", jsonObject.getString("contactUrl"));
						mCache.put("findUrl", jsonObject.getString("findUrl"));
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
						mCache.put("ip", BackService.socketService.getMarketIp());
						mCache.put("port", BackService.socketService.getMarketPort() + "");

						if ("".equals(sharedPreferences.getString(" DeviceService ", ""))) {
							sharedPreferences.edit().putString("DeviceService", "Y").commit();
						}

						// A short pause before leaving for MainActivity, while the list threads
						// work in the background.
						Thread.sleep(100);

						Intent intent = new Intent();
						intent.setClass(Login_Main.this, MainActivity.class);
						startActivity(intent);
						Login_Main.loginMain.hide();
						if (sharedPreferences.getString("DeviceService", "") != null) {
							// When the flag reads "Y", the background service is started through
							// startBackServiceHandler from a separate thread.
							if ("Y".equals(sharedPreferences.getString("DeviceService", ""))) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										// 启动后台服务
										startBackServiceHandler.sendMessage(new Message());
									}
								}).start();
							}
						}

						// Finishing removes the login screen, so back from MainActivity does not
						// return here.
						finish();

					}

					// On any non-200 code the server message is shown and the socket opened for
					// this attempt is closed.
					if (mycode != 200) {
						socketToast.msg(myMessage);
						Login_Main.loginMain.hide();
						BackService.socketService.close();

					}

				} catch (HTTPPostTimeOutException e) {
					Login_Main.loginMain.hide();
					socketToast.msg("网络连接超时..请重新连接");
				} catch (JSONException e) {
					socketToast.msg("登录连接失败！");
					Login_Main.loginMain.hide();
				} catch (Exception e) {
					socketToast.msg("登录连接失败！");
					Login_Main.loginMain.hide();
				}
			}

			else if ("-1".equals(result)) {
				Login_Main.loginMain.hide();

			}

			else if ("-2".equals(result)) {
				Login_Main.loginMain.hide();

				// Dialogs need the main thread, so the build is posted through mHandler.
				// Confirming wipes mCache, BackData and preferences, closes the socket if present
				// and ends the process.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Login_Main.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						builder.setMessage("当前服务器版本已更新，请下载最新应用!");

						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								mCache.clear();
								BackData.clear();
								sharedPreferences.edit().clear().commit();

								if (BackService.socketService != null) {
									BackService.socketService.close();
								}

								System.exit(0);
							}
						});
						builder.setCancelable(false);
						builder.show();
					}
				});

			}
			return null;
		}
	}

	// ==============================线程================================//

	/*
	 * 登录服务器
	 */
	private class SocketLoginThread implements Runnable {
		/**
		 * Reuses the static socket service held by BackService, creating it only when absent, then
		 * connects with the current fields. The result arrives later through SocketCallBack. A
		 * thrown error hides the loading state and shows a failure toast.
		 */
		@Override
		public void run() {

			CallBack socketCallBack = new SocketCallBack();
			if (BackService.socketService == null) {
				BackService.socketService = new SocketService(context, new SocketToast());
			}

			try {

				BackService.socketService.startMarket(name, pwd, ip, port, loginRange, socketCallBack);

			} catch (Exception e) {

				e.printStackTrace();
				Login_Main.loginMain.hide();
				socketToast.msg("登录服务器连接失败！");

			}

		}
	}

	/**
	 * Loads the server list. It requests only when con is set and a network is active. The request
	 * sends app code, installed version and type, and the reply's "code" field is URL-decoded and
	 * decrypted into a JSON array of servers.
	 */
	public class ServerThread implements Runnable {
		private Handler handler;

		public ServerThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			boolean serversLoaded = false;
			boolean testServersLoaded = false;

			if (null != con) {
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					try {
						String version = Utils.getVersionName(MyApplication.getAppInstance().getBaseContext());
						JSONObject json = new JSONObject();
						json.put("code", "alnevik");
						json.put("version", version);
						json.put("type", "a");
						AESCrypt aesCrypt = new AESCrypt("AES_KEY_PLACEHOLDER");

						String code = aesCrypt.encrypt(json.toString());
						code = URLEncoder.encode(code);
						String result = GetPostUtil.sendPost("http://www.stockapp.example/services/serverList", "code=" + code + "&new_version=1");

						JSONObject jsonObject = new JSONObject(result);
						// Throws when the reply has no "code" field, which sends the request into
						// the catch path and its failure toast.
						jsonObject.getString("code");
						int returnCode = jsonObject.getInt("returnCode");

						if (returnCode == 200) {
							code = URLDecoder.decode(jsonObject.getString("code"));
							String serverList = aesCrypt.decrypt(code);
							JSONArray jsonArray = new JSONArray(serverList);
							if (null != jsonArray) {
								List<Server> servers = new ArrayList<Server>();
								List<Server> testServers = new ArrayList<Server>();

								int siz = jsonArray.length();
								for (int i = 0; i < siz; i++) {
									JSONObject jo = (JSONObject) jsonArray.get(i);
									Server server = new Server();
									server.setIndex(jo.getInt("index"));
									server.setIp(jo.getString("ip"));
									server.setPort(jo.getInt("port"));
									server.setName(jo.getString("name"));
									// Concatenation keeps test credentials as text even when the
									// JSON holds numbers.
									server.setTestAccount("" + jo.get("test"));
									server.setTestAccountPwd("" + jo.get("testpwd"));
									int type = jo.getInt("type");
									// Type 0 goes to the test list and type 1 to the main list,
									// each with its own fixed login range. Any other type is
									// dropped.
									if (type == 0) {
										server.setLoginRange("AEMREIURYE6E");
										testServers.add(server);

									} else if (type == 1) {
										server.setLoginRange("IEMERN8ENR6EM");
										servers.add(server);
									}
								}

								// Each list is published only when non-empty. Example: a reply
								// with only type 1 entries sets the main servers, leaves
								// testServersLoaded false and triggers a retry.
								if (servers.size() > 0) {
									AppConfig.setServers(servers);
									serversLoaded = true;

								}

								if (testServers.size() > 0) {
									AppConfig.setTestServers(testServers);
									testServersLoaded = true;
								}
							}

						} else {
							socketToast.msg("登录服务器加载失败！");
						}
					} catch (Exception e) {
						socketToast.msg("登录服务器加载失败！");
					}
				}

			} else {
				// Without con, this schedules it to be set on the handler's thread after 2 seconds
				// and falls through to the retry below.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					}
				}, 2000);
			}

			// Success needs both lists in this run. Otherwise this pool thread sleeps 5 seconds
			// and submits a new ServerThread, even if AppConfig already holds lists from an
			// earlier run.
			if (serversLoaded && testServersLoaded) {
				socketToast.msg("登录服务器加载成功！");

			} else {
				try {

					Thread.sleep(5 * 1000);
					ThreadPoolExecutor.execute(new ServerThread(handler));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Performs the cached login once the main server list exists. It reads the session that
	 * validate_Login put into mCache.
	 */
	public class AccountCacheLoginThread implements Runnable {
		private Handler handler;

		public AccountCacheLoginThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {

			int i = 0;
			while (AppConfig.getServers() == null) {
				try {
					// On the second wait, after about one second, it posts the login screen once
					// so the user is not left on a blank activity.
					if (i == 1) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								setContentView(R.layout.login_main);
								initViewPage();

							}
						}, 100);

					}
					socketToast.msg("正在获取登录服务器请稍后！");
					Thread.sleep(1 * 1000);

					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			try {
				pwd = mCache.getAsString("password");
				name = mCache.getAsString("account");
				ip = mCache.getAsString("ip");
				loginRange = mCache.getAsString("loginRange");
				// parseInt throws on a missing or empty value, e.g. an empty cached type, which
				// leads to the reset path below.
				port = Integer.parseInt(mCache.getAsString("port"));
				TYPE = Integer.parseInt(mCache.getAsString("type"));
				loginAction();
			} catch (Exception e) {
				// 缓存登录失败，清除缓存后重新显示登录界面
				mCache.clear();
				// Saves the account, clears all preferences, then writes the account back, so only
				// the account survives a failed cached login.
				String account = sharedPreferences.getString("account", "");
				sharedPreferences.edit().clear().commit();
				sharedPreferences.edit().putString("account", account).commit();
				socketToast.msg("登录失败请重新登录！");

				// Posted through the main-thread handler because initViewPage touches views.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						initViewPage();

					}
				}, 100);

			}
		}
	}

}
