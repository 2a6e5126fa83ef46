/*
 * Logs a user in from an account and password form, then loads A-share and Hong Kong stock lists
 * into shared stores. A click on the login button hashes the password and runs LoginTradeThread on
 * the thread pool. That thread connects the shared socket service with the server ip, port and
 * login range. On a "1" flag, SocketCallBack posts an encrypted HTTP login, saves the returned
 * session values to sharedPreferences, BackData and mCache, and opens MainActivity. Each stock
 * chain runs in order: a list task stores the full list and its first 30 codes, then starts a
 * price task that reads that output and fills MarketLoginDataSource.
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
import com.alnevik.phonestock.mydialog.MyDialog;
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
 * Serves as the click listener for every tappable view wired up in initWidget; onClick dispatches
 * on the view id.
 */
public class Login_DengLu extends BaseActivity implements View.OnClickListener  {
	private ImageView fanhui, chahao, yincang;
	private EditText login_username, login_password;
	private TextView companyinfo_name_tv, kunnan, zhuce;
	private Button user_login_button, bt;
	private String UUID;
	private Context context;
	private MyDialog dialog;
	private ConnectivityManager con;
	/**
	 * True while the password field masks its text; each tap on yincang flips it together with the
	 * transformation method.
	 */
	private boolean viewState = true;
	/**
	 * Passed to startActivityForResult for Login_CeSu, so onActivityResult only takes an IP from
	 * that screen.
	 */
	private static final int REQUEST_CODE = 1; // 设置IP的请求码
	/**
	 * ip, port and loginRange are written by initServerInfo on a worker thread and read by
	 * LoginTradeThread; port stays 0 and loginRange null until a server entry supplies them.
	 */
	private String ip;
	private int port;

	private String loginRange;

	/**
	 * name and pwd are refreshed from the inputs on every click; pwd holds the lowercase MD5 of
	 * the typed text, and the login worker threads read both fields later.
	 */
	private String name;
	private String pwd;
	/**
	 * Sent as "type" in the login request and saved as a string under "type" in sharedPreferences
	 * after success.
	 */
	private int TYPE = 1;
	/**
	 * Holds the returnCode of the latest login response; only 200 counts as success.
	 */
	private int mycode;
	InputMethodManager imm;
	/**
	 * Points at this activity and is set in onCreate; worker threads use it to show() and hide()
	 * the loading state around login.
	 */
	Login_DengLu login_dengLu;

	/**
	 * 保存A股30个页面传递参数
	 */
	private LinkedHashMap<Object, Object> agu30Map = new LinkedHashMap<Object, Object>();
	/**
	 *
	 * 保存港股30个页面传递参数
	 */
	private LinkedHashMap<Object, Object> hk30Map = new LinkedHashMap<Object, Object>();

	// 创建一个加密对象
	MD5 md5 = new MD5();

