/*
 * Common base for the app's screens: onCreate registers the activity with the application, stores
 * it as context and sets up the cache and shared preferences, and onDestroy unregisters it. It
 * forwards resume, pause and touch dispatch to Bugtags, hides the soft keyboard on touches no view
 * consumed, and offers navigation helpers and a loading dialog that show and hide ignore until
 * initLoadingDialog creates it.
 */
package com.alnevik.phonestock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bugtags.library.Bugtags;
import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.socketServices.SocketUtil;

public class BaseActivity extends Activity implements View.OnClickListener {

	public Context context;
	public ACache mCache;
	/**
	 * Used as the preferences file name; because sharedPreferences is static, each activity's
	 * onCreate replaces the one shared handle, all pointing at the same file.
	 */
	public static String SHARE_APP_TAG = "false";
	public static SharedPreferences sharedPreferences ;
	private LoadingDialog loadingDialog;
	/**登录url*/
	public static String dengluUrl = "http://www.stockdata.example/services/tradeLogin";
	/**获取市场状态*/
	public static String marketTimeUrl = "http://www.stockdata.example:8080/Services/marketTime";
	/**验证UUId url*/
	public static String validateUrl = "http://www.stockdata.example/services/validate_UUID";
	/**更新apk库地址*/
	public static String apkUpdateUrl = "http://www.stockdata.example:8080/apk/app_update.xml";
	/**广播url*/
	public static String broadcastUrl = "http://www.stockdata.example/services/broadcast";
	/**资讯url*/
	public static String newsUrl = "http://www.stockdata.example/services/news";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getAppInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		context = this;
		mCache =  ACache.get(MyApplication.getAppInstance().getBaseContext());
		sharedPreferences = getSharedPreferences(SHARE_APP_TAG, Context.MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		Bugtags.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		MyApplication.getAppInstance().removeActivity(this);

		super.onDestroy();

	}

	public void JumpActivity(Class<?> actvity){
		Intent intent = new Intent(context, actvity);
		startActivity(intent);
	}

	/**
	 * When isfinish is true this activity finishes right after starting the target, so Back from
	 * the target does not return here.
	 */
	public void JumpActivity(Class<?> actvity,boolean isfinish){
		Intent intent = new Intent(context, actvity);
		startActivity(intent);
		if (isfinish) {
			finish();
		}

	}
	public String getServiceUrl() {

		// If the lookup yields null, concatenating the empty string returns the text "null"
		// instead of null.
		return SocketUtil.getProperties(this).get("httpUrl") + "";
	}


    /**
     * Any message, whatever its code, starts DeviceService.
     */
    public Handler startBackServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			Intent DeviceServiceIntent = new Intent(BaseActivity.this,DeviceService.class);
			startService(DeviceServiceIntent);
        }
    };

	/**点击空白位置 隐藏软键盘*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(null != this.getCurrentFocus()){
			/**点击空白位置 隐藏软键盘*/
			InputMethodManager mInputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs only for touches no view consumed; when a view has focus, the touch is spent
			// hiding the keyboard and the result of that call is returned instead of the default
			// handling.
			return mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Bugtags监听
		Bugtags.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}
	/**
	 * 初始化加载进度条
	 */
	public void initLoadingDialog(){
		loadingDialog = new LoadingDialog(context,R.layout.dialogloading);
	}

	public void initLoadingDialog(int layoutResId){
		loadingDialog = new LoadingDialog(context,layoutResId);
	}
	/**
	 * 展示加载进度条
	 */
	public void show() {
		if (loadingDialog != null) {
			// The dialog cannot be closed by back or outside touches, so hide must be called to
			// remove it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}
	}
	/**
	 * 隐藏窗口
	 */
	public void hide() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
