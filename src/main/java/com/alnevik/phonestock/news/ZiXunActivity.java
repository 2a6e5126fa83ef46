/*
 * Shows one article page in a WebView, taking its URL from the reqUrl intent extra with JavaScript
 * enabled. The page loads only when that URL is http or https, and the back image finishes the
 * activity.
 */
package com.alnevik.phonestock.news;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

/**
 * 添加的子界面
 */
public class ZiXunActivity extends BaseActivity{
	 WebView webViewZiXuan;
	String newUrl="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with MyApplication here and removed in onDestroy, so the app's activity list
		// holds it only while it exists.
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.news_zixun_activity);
		
		ImageView fanhui=(ImageView)findViewById(R.id.news_news_zixun_title_fanhui);
		
		webViewZiXuan=(WebView)this.findViewById(R.id.news_news_zixuan_2);
		// A transparent page background lets the layout behind it show through.
		webViewZiXuan.setBackgroundColor(Color.TRANSPARENT);
		Intent intent=getIntent();
		newUrl=intent.getStringExtra("reqUrl");
		webViewZiXuan.getSettings().setJavaScriptEnabled(true);//启用JavaScript
		// Any other scheme, a missing scheme or a null extra leaves the view blank.
		if (isWebUrl(newUrl)) {
			webViewZiXuan.loadUrl(newUrl);
		}
		fanhui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZiXunActivity.this.finish();
			}
		});
		
		
	}
	
	
	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
}
