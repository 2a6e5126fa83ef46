/*
 * Shows an account-opening screen titled "开户" with a back control and a button. The button opens
 * the URL cached under "openAccountUrl" through a VIEW intent, and the back control finishes the
 * activity. The activity registers itself with MyApplication in onCreate and removes itself in
 * onDestroy.
 */
package com.alnevik.phonestock.deals;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;

/**
 * 未开户
 */
public class  Deal_No_Open extends BaseActivity implements View.OnClickListener{
	private LinearLayout layout1, layout2;
	private WebView NoWeb;
	private TextView companyinfo_name_tv;
	private Button bt;
	private String openAccountUrl;
	private boolean openAccount=false;

	Deal_No_Open dealNoOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLoadingDialog(R.layout.dialogloading);
		dealNoOpen = this;
		// 将Activity添加到容器中
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.deal_no_open);
		companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);
		companyinfo_name_tv.setText("开户");
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		bt = (Button) findViewById(R.id.deal_kaihu_bt_1);
		bt.setOnClickListener(this);

		// Concatenating "" turns a null cache result into the text "null", so openAccountUrl is
		// never null. In that case Uri.parse receives the string "null".
		openAccountUrl = mCache.getAsString("openAccountUrl") + "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回
			case R.id.companyinfo_title_back:
				finish();
			break;

			case R.id.deal_kaihu_bt_1:
				// Any exception from starting the intent, such as no installed app handling the
				// URI, is caught and ignored, so the tap simply does nothing.
				try {
					// 开户跳转
					Intent intent = new Intent();
					intent.setData(Uri.parse(openAccountUrl));
					intent.setAction("android.intent.action.VIEW");
					startActivity(intent);
				} catch (Exception e) {
				}
			break;

			default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate, before the base class tears down.
		MyApplication.getAppInstance().removeActivity(this);

		super.onDestroy();
	}
}
