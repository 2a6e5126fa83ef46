/*
 * Lets a user change the trading password. There are three masked fields capped at 20 characters,
 * buttons that switch each field between hidden and plain text, and a commit button. Commit checks
 * the input locally, hashes both passwords with MD5 and sends them through the trade query service
 * on a worker thread. The worker reports back by posting message 4096 to mHandler on the main
 * thread, where arg1 picks the toast; on success the new hash is saved under "password" in the
 * shared preferences and the screen closes. The activity registers with MyApplication in onCreate
 * and unregisters in onDestroy.
 */
package com.alnevik.phonestock.owns;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.TradeQueryServices;
import com.alnevik.phonestock.utils.MD5;
import com.alnevik.phonestock.utils.NetworkUtil;
import com.alnevik.phonestock.utils.ToastFactory;

import java.io.UnsupportedEncodingException;

/**
 * 修改交易密码
 */
public class SettingPasswordActivity extends BaseActivity {

	private EditText  oldpassword_et,againnewpassword,newpassword_et;
	/**
	 * Filled from the fields only when commit is pressed; the worker thread reads the old and new
	 * values, and the handler reads the new one again on success, so the hash saved is whatever
	 * was set at the last commit.
	 */
	private String oldpassword_value="",newpassword_value="",againnewpassword_value="";
	private Context context;
	private TradeQueryServices ts;
	MD5  md5 = new MD5();