	/**
	 * Registers the activity, reads the device id, wires the views, starts fetching server info in
	 * the background and pre-fills the account on later launches.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the application's activity list; onDestroy removes it again.
		MyApplication.getAppInstance().addActivity(this);
		con = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 严苛模式
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
		setContentView(R.layout.login_denglu);
		// ANDROID_ID becomes the UUID sent in the login request and stored after success.
		UUID = Settings.Secure.getString(
				this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// "FIRST01" defaults to true, so the first launch only writes false and leaves the form
		// empty; later launches call initview to restore the last account.
		Boolean user_first = sharedPreferences.getBoolean("FIRST01", true);
		context = this;
		// Must run before initview, which writes into login_username.
		initWidget();
		// 服务器列表要走网络，放到线程池里取
		ThreadPoolExecutor.execute(new Runnable() {
			// The server list may need an HTTP round trip, so it is fetched off the main thread;
			// LoginTradeThread fetches it again if the port is still 0 or loginRange is still null
			// when the user logs in.
			public void run() {
				initServerInfo();
			}
		});
		initLoadingDialog();
		// Set before any click can reach loginTrade, which calls show() on it.
		login_dengLu = this;

		// 判断用户是否第一次登陆
		if (user_first) {
			// 保存在手机里Sp
			sharedPreferences.edit().putBoolean("FIRST01", false).commit();
		} else {
			// 获得上次登录的信息
			initview();
		}

	}

	/**
	 *
	 * 初始化布局
	 */
	private void initWidget() {
		// Looks up the form views and makes this activity their click listener; the title-bar back
		// view is handled in onClick like onBackPressed.
		zhuce = (TextView) this.findViewById(R.id.login_denglu_zhuce); // 注册
		// 标题
		companyinfo_name_tv = (TextView) this
				.findViewById(R.id.companyinfo_name_tv);
		// 叉号
		chahao = (ImageView) this.findViewById(R.id.login_denglu_chahao);
		// 隐藏
		yincang = (ImageView) this.findViewById(R.id.login_denglu_yincang);
		// 输入框
		login_username = (EditText) this
				.findViewById(R.id.login_denglu_shouji);
		// 输入框
		login_password = (EditText) this.findViewById(R.id.login_denglu_mima);
		// 登陆
		user_login_button = (Button) this.findViewById(R.id.login_denglu_bt);
		// 按钮
		kunnan = (TextView) this.findViewById(R.id.login_denglu_kunnan);
		// 让光标始终在最后
		login_username.setSelection(login_username.getText().length());
		// Fixed title text for this screen.
		companyinfo_name_tv.setText("登录");
		// The back view in the title bar is looked up only to attach the listener, so no field
		// holds it.
		this.findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		chahao.setOnClickListener(this);
		kunnan.setOnClickListener(this);
		user_login_button.setOnClickListener(this);
		yincang.setOnClickListener(this);
		chahao.setOnClickListener(this);
		zhuce.setOnClickListener(this);

	}

	// 获得上次登录的信息
	public void initview() {
		// "accountShiPan" is written only after a successful login; the empty default leaves the
		// field blank.
		String resName = sharedPreferences.getString("accountShiPan", "");
		login_username.setText(resName);
		// 让光标始终在最后
		login_username.setSelection(login_username.getText().length());
	}

