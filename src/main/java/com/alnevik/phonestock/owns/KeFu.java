/*
 * Displays the customer service page from a fixed address in a WebView and closes when the title
 * back image is tapped. It extends plain Activity rather than BaseActivity, yet still adds itself
 * to the application's activity list in onCreate and removes itself in onDestroy.
 */
package com.alnevik.phonestock.owns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;

/**
 *
 * 
 *	联系客服的界面
 */
public class KeFu extends Activity {

	String myurl = "http://192.168.1.200:8080/fuda/index/index.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.own_own_kefu);
		//加载客服界面
		WebView webView = (WebView) findViewById(R.id.own_kefu);
		TextView textView = (TextView) findViewById(R.id.own_kefu_phone);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new Intent(Intent.ACTION_CALL, Uri.parse("400000"));
			}
		});
		// Loaded with the WebView's default settings, so scripts on the page don't run because
		// JavaScript is off by default.
		webView.loadUrl(myurl);
	   // 返回按键结束界面
			ImageView fanhui = (ImageView) findViewById(R.id.own_kefu_title_fanhui);
			fanhui.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
		});
			
		
			}
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
	

}