	/**
	 * Runs on the main thread, so it can show toasts and finish the activity; arg1 1 means
	 * changed, 2 bad format and 3 wrong old password, mapped from the service results "1", "-1"
	 * and "-2"; any other arg1 does nothing.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 4096:
					if(msg.arg1==1){
						ToastFactory.getToast(context, "密码修改成功").show();
						// Stores the lowercase MD5 of the new password, the same hash that was
						// sent to the service, in place of the saved one.
						BaseActivity.sharedPreferences.edit().putString("password", md5.getMD5Lower(newpassword_value)).commit();
						finish();
					}else if(msg.arg1==2){
						ToastFactory.getToast(context, "密码格式不正确").show();
					}else if(msg.arg1==3){
						ToastFactory.getToast(context, "原密码错误").show();
					}
					break;
			}
		}
	};

	private boolean oldpassword_etviewState = true;// 用来标记密码当前是否隐藏
	private boolean newpassword_etviewState = true;// 用来标记密码当前是否隐藏
	private boolean againnewpasswordviewState = true;// 用来标记密码当前是否隐藏

	/**
	 * Used with matches(), so every character of the whole string must be a letter, digit or one
	 * of the listed symbols; a single Chinese character makes it fail, and so does an empty string
	 * because of the trailing plus.
	 */
	private String checkPassword = "[A-Z0-9a-z!@#$%^&*.~/\\{\\}|()'\"?><,.`\\+-=_\\[\\]:;]+";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.activity_settingpassword);
		initView();
	}

	private void initView() {
		// Kept in a field so the anonymous watchers and the handler can show toasts.
		context = this;
		oldpassword_et = (EditText) findViewById(R.id.oldpassword_et);
		
		//限制密码输入的长度
		oldpassword_et.addTextChangedListener(new TextWatcher() {
			// Only warns; the actual trimming happens in afterTextChanged below.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					if (s.length()>20) {
						ToastFactory.getLongToast(context, "密码长度不能超过20位").show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override  
			public void afterTextChanged(Editable s) {
				 // Removes the last character, not the one just typed; editing s calls the
				 // watchers again, so a paste that reaches 23 characters is cut one at a time, 23
				 // to 22 to 21 to 20, with a toast on each pass still above 20.
				 if(s.length()>20){
					 s.delete(s.length()-1, s.length());
				 }
			}
		});
		
		newpassword_et = (EditText) findViewById(R.id.newpassword_et);
		
		//限制密码输入的长度
		newpassword_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					if (s.length()>20) {
						ToastFactory.getLongToast(context, "密码长度不能超过20位").show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Same 20-character cap as the old-password field.
				if(s.length()>20){
					s.delete(s.length()-1, s.length());
				}
			}
		});
		
		againnewpassword = (EditText) findViewById(R.id.againnewpassword);
		
		//限制密码输入的长度
		againnewpassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					if (s.length()>20) {
						ToastFactory.getLongToast(context, "密码长度不能超过20位").show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Same 20-character cap as the other two fields.
				if(s.length()>20){
					s.delete(s.length()-1, s.length());
				}
			}
		});
		
		// These three buttons do not clear their fields; onClick uses them to toggle whether the
		// matching password is shown.
		findViewById(R.id.oldpassword_delete).setOnClickListener(this);
		findViewById(R.id.newpassword_delete).setOnClickListener(this);
		findViewById(R.id.againnewpassword_delete).setOnClickListener(this);
		findViewById(R.id.password_commit).setOnClickListener(this);
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.companyinfo_name_tv)).setText("修改密码");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oldpassword_delete:
			// The flag is true while the text is masked, so the first click reveals it and the
			// next hides it again.
			if (oldpassword_etviewState == true) {// 显示密码
				// 设置EditText文本为可见的
				oldpassword_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// 更改光标位置到最后
				oldpassword_et.setSelection(oldpassword_et.getText().length());
				oldpassword_etviewState = false;
			} else {// 隐藏密码
				// 设置EditText文本为隐藏的
				oldpassword_et.setTransformationMethod(PasswordTransformationMethod	.getInstance());
				// 更改光标位置到最后
				oldpassword_et.setSelection(oldpassword_et.getText().length());
				oldpassword_etviewState = true;
			}
			break;
			
		case R.id.newpassword_delete:
			if (newpassword_etviewState == true) {// 显示密码
				// 设置EditText文本为可见的
				newpassword_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// 更改光标位置到最后
				newpassword_et.setSelection(newpassword_et.getText().length());
				newpassword_etviewState = false;
			} else {// 隐藏密码
				// 设置EditText文本为隐藏的
				newpassword_et.setTransformationMethod(PasswordTransformationMethod	.getInstance());
				// 更改光标位置到最后
				newpassword_et.setSelection(newpassword_et.getText().length());
				newpassword_etviewState = true;
			}
			break;
		
		case R.id.againnewpassword_delete:
			if (againnewpasswordviewState == true) {// 显示密码
				// 设置EditText文本为可见的
				againnewpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				// 更改光标位置到最后
				againnewpassword.setSelection(againnewpassword.getText().length());
				againnewpasswordviewState = false;
			} else {// 隐藏密码
				// 设置EditText文本为隐藏的
				againnewpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// 更改光标位置到最后
				againnewpassword.setSelection(againnewpassword.getText().length());
				againnewpasswordviewState = true;
			}
			break;
			
		case R.id.password_commit:
			//确定交易修改密码
			oldpassword_value = oldpassword_et.getText().toString().trim();
			newpassword_value = newpassword_et.getText().toString().trim();
			againnewpassword_value = againnewpassword.getText().toString().trim();

			// Runs before the emptiness checks and only when both new fields are filled: "abc12"
			// in either field gives the under-6 toast, while an empty field skips this check and
			// is handled below.
			if(!TextUtils.isEmpty(newpassword_value)&&!TextUtils.isEmpty(againnewpassword_value)&&(newpassword_value.length()<6||againnewpassword_value.length() <6)){
				ToastFactory.getLongToast(context, "密码长度不能小于6").show();
				return;
			}

			// Checks stop at the first failure, in this order: old empty, new empty, bad
			// characters, mismatch.
			if(TextUtils.isEmpty(oldpassword_value)){
				ToastFactory.getLongToast(context, "旧密码不能为空").show();
				return;
			}else if (TextUtils.isEmpty(newpassword_value)) {
				ToastFactory.getLongToast(context, "新密码不能为空").show();
				return;
			}else if (!newpassword_value.matches(checkPassword)) {
				ToastFactory.getLongToast(context, "密码不能包含中文或特殊字符").show();
				return;
			}else if(againnewpassword_value != null && !newpassword_value.equals(againnewpassword_value)){
				ToastFactory.getLongToast(context, "两次密码输入不一致").show();
				return;
			}

			// The change runs on a new thread and reports only through mHandler; if the service is
			// null or the reply is not "1", "-1" or "-2", no message is sent and the screen shows
			// nothing.
			if (NetworkUtil.isAvailable(context)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						ts = BackService.getTradeQueryServices();

						if(ts!=null){
							// Only hashes go to the service; the same lowercase MD5 of the new
							// password is stored on success.
							String md5oldpassword = new MD5().getMD5Lower(oldpassword_value);
							String md5newpassword = new MD5().getMD5Lower(newpassword_value);
							String result = ts.changePassword(md5oldpassword, md5newpassword);
							//密码修改成功
							if(result!=null&&result.equals("1")) {
								mHandler.obtainMessage(4096, 1, 1).sendToTarget();
							}else if(result!=null&&result.equals("-1")){
								mHandler.obtainMessage(4096, 2, 2).sendToTarget();
							}else if(result!=null&&result.equals("-2")){
								mHandler.obtainMessage(4096, 3, 3).sendToTarget();
							}
						}
					}
				}).start();
			}else{
				ToastFactory.getToast(context, "网络不可用").show();
			}
			break;
		case R.id.companyinfo_title_back:
			// 隐藏输入框
			InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (null != this.getCurrentFocus()) {
				mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
			finish();
			break;		
		}

	}

	/**
	 * 判断字符串是否包含中文等多字节字符
	 */
	public boolean isCN(String str) {
		try {
			// UTF-8 uses one byte per character only for ASCII, so equal lengths mean no multibyte
			// characters: "ab" gives 2 bytes for 2 chars (false), "ab中" gives 5 bytes for 3 chars
			// (true).
			byte bytes[] = str.getBytes("UTF-8");
			if (bytes.length == str.length()) {
				return false;
			} else {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so reaching false through this branch does not
			// happen in practice.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Hides the keyboard as the back button does, then unregisters from MyApplication before
		// the superclass teardown.
		InputMethodManager mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != this.getCurrentFocus()) {
			mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}



}
