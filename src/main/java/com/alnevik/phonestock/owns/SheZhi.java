/*
 * Settings screen with three actions: back closes it, the password button opens
 * SettingPasswordActivity only when the cached "type" is "1", and the logout button asks for
 * confirmation before ending the session. Logout clears the cache, BackData, the saved password
 * and token, the socket and trade services, and the market data. It then opens a login screen and
 * finishes this activity, the activity holding OwnFragment, and MainActivity.
 */
package com.alnevik.phonestock.owns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.activity.MainActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.Login_DengLu;
import com.alnevik.phonestock.login.Login_MoNi;
import com.alnevik.phonestock.mainfragment.OwnFragment;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;

public class SheZhi extends BaseActivity implements View.OnClickListener {

	private TextView companyinfo_name_tv;
	private Button button,bangding;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.own_own_shezhi);
		init();
	}
	public void init() {
		companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);
		button = (Button) findViewById(R.id.own_own_shezhi_bt);
		companyinfo_name_tv.setText("设置");
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		button.setOnClickListener(this);
		findViewById(R.id.own_settingkey_bt).setOnClickListener(this);
		button.setOnClickListener(this);
	}
	
	
	public void onClick(View v) {
		// Created on every click but used only by the logout confirmation, which captures it in
		// the dialog listener.
		SharedPreferences.Editor editor=sharedPreferences.edit();
		switch (v.getId()) {
		case R.id.companyinfo_title_back:
			finish();
			break;
		case R.id.own_settingkey_bt:
			// Any cached value other than "1", including null, shows the open-account toast
			// instead.
			if ("1".equals(mCache.getAsString("type"))) {
				startActivity(new Intent(SheZhi.this, SettingPasswordActivity.class));
			}else{
				Toast.makeText(SheZhi.this, "请先开通账户!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.own_own_shezhi_bt: //退出账号
			AlertDialog.Builder builder =new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setMessage("确定要退出账号吗？");
			   builder.setPositiveButton("确定",new  DialogInterface.OnClickListener(){
				 @Override
				   public void  onClick(DialogInterface  dialog,  int  which){
					 Intent intent = new Intent();
					 // The login target must be chosen before mCache.clear() below, since clearing
					 // removes the "type" value it reads; "1" leads to Login_DengLu, anything else
					 // to Login_MoNi.
					 if ("1".equals(mCache.getAsString("type"))) {
							intent.setClass(SheZhi.this, Login_DengLu.class);
						}else{
							intent.setClass(SheZhi.this, Login_MoNi.class);
						}
						mCache.clear();
						BackData.clear();

						//退出账号，清除密码和token
						editor.remove("password");
						editor.remove("token");
						// commit() writes synchronously, so the removal is on disk before the new
						// login screen starts.
						editor.commit();

						//关闭socket
						if(BackService.socketService!=null) {
							BackService.socketService.close();
						}

						//关闭 交易服务
						BackService.closeTradeService();

						//清除 行情登陆 数据和 股票静态数据
						MarketStaticDataSource.clear();
						MarketLoginDataSource.clearAll();

						startActivity(intent);
						// Relies on the static OwnFragment.ownFragment and
						// MainActivity.mainActivity being set; the latter is nulled after
						// finishing so it no longer points at the closed activity.
						OwnFragment.ownFragment.getActivity().finish();
						MainActivity.mainActivity.finish();
						MainActivity.mainActivity = null;
						finish();
				 }
			});
			   // Cancel only dismisses the dialog; nothing is cleared.
			   builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			   });
			builder.show();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		// Back only finishes this screen, without the superclass handling.
		finish();
	}
}
