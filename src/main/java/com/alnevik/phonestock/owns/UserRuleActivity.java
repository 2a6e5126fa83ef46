/*
 * About screen that reads a URL cached under "aboutUrl" and loads it in a WebView with JavaScript
 * and multiple windows enabled. Links followed inside the page are also handed to an external
 * ACTION_VIEW intent. Back, from the title button or the key, closes the screen.
 */
package com.alnevik.phonestock.owns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

public class UserRuleActivity extends BaseActivity implements View.OnClickListener {

	private TextView companyinfo_name_tv;
	String guanyuHttp;
	private WebView guanyuWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.own_own_guanyu);
		// Read before initView, which loads this URL straight away.
		guanyuHttp = mCache.getAsString("aboutUrl");
		initView();
	}
	public void initView() {
		companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);
		companyinfo_name_tv.setText("关 于");
		guanyuWeb = (WebView) findViewById(R.id.own_guanyu_web);
		guanyuWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口 ;
        guanyuWeb.getSettings().setSupportMultipleWindows(true); // 支持多窗口 ;
        guanyuWeb.setWebViewClient(new WebViewClient());
        guanyuWeb.setWebChromeClient(new WebChromeClient());
        guanyuWeb.getSettings().setJavaScriptEnabled(true);
		guanyuWeb.setVerticalScrollBarEnabled(false); //取消滚动条
		guanyuWeb.loadUrl(guanyuHttp);
		
		// Replaces the plain client set above. Returning false lets the WebView load the URL
		// itself as well, so a clicked link both opens in the external app and navigates this
		// page.
		guanyuWeb.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));//Url 就是你要打开的网址
				intent.setAction(Intent.ACTION_VIEW);
				UserRuleActivity.this.startActivity(intent); //启动浏览器
				return false;
			}
		});
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
	}
	
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.companyinfo_title_back:
			finish();
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//防止重复按Back键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		// Unregisters the activity added in onCreate.
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
}