	/**
	 * Sets ip, port and loginRange from the first cached server when AppConfig already holds a
	 * list; otherwise it asks the remote server list and fills AppConfig from the reply.
	 */
	private void initServerInfo() {
		// A non-empty cached list is used as is, with no network call.
		if (null != AppConfig.getServers() && !AppConfig.getServers().isEmpty()) {
			// 获取服务器的IP和端口信息
			this.ip = AppConfig.getServers().get(0).getIp();
			this.port = AppConfig.getServers().get(0).getPort();
			this.loginRange = AppConfig.getServers().get(0).getLoginRange();
		} else {
			try {
				//获取软件版本
				String version = Utils.getVersionName(MyApplication.getAppInstance().getBaseContext());
				// 请求数据
				JSONObject json = new JSONObject();
				// The request carries the app code, the installed version name and the type "a";
				// the JSON text is AES-encrypted and then URL-encoded so the cipher text can be
				// sent as a form value.
				json.put("code", "YOUR_APP_CODE");
				json.put("version", version);
				json.put("type", "a");
				AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
				String code = aesCrypt.encrypt(json.toString());
				code = URLEncoder.encode(code);
				String result = GetPostUtil.sendPost("http://www.stockserver.example/services/serverList", "code=" + code + "&new_version=1");
				//解析数据
				JSONObject jsonObject = new JSONObject(result);
				String errorCode = jsonObject.getString("code");
				int returnCode = jsonObject.getInt("returnCode");
				// Only returnCode 200 is parsed; its "code" field is URL-decoded and decrypted to
				// get a JSON array of servers.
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
							server.setTestAccount("" + jo.get("test"));
							server.setTestAccountPwd("" + jo.get("testpwd"));
							// Type 0 entries go to the test list and type 1 entries to the main
							// list, each with its own login range; entries of any other type are
							// dropped.
							int type = jo.getInt("type");
							// 测试服务器
							if (type == 0) {
								server.setLoginRange("AEMREIURYE6E");
								testServers.add(server);
							} else if (type == 1) {
								server.setLoginRange("IEMERN8ENR6EM");
								servers.add(server);
							}
						}
						// The main list and ip/port change only when at least one type-1 server
						// arrived; an empty result leaves both as they were.
						if (servers.size() > 0) {
							AppConfig.setServers(servers);
							this.ip = servers.get(0).getIp();
							this.port = servers.get(0).getPort();
						}
						// Test servers are stored apart from the main list and are not used for ip
						// or port here.
						if (testServers.size() > 0) {
							// 设置测试服务器列表
							AppConfig.setTestServers(testServers);
						}
					}
				} else {
					// Any other returnCode keeps the old values and only shows a toast.
					new SocketToast(MyApplication.getAppInstance().getApplicationContext()).msg("登录服务器加载失败！");
				}
			} catch (Exception e) {
				// Any failure in the request, decryption or JSON parsing ends here; the worker
				// thread then sleeps one second before returning.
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
	 * Reads name and pwd again on every click, so a later login thread sees the values from the
	 * last click.
	 */
	public void onClick(View v) {

		name = login_username.getText().toString();
		pwd = login_password.getText().toString();
		// From here on pwd is the hash, not the typed password; checkEdit therefore reads the raw
		// field for its empty check.
		pwd = md5.getMD5Lower(pwd);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
			// Back goes to Login_Main and closes this screen, the same as onBackPressed.
			case R.id.companyinfo_title_back:
				Intent intent1 = new Intent();
				intent1.setClass(this, Login_Main.class);
				startActivity(intent1);
				this.finish();
				break;
			// Clears only the account; the password field is left as it is.
			case R.id.login_denglu_chahao:
				login_username.setText("");
				break;
			case R.id.login_denglu_yincang:
				// Plain-text and masked views alternate on each tap; the selection is reset so the
				// cursor stays after the last character.
				if (viewState) {
					login_password
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					login_password.setSelection(login_password.getText()
							.length());
					viewState = false;
				} else {
					login_password
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					login_password.setSelection(login_password.getText()
							.length());
					viewState = true;
				}
				break;
			case R.id.login_denglu_bt:
				// getCurrentFocus() can be null, and the exception is caught so the login still
				// goes ahead.
				try {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null NetworkInfo means no active network, which blocks the login with a toast.
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// The empty-field checks come first, so a missing account or password is reported
				// even when offline.
				if (checkEdit()) {
					if (networkInfo != null) {
						// 登录会话服务器
						loginTrade();
					} else {
						new SocketToast(context).msg("无法连接网络...");
					}

				}

				break;
			// Opens the help dialog with the speed-test, simulation and cancel choices.
			case R.id.login_denglu_kunnan:
				// 弹出对话框
				mydiaolog();
				break;

		}

	}

	/**
	 * 检查数据编辑
	 */
	private boolean checkEdit() {
		// Checks the account first, then the raw password field, and shows one toast for the first
		// empty input; it returns true only when both are non-empty.
		if (name.equals("")) {
			Toast.makeText(this, "账号不能为空!", Toast.LENGTH_SHORT).show();

		} else if (login_password.getText().toString().equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else
			return true;
		return false;
	}

	/**
	 * Builds the help dialog; the speed-test choice waits for an IP result, and the simulation
	 * choice also closes this screen.
	 */
	private void mydiaolog() {
		dialog = new MyDialog(this, R.style.mydialog,
				new MyDialog.LeaveMyDialogListener() {

					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.login_denglukunnan_bt_cesu:
								Intent intent = new Intent();
								intent.setClass(Login_DengLu.this, Login_CeSu.class);
								// Started for a result with REQUEST_CODE so an IP picked there can
								// replace ip in onActivityResult.
								Login_DengLu.this.startActivityForResult(intent, REQUEST_CODE);
								dialog.dismiss();
								break;
							case R.id.login_denglukunnan_bt_monipan:
								Intent intent1 = new Intent();
								intent1.setClass(Login_DengLu.this, Login_MoNi.class);
								Login_DengLu.this.startActivity(intent1);
								dialog.dismiss();
								// After opening Login_MoNi this screen finishes, so back does not
								// return to it.
								finish();
								break;
							case R.id.login_denglukunnan_bt_quxiao:
								dialog.dismiss();
								break;
							default:
								break;
						}

					}
				});
		dialog.show();
		// A tap outside the dialog dismisses it, just like the cancel button.
		dialog.setCanceledOnTouchOutside(true); // 外部点击取消
	}

	/**
	 * 登录会话服务器
	 */
	private void loginTrade() {
		login_dengLu.show();
		LoginTradeThread login = new LoginTradeThread();
		ThreadPoolExecutor.execute(login);
	}

	/**
	 * 登录后运行服务，获取实时数据
	 */

	private void HuShenCallBack() {
		// Starts the A-share list task; that task starts the A-share price task itself once it has
		// stored the codes.
		HuShenCallBackThread hushen = new HuShenCallBackThread();
		ThreadPoolExecutor.execute(hushen);
	}

	/**
	 * A股实时价格信息 /services/sharesTimely/
	 */
	private void AGuMarketList() {
		AGuMarketListThread aGU = new AGuMarketListThread();
		ThreadPoolExecutor.execute(aGU);
	}

	/**
	 * 登陆后调用港股
	 */

	private void GangGuLogin() {
		// Starts the Hong Kong list task, which in turn starts GangGuPrice after storing its first
		// 30 codes.
		GangGuThread gangthread = new GangGuThread();
		ThreadPoolExecutor.execute(gangthread);
	}

	/**
	 * 港股实时价格信息 /services/stock/hks/stockListTimely
	 */
	private void GangGuPrice() {
		GangGuPriceThread gangprice = new GangGuPriceThread();
		ThreadPoolExecutor.execute(gangprice);
	}


	/**
	 * Back returns to Login_Main and finishes this screen.
	 */
	public void onBackPressed() {
		Intent intent1 = new Intent();
		intent1.setClass(this, Login_Main.class);
		startActivity(intent1);
		this.finish();
	}

	/**
	 * When a view has focus, a touch only hides the keyboard and returns that call's result
	 * without passing the event to super.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// 获取InputMethodManager，隐藏软键盘
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			return mInputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);

	}

	/**
	 * 接收IP设置返回的数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 设置IP的地址
		if (REQUEST_CODE == requestCode && data != null) {
			// Only the IP is replaced; port and loginRange keep the values from the server list.
			String selectedIp = data.getExtras().getString("IP");
			if (selectedIp != null) {
				this.ip = selectedIp;
			}
		}
	}

	/**登录会话服务器*/

	private class LoginTradeThread implements Runnable {
		/**
		 * Creates the shared socket service if none exists, makes sure server info is loaded, then
		 * starts the socket login with a new SocketCallBack.
		 */
		@Override
		public void run() {
			SocketCallBack sockback = new SocketCallBack();
			// BackService.socketService is a shared static field; it is created once here and
			// reused by later login attempts.
			if (BackService.socketService == null) {
				BackService.socketService = new SocketService(context,
						new SocketToast());
			}
			try {
				// If the background fetch in onCreate has not finished, the fetch runs again here
				// on this worker thread before connecting.
				if(port == 0 || loginRange == null) {
					initServerInfo();
				}
				BackService.socketService.startMarket(name, pwd, ip, port, loginRange, sockback);
			} catch (InterruptedException e) {
				// An interrupt only ends the loading state; no message is shown.
				login_dengLu.hide();
			}
		}
	}

	/**
	 * 登陆方法回调
	 */
	public class SocketCallBack implements CallBack {
		/**
		 * Acts on the flag string from the socket login: "1" sends the HTTP login, "-1" only ends
		 * loading, "-2" forces an update dialog, and any other value does nothing; it always
		 * returns null.
		 */
		@Override
		public Object execute(Object object) {
			String flag = (String) object;
			if ("1".equals(flag)) {

				try {
					// 创建一个加密对象
					AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
					// The login body holds the app code, the account, the hashed password, the
					// device id, the current time in milliseconds and TYPE, and is sent as AES
					// cipher text under "code".
					Map param = new HashMap();
					param.put("appType", "YOUR_APP_CODE");
					param.put("account", name);
					param.put("password", pwd);
					param.put("UUID", UUID);
					param.put("time", System.currentTimeMillis());
					param.put("type", TYPE);
					JSONObject paramJson = new JSONObject(param);
					String code = aesCrypt.encrypt(paramJson.toString());
					code = URLEncoder.encode(code);
					String result = GetPostUtil.sendPost(dengluUrl,
							"code=" + code);
					JSONObject jsonObject = new JSONObject(result);
					mycode = jsonObject.getInt("returnCode");
					String myMessage = jsonObject.getString("returnMsg");
					// On success both stock-list chains start first and run alongside the saving
					// of the session below.
					if (mycode == 200) {
						// 登录成功后获取沪深列表
						HuShenCallBack();
						GangGuLogin();
						// 数据保存到SP
						sharedPreferences
								.edit()
								.putString(
										"accountShiPan",
										name)
								.commit();
						sharedPreferences

								.edit().putString("type", "" + TYPE).commit();
						sharedPreferences
								.edit()
								.putString(
										"password",
										pwd)

								.commit();
						sharedPreferences.edit().putString("UUID", UUID)
								.commit();
						sharedPreferences.edit().putString("ip", ip).commit();
						sharedPreferences.edit().putInt("port", port).commit();
						sharedPreferences.edit()
								.putString("state", jsonObject.getString("state"))
								.commit();
						sharedPreferences.edit()
								.putString("token", jsonObject.getString("token"))
								.commit();
						sharedPreferences.edit().putString("loginRange", loginRange)
								.commit();
						// 数据保存到BackData
						BackData.put("token", jsonObject.getString("token"));
						BackData.put("nick_name",
								jsonObject.getString("nick_name"));
						BackData.put("imgurl", jsonObject.getString("imgurl"));
						BackData.put("address",
								jsonObject.getString("address"));
						BackData.put("account", name);
						BackData.put("password", pwd);
						BackData.put("state", jsonObject.getString("state"));
						BackData.put("UUID", UUID);
						BackData.put("type", jsonObject.getString("type"));
						BackData.put("ip", ip);
						BackData.put("port", port);
						BackData.put("httpUrl", dengluUrl);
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
                        mCache.put("password", md5.getMD5Lower(pwd));
                        mCache.put("state", jsonObject.getString("state"));
                        mCache.put("UUID", UUID);
                        mCache.put("type", jsonObject.getString("type"));
                        mCache.put("bindWxType", jsonObject.getString("bindWxType"));
                        mCache.put("ip", ip);
                        mCache.put("port", Integer.valueOf(port));
                        mCache.put("httpUrl", dengluUrl);
						// 保存推送SP
						if ("".equals(sharedPreferences.getString(
								"DeviceService", ""))) {
							sharedPreferences.edit()
									.putString("DeviceService", "Y").commit();
						}

						// Waits 100 ms on this thread before MainActivity is opened.
						Thread.sleep(100);//延时0.1秒
						Intent intent = new Intent();
						intent.setClass(Login_DengLu.this, MainActivity.class);
						startActivity(intent);
						login_dengLu.hide();

						// When "DeviceService" is "Y", an empty message goes to
						// startBackServiceHandler from a new thread.
						if (sharedPreferences.getString("DeviceService", "") != null
								&& "Y".equals(sharedPreferences.getString(
										"DeviceService", ""))) {
							new Thread(new Runnable() {
								public void run() {
									startBackServiceHandler
											.sendMessage(new Message());
								}
							}).start();
						}
						Login_DengLu.this.finish();

					}
					// A failed login shows the server's returnMsg, ends loading and closes the
					// socket service.
					if (mycode != 200) {
						new SocketToast(context).msg(myMessage);
						login_dengLu.hide();
						BackService.socketService.close();
					}
				} catch (HTTPPostTimeOutException httpPostTimeOutException) {
					login_dengLu.hide();
					new SocketToast(context).msg("网络连接超时");
				} catch (JSONException e) {
					new SocketToast(context).msg("登录连接失败！");
					login_dengLu.hide();
				} catch (Exception e) {
					new SocketToast(context).msg("登录连接失败！");
					login_dengLu.hide();
				}
			} else if ("-1".equals(flag)) {
				login_dengLu.hide();
			} else if ("-2".equals(flag)) {
				//版本升级
				login_dengLu.hide();
				// The update dialog is posted to mHandler so it is built on the thread that
				// created that handler, not the caller's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog
								.Builder(Login_DengLu.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						builder.setMessage("当前服务器版本已更新，请下载最新应用!");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming clears mCache, BackData and all preferences, closes
								// the socket if present and ends the process; the dialog cannot be
								// dismissed any other way.
								mCache.clear();
								BackData.clear();
								sharedPreferences.edit().clear().commit();
								if(BackService.socketService != null) {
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

	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run there;
	 * it adds no message handling of its own.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches the full A-share list, stores it in BackData as "aguMapList", keeps the first 30
	 * entries in "agu30" and their codes in mCache, then starts the price task.
	 */
	private class HuShenCallBackThread implements Runnable {
		@Override
		public void run() {
			try {
				// 创建一个加密对象
				AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
				Map param = new HashMap();
				param.put("type", "a");
				param.put("time", System.currentTimeMillis());
				JSONObject paramJson = new JSONObject(param);
				String code = aesCrypt.encrypt(paramJson.toString());
				code = URLEncoder.encode(code);
				String result = GetPostUtil.sendPost("http://203.0.113.10/services/sharesListAll",
						"token=" + code);
				JSONObject jsonObject = new JSONObject(result);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {
					// Builds a comma-separated list of the first 30 codes, with a trailing comma
					// that is removed below.
					StringBuffer keyCode = new StringBuffer();
					String dataList = jsonObject.getString("list");
					code = URLDecoder.decode(dataList);
					dataList = aesCrypt.decrypt(code);
					ArrayList<LinkedHashMap<String, String>> shdataList = new ArrayList<LinkedHashMap<String, String>>();
					JSONArray jsonArray = new JSONArray(dataList);
					for (int i = 0; i < jsonArray.length(); i++) {
						LinkedHashMap<String, String> mapData = new LinkedHashMap<String, String>();
						JSONObject js = jsonArray.getJSONObject(i);
						mapData.put("aIndex", js.getString("index"));
						mapData.put("aCode", js.getString("code"));
						mapData.put("aName", js.getString("name"));
						mapData.put("aType", js.getString("type"));
						shdataList.add(mapData);
						// Indexes 0 to 29 are kept, so a shorter list keeps every entry.
						if (i < 30) {
							keyCode.append(js.getString("code")).append(",");
							agu30Map.put(js.getString("code"), mapData);
						}
						// The same list object is stored on each pass, so after the loop
						// "aguMapList" holds every row.
						BackData.put("aguMapList", shdataList);
					}
					// 保存30支A股代码对应的名字，A股市场类型，A股列表前30个页面赋值使用
					BackData.put("agu30", agu30Map);

					// 获取A股列表中前30只A股的代码
					if (null != keyCode && keyCode.length() > 0) {
						// Drops the trailing comma: "A,B," becomes "A,B", which is stored under
						// "keyCodes" for the price task.
						String keyCodes = keyCode.substring(0,
								keyCode.length() - 1);
						mCache.put("keyCodes", keyCodes);
						AGuMarketList();
					}
				}
				// On 400 a fresh run of this task is queued, and this worker then sleeps 500 ms
				// before returning.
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
	 * Requests live prices for the codes in "keyCodes" and registers a "CSM" parent with one child
	 * per returned row in MarketLoginDataSource.
	 */
	private class AGuMarketListThread implements Runnable {
		@Override
		public void run() {
			try {
				// 创建一个加密对象
				AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
				Map param = new HashMap();
				param.put("type", "a");
				JSONObject paramJson = new JSONObject(param);
				String code = aesCrypt.encrypt(paramJson.toString());
				code = URLEncoder.encode(code);
				//获取A股30个股票的代码
				String keys = mCache.getAsString("keyCodes");
				String result = GetPostUtil.sendPost(
						"http://203.0.113.10/services/sharesTimely/", "token=" + code
								+ "&codes=" + keys);
				JSONObject jsonObject = new JSONObject(result);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {
					String dataList = jsonObject.getString("list");
					JSONArray jsonArray = new JSONArray(dataList);
					// The parent is registered twice: under "CSMCSM_1" (agreementNum plus "CSM_1")
					// and under the pair "CSM", "CSM_1".
					ParentMarketServer parent = new ParentMarketServer();
					parent.setServerType(1);
					String agreementNum = "CSM";
					String agreementName = "CSM";
					String agreementKey = "CSM";
					Map<String, Object> attr = new HashMap<String, Object>();
					attr.put("loginname", "");
					attr.put("loginpwd", "");
					attr.put("agreementNum", agreementNum);
					attr.put("agreementName", agreementName);
					attr.put("agreementKey", agreementKey);
					attr.put("ip", "");
					attr.put("port", "0");
					attr.put("flag", "");
					attr.put("type", "1");
					attr.put("serviceName", "");
					attr.put("agreementDate", "");
					attr.put("markserver", "");
					attr.put("nikename", "");
					attr.put("status", "1");
					attr.put("mark", "");
					attr.put("trademark", "");
					attr.put("code", "");
					attr.put("loginrange", "1");
					String childrenAgreementKey = ""
							+ attr.get("agreementNum") + "_1";
					parent.addAttr(attr);
					MarketLoginDataSource.put(agreementNum
							+ childrenAgreementKey, parent);
					MarketLoginDataSource.put(agreementKey,childrenAgreementKey, parent);

					ArrayList<LinkedHashMap<String, String>> typeList = (ArrayList<LinkedHashMap<String, String>>) BackData
							.get("aguMapList");
					// Row i is matched with entry i of "aguMapList" for aType, so the price rows
					// must come back in list order.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject js = jsonArray.getJSONObject(i);
						String name = URLDecoder.decode(js.getString("name"));
						ChildrenMarketServer server = new ChildrenMarketServer();
						server.setPostion(i);
						server.setServerType(parent.getServerType());
						server.setType(parent.getType());
						server.setAgreementNum(js.getString("code"));
						server.setAgreementName(name);
						server.setAgreementKey(parent.getAgreementKey());
						server.setParentAgreementNum(parent.getAgreementNum());
						server.setParentAgreementKey(parent.getAgreementKey());
						server.setServiceName("CSM");
						server.setVolume(Integer.parseInt("0"));
						// The "0" prefix lets an empty field parse as 0: "" becomes "0", giving
						// 0.0, and "12.5" becomes "012.5", giving 12.5.
						server.setYesterdayClosePrice(Float.parseFloat("0" + js
								.getString("pre_close")));
						server.setLastPrice(Float.parseFloat("0" + js
								.getString("price")));
						server.setaType(typeList.get(i).get("aType") + "");
						parent.setChildenServer("" + js.getString("code"),
								server);
						// Each child is keyed as "CSM_" + code + "_1" as well as under its code
						// inside the parent.
						MarketLoginDataSource.put((parent.getAgreementKey() + "_" + server
								.getAgreementNum()) + "_1", server);
					}
				}
				// On 400 the price task is queued again and this worker sleeps 500 ms.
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
	 * Fetches the Hong Kong list; the reply is read as a bare JSON array with no returnCode check
	 * and no decryption.
	 */
	private class GangGuThread implements Runnable {
		@Override
		public void run() {
			try {
				// 创建一个加密对象
				AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
				Map param = new HashMap();
				param.put("type", "a");
				param.put("time", System.currentTimeMillis());
				JSONObject paramJson = new JSONObject(param);
				String code = aesCrypt.encrypt(paramJson.toString());
				code = URLEncoder.encode(code);
				String result = GetPostUtil.sendPost("http://203.0.113.10/html/stock/stockList_hks",
						"token=" + code);
				ArrayList<LinkedHashMap<String, String>> shdataList = new ArrayList<LinkedHashMap<String, String>>();
				StringBuffer keyCodeHKS = new StringBuffer();
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					LinkedHashMap<String, String> mapData = new LinkedHashMap<String, String>();
					JSONObject js = jsonArray.getJSONObject(i);
					mapData.put("aType", js.getString("type"));
					mapData.put("aIndex", js.getString("index"));
					mapData.put("aCode", js.getString("code"));
					mapData.put("aName", js.getString("name"));
					shdataList.add(mapData);
					// The first 30 rows go into "hk30" and their codes into "keyCodesHKS", the
					// same way as the A-share list.
					if (i < 30) {
						keyCodeHKS.append(js.getString("code")).append(",");
						hk30Map.put(js.getString("code"), mapData);
					}
					BackData.put("hkMapList", shdataList);
				}
				// 保存30支港股代码对应的名字，港股市场类型，港股列表前30个页面赋值使用
				BackData.put("hk30", hk30Map);

				// 获取港股列表中前30只港股的代码
				if (null != keyCodeHKS && keyCodeHKS.length() > 0) {
					// "A,B," becomes "A,B" before it is stored and GangGuPrice is started.
					String keyCode = keyCodeHKS.substring(0,
							keyCodeHKS.length() - 1);
					mCache.put("keyCodesHKS", keyCode);
					GangGuPrice();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests live Hong Kong prices for "keyCodesHKS" and registers an "HKS" parent and its
	 * children, like the A-share price task.
	 */
	private class GangGuPriceThread implements Runnable {
		@Override
		public void run() {
			try {
				// 创建一个加密对象
				AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
				Map param = new HashMap();
				param.put("type", "a");
				JSONObject paramJson = new JSONObject(param);
				String code = aesCrypt.encrypt(paramJson.toString());
				code = URLEncoder.encode(code);
				//获取港股三十个数据的代码
				String keys = mCache.getAsString("keyCodesHKS");
				String result = GetPostUtil.sendPost(
						"http://203.0.113.10/services/stock/hks/stockListTimely", "token=" + code
								+ "&codes=" + keys);
				JSONObject jsonObject = new JSONObject(result);
				int returnCode = jsonObject.getInt("returnCode");
				if (returnCode == 200) {
					String dataList = jsonObject.getString("list");
					JSONArray jsonArray = new JSONArray(dataList);
					ParentMarketServer parent = new ParentMarketServer();
					parent.setServerType(1);
					String agreementNum = "HKS";
					String agreementName = "HKS";
					String agreementKey = "HKS";
					Map<String, Object> attr = new HashMap<String, Object>();
					attr.put("loginname", "");
					attr.put("loginpwd", "");
					attr.put("agreementNum", agreementNum);
					attr.put("agreementName", agreementName);
					attr.put("agreementKey", agreementKey);
					attr.put("ip", "");
					attr.put("port", "0");
					attr.put("flag", "");
					attr.put("type", "1");
					attr.put("serviceName", "");
					attr.put("agreementDate", "");
					attr.put("markserver", "");
					attr.put("nikename", "");
					attr.put("status", "1");
					attr.put("mark", "");
					attr.put("trademark", "");
					attr.put("code", "");
					attr.put("loginrange", "1");
					String childrenAgreementKey = ""
							+ attr.get("agreementNum") + "_1";
					parent.addAttr(attr);
					// Registers the parent under "HKSHKS_1" and under the pair "HKS", "HKS_1".
					MarketLoginDataSource.put(agreementNum
							+ childrenAgreementKey, parent);
					MarketLoginDataSource.put(agreementKey,
							childrenAgreementKey, parent);

					ArrayList<LinkedHashMap<String, String>> typeList = (ArrayList<LinkedHashMap<String, String>>) BackData
							.get("hkMapList");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject js = jsonArray.getJSONObject(i);
						String name = URLDecoder.decode(js.getString("name"));
						ChildrenMarketServer server = new ChildrenMarketServer();
						server.setPostion(i);
						server.setServerType(parent.getServerType());
						server.setType(parent.getType());
						server.setAgreementNum(js.getString("code"));
						// The display name and aType come from entry i of "hkMapList", so the
						// price rows must be in the same order as the list.
						server.setAgreementName(typeList.get(i).get("aName")
								+ "");
						server.setAgreementKey(parent.getAgreementKey());
						server.setParentAgreementNum(parent.getAgreementNum());
						server.setParentAgreementKey(parent.getAgreementKey());
						server.setServiceName("HKS");
						server.setVolume(Integer.parseInt("0"));
						server.setYesterdayClosePrice(Float.parseFloat("0" + js
								.getString("pre_close")));
						server.setLastPrice(Float.parseFloat("0" + js
								.getString("price")));
						server.setaType(typeList.get(i).get("aType") + "");
						parent.setChildenServer("" + js.getString("code"),
								server);
						// Each child is keyed as "HKS_" + code + "_1".
						MarketLoginDataSource.put(
								(parent.getAgreementKey() + "_" + server
										.getAgreementNum()) + "_1",
								server);
					}
				}
				// On 400 the price request is queued again, then this worker sleeps 500 ms.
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
     * Removes the activity from the list it joined in onCreate.
     */
    protected void onDestroy() {
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }
}
