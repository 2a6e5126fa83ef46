/*
 * Shows the help center page inside a WebView. onCreate registers the activity with MyApplication,
 * reads the page address cached under "contactUrl" and calls initView. initView sets the title,
 * enables JavaScript and multiple windows, and loads that address. Links followed inside the page
 * are also sent to an external viewer, and the back arrow finishes the screen, after which
 * onDestroy unregisters it.
 */
package com.alnevik.phonestock.owns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

public class BangZhu extends BaseActivity implements View.OnClickListener {
    private WebView bangzhuWeb;
    private String bangzhuHttp;//帮助中心的网址
    private ImageView fanhui;
    private TextView companyinfo_name_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getAppInstance().addActivity(this);
        setContentView(R.layout.own_own_bangzhu);
        // Read before initView because loadUrl there uses this field.
        bangzhuHttp = mCache.getAsString("contactUrl");
        initView();
    }

    public void initView() {
        companyinfo_name_tv= (TextView) findViewById(R.id.companyinfo_name_tv);
        companyinfo_name_tv.setText("帮助中心");
        bangzhuWeb = (WebView) findViewById(R.id.own_bangzhu_web);

        bangzhuWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        bangzhuWeb.getSettings().setSupportMultipleWindows(true);
        // A WebView holds one WebViewClient at a time, so this plain client is replaced by the
        // overriding client set after loadUrl.
        bangzhuWeb.setWebViewClient(new WebViewClient());
        bangzhuWeb.setWebChromeClient(new WebChromeClient());
        bangzhuWeb.getSettings().setJavaScriptEnabled(true);
        bangzhuWeb.setVerticalScrollBarEnabled(false);
        bangzhuWeb.loadUrl(bangzhuHttp);
        bangzhuWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction(intent.ACTION_VIEW);
                startActivity(intent); // 启动浏览器
                // Returning false lets the WebView load the URL as well, so the page changes here
                // while the ACTION_VIEW intent also opens it elsewhere.
                return false;
            }
        });
        findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener.
        switch (v.getId()) {
            case R.id.companyinfo_title_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }
}
