/*
 * Activity that shows a web page whose URL comes from the "reqUrl" intent extra, with JavaScript
 * enabled and links kept inside the WebView by a plain WebViewClient. A rightward fling reaching
 * the activity, or the title bar's back button, finishes it; a leftward fling does nothing. It
 * registers itself with the application object on create and removes itself in onDestroy.
 */
package com.alnevik.phonestock.news;

import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

public class Find_news extends BaseActivity implements View.OnClickListener{

	private ImageView fanhui;
	private GestureDetector gestureDetector;
	WebView webViewFind;
	String newUrl="";
	private TextView companyinfo_name_tv;
		/**
		 * 此方法可实现返回键功能或者无按钮是左右滑动监听功能
		 */
		final int RIGHT = 0;
		final int LEFT = 1;

		private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float x = e2.getX() - e1.getX();
				float y = e2.getY() - e1.getY();
				// Only the horizontal distance decides. A fling from x 100 to x 300 gives 200, so
				// RIGHT finishes the activity, while a negative distance takes LEFT, which does
				// nothing.
				if (x > 0) {
					doResult(RIGHT);// 由左向右滑动
				} else if (x < 0) {
					doResult(LEFT);// 由右向左滑动
				}
				// Returning true marks every fling as handled, including one with no horizontal
				// movement.
				return true;
			}
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.find_news);
		
		gestureDetector = new GestureDetector(this, onGestureListener);
		if(webViewFind==null){
			webViewFind =(WebView)findViewById(R.id.news_find_zixuan_3);
			webViewFind.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webViewFind.getSettings().setSupportMultipleWindows(true);
			webViewFind.setWebViewClient(new WebViewClient());
			webViewFind.getSettings().setJavaScriptEnabled(true);
			webViewFind.setVerticalScrollBarEnabled(false);
			webViewFind.setBackgroundColor(Color.TRANSPARENT);
			webViewFind.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		
		initView();
	}
	
	public void initView()
	{
		try{
			// Without a "reqUrl" extra this is null. Any exception in this block is swallowed, and
			// because the back listener is set after loadUrl, a throw there leaves the button
			// without one.
			newUrl=this.getIntent().getStringExtra("reqUrl");
			webViewFind.loadUrl(newUrl);
			
			findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
			
		}catch(Exception e){
		}
	}
	
	/**
	 * 此方法可实现返回键功能或者无按钮是左右滑动监听功能
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives only touches that no child view consumed, so only those reach the
		// fling detector.
		return gestureDetector.onTouchEvent(event);
	}

	public void doResult(int action) {
		switch (action) {
		case RIGHT:
			Find_news.this.finish();
			break;
		case LEFT:
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.companyinfo_title_back://点击返回按钮
			Find_news.this.finish();
			break;
			default:
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops any page still loading when the activity is paused; nothing here restarts it on
		// resume.
		webViewFind.stopLoading();
		
	}
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
}
