/*
 * Lets the user edit their nickname. The current name arrives as an intent extra and fills the
 * input. The confirm button validates it with checkEdit and, if it passes, posts it to the update
 * service on a pool thread. On success the new name is written to BackData and the cache and
 * handed back to the caller as the result. A 400 reply is passed to the main-thread handler to
 * show the server's message, and leaving by the title back button or the Back key both ask for
 * confirmation first.
 */
package com.alnevik.phonestock.owns;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 
 *	修改昵称的界面
 */
@SuppressWarnings("deprecation")
public class GeRenZiLiao_NiCheng extends BaseActivity implements View.OnClickListener{

	private GoogleApiClient client;

	private EditText nicheng;//昵称修改输入框
	/**
	 * Copied from the input only when the confirm button is pressed, so checkEdit and
	 * updateRunnable both see the same text even if the user keeps typing.
	 */
	private String mynicheng;//输入框中的昵称
	private String nichengUrl = "/services/update/";
	private String newnichengUrl = "";
	private TextView picture_name_tv;//头部标题
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in the application's activity list; onDestroy removes it again.
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.own_own_ziliao_wodenicheng);
	
		// 控件初始化
		nicheng = (EditText) findViewById(R.id.own_gerenziliao_nicheng_et);
		// Full endpoint for the update post, the host joined to the path field.
		newnichengUrl = "https://www.app.example" + nichengUrl;
	
		// A missing extra falls back to an empty string so setText and the cursor placement below
		// always get a value.
		String name = (String) getIntent().getCharSequenceExtra("name");
		if(name==null){
			name = "";
		}
		nicheng.setText(name);
		// Puts the cursor after the last character so typing appends to the existing name.
		nicheng.setSelection(nicheng.getText().length());
		init();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
	
	public void init() {
		picture_name_tv = (TextView) findViewById(R.id.picture_name_tv);
		picture_name_tv.setText("昵称设置");
		findViewById(R.id.picture_title_back).setOnClickListener(this);
		findViewById(R.id.picture_loading_iv).setOnClickListener(this);
		
	}
	/**
	 * 控件的点击事件
	 * @param arg0
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		//返回按键结束界面
		case R.id.picture_title_back:
			// Asks before discarding; only the positive button finishes the screen, the neutral
			// one just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setMessage("确定放弃此次修改？");
			builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which)
			    {
				dialog.cancel();
			    }
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
					Intent intent = new Intent();
					intent.setClass(GeRenZiLiao_NiCheng.this,GeRenZiLiao.class);
					finish();
			    }
			});
			builder.show();
			break;
		//完成
		case R.id.picture_loading_iv:
			
			// 发送请求
			mynicheng = nicheng.getText().toString();
			
			// The post starts only when every check passes, and it runs through the pool to keep
			// the HTTP call off the UI thread.
			if(checkEdit()){
				ThreadPoolExecutor.execute(updateRunnable);
			}
		
			break;
		}
	}

	/**
	 * 检查输入框
	 * @return
	 */
	@SuppressLint("ShowToast")
	private boolean checkEdit(){
		// Checks run in order and only the first failure is toasted; e.g. empty input passes
		// isMiMa, is not over 10, then fails the length<1 test. Lengths count UTF-16 chars, so the
		// 11 letters "abcdefghijk" are rejected.
		if(!isMiMa(mynicheng)){
			Toast.makeText(this, "昵称不允许输入特殊符号！", Toast.LENGTH_LONG).show();
		
		}else if(mynicheng.length()>10){
			Toast.makeText(this, "昵称不能超过10个字符!",Toast.LENGTH_SHORT).show();
			
		}else if(mynicheng.length()<1){
			Toast.makeText(this, "昵称不能小于1个字符!",Toast.LENGTH_SHORT).show();
			
		}else if(!mynicheng.matches(reg)){
			Toast.makeText(this, "昵称不允许输入特殊符号!",Toast.LENGTH_SHORT).show();
			
		}else{
			return true;
		}
		
		return false;
	}
	private final String reg = "^([a-z]|[A-Z]|[0-9]|[\u2E80-\u9FFF]){1,}"  
            + "|@"  
            + "(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?"  
            + "|[wap.]{4}" + "|[www.]{4}" + "|[blog.]{5}" + "|[bbs.]{4}"  
            + "|[.com]{4}" + "|[.cn]{3}" + "|[.net]{4}" + "|[.org]{4}"  
            + "|[http://]{7}" + "|[ftp://]{6}$";  
	/**
	 * 检查是否不含特殊符号
	 * @param text
	 * @return
	 */
	public static boolean isMiMa(String text) {
		// find() searches for any one character of this class anywhere in the text, so a single
		// listed ASCII or full-width symbol makes the method return false.
		String regEx= "[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";  
      Pattern p = Pattern.compile(regEx);
      Matcher m = p.matcher(text);
      return !m.find();
  }
	
	/**
	 * 联网修改用户个人昵称
	 */
	Runnable updateRunnable = new Runnable() {

		public void run() {
			try {
				// Concatenating with an empty string turns a missing cache entry into the text
				// "null" rather than a null reference.
				String token = ""+mCache.getAsString("token");
				String account =""+ mCache.getAsString("account");
				Map<String , String> param = new HashMap<>();
				param.put("account", account);
				param.put("token", token);
				param.put("name", mynicheng);
				// The body is built by string concatenation with type=2 fixed and the name as
				// entered; the reply is read as JSON carrying returnCode and returnMsg.
				String result = GetPostUtil.sendPost(newnichengUrl, "account="+account+"&type=2&token="+token+"&name="+mynicheng);
				
					JSONObject jsonObject =new JSONObject(result);
					int code = jsonObject.getInt("returnCode");
					String msg = jsonObject.getString("returnMsg");
					// On 200 the name is stored in BackData and the cache, returned to the caller
					// under the "return" extra with RESULT_OK, and the screen finishes.
					if(code==200){

						Intent intent = new Intent();
						intent.putExtra("return",nicheng.getText().toString());
						BackData.put("nick_name", mynicheng);
						mCache.put("nick_name", mynicheng);
						setResult(RESULT_OK,intent);
					    finish();
					    new SocketToast(context).msg("保存成功");
					}
					
					// A 400 message goes through handler so the toast is shown on the main thread;
					// other codes give no feedback.
					if(code==400){
						Message message = new Message();
						message.getData().putString("msg", msg);
						handler.sendMessage(message);
					}
				
			} catch (HTTPPostTimeOutException e) {
				new SocketToast(context).msg("网络连接超时..请重新连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Built during field initialisation on the main thread, so handleMessage runs there and can
	 * show toasts.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String returnMsg = msg.getData().getString("msg");
			Toast toast = Toast.makeText(GeRenZiLiao_NiCheng.this, returnMsg, Toast.LENGTH_SHORT);
			toast.show();
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity hides the keyboard of the focused view and consumes
		// the event; with nothing focused the default handling applies.
		if(getCurrentFocus()!=null){
			InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
		}


		return super.onTouchEvent(event);
	}
	
	public void onBackPressed() {
		// Shows the same confirmation as the title back button instead of calling super, so Back
		// closes the screen only through the positive button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("确定放弃此次修改？");
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which)
		    {
			dialog.cancel();
		    }
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
				Intent intent = new Intent();
				intent.setClass(GeRenZiLiao_NiCheng.this,GeRenZiLiao.class);
				finish();
		    }
		});
		builder.show();
		
	};
	
	
	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}
	
}
