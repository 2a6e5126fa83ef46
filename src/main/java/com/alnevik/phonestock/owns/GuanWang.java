/*
 * Shows the site whose address is cached under indexUrl in a WebView with JavaScript and multiple
 * windows enabled. Each navigation inside the page is also handed to the system as an ACTION_VIEW
 * intent. The title back button finishes the activity, which stays in the application's activity
 * list from onCreate until onDestroy.
 */
package com.alnevik.phonestock.owns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

public class GuanWang extends BaseActivity implements View.OnClickListener{

	private String guanwangHttp;
	private WebView guanwangWeb;
	private TextView companyinfo_name_tv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.own_own_guanwang);
		// Read before initView, which loads it; a missing cache entry leaves the field null.
		guanwangHttp = mCache.getAsString("indexUrl");
		initView();
	}

	public void initView() {
		companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);
		companyinfo_name_tv.setText("官网");
		guanwangWeb = (WebView) findViewById(R.id.own_guanwang_web);
		// Lets scripts open windows; with multiple-window support on, such requests go to the
		// WebChromeClient set below.
		guanwangWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		guanwangWeb.getSettings().setSupportMultipleWindows(true);
   
        guanwangWeb.setWebViewClient(new WebViewClient());
		
        guanwangWeb.setWebChromeClient(new WebChromeClient());
        
        guanwangWeb.getSettings().setJavaScriptEnabled(true);
		guanwangWeb.setVerticalScrollBarEnabled(false);
		guanwangWeb.loadUrl(guanwangHttp);
		 /*使网页能够跳出页面：*/
       guanwangWeb.setWebViewClient(new WebViewClient(){  

                  @Override
                  public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	      Intent intent = new Intent();        
                  intent.setData(Uri.parse(url));     
                  intent.setAction(Intent.ACTION_VIEW);   
                  GuanWang.this.startActivity(intent);  
                  return false;                                   
                }

    });
		
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.companyinfo_title_back:
			this.finish();
			break;
		}
    }
	
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
}
