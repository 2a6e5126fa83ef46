/*
 * Edits the favourites list stored in BackData under "zixuan". initData copies each entry into
 * dataList with flag "false". Row taps, select-all and delete keep checkNum in step with those
 * flags. Confirming a delete removes the flagged rows and runs DeleteDataThread. That thread drops
 * the rows from the stored map and, unless the cached type is "4", encrypts the remaining list as
 * JSON and posts it with the token. Leaving through the header or the back key runs
 * BackDataThread, which rebuilds the stored map in row order and saves it the same way. Both
 * threads reach the UI through handler messages: 4096 sets the result and finishes, 4097 refreshes
 * the controls.
 */
package com.alnevik.phonestock.quotations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends BaseActivity implements View.OnClickListener{
	private DragListView dragListView;
	/**
	 * Scratch reference used while iterating dataList in the delete paths.
	 */
	private Map<String,String> temp;
	/**
	 * Rows shown by the adapter. They are the same map objects held in the stored map, so writing
	 * "flag" changes the stored entries and goes into the saved JSON.
	 */
	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private TextView deleteTv;
	private DragListAdapter adapter;
	private Typeface iconfont;
	/**
	 * Number of rows whose flag is "true". Row taps, select-all and delete update it, and
	 * dataChanged reads it to draw the delete label.
	 */
	private int checkNum;
	private int mycode;
	private TextView allTv;
	private TextView deleteIcon;
	private LinearLayout backLy;
	/**
	 * Result code passed to setResult when the activity closes after a successful save.
	 */
	private static int ZIXUAN_SELECT = 0x2;

	/**
	 * When true, the next select-all tap checks every row. When false, it clears them all.
	 */
	private boolean selectView = true;
	/**
	 * Minimum gap in milliseconds between handled header taps. For example, a tap 1500 ms after
	 * the last handled one is ignored.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 2000;
	private long lastClickTime = 0;// 最后一次点击的时间
	private SelectActivity selectActivity;
	private ConnectivityManager con;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_list_activity);
		con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		dragListView = (DragListView) findViewById(R.id.drag_list);
		//进入选择自选界面加载字体图片，避免重复调用createFromAsset方法
		if (iconfont == null) {
			iconfont = Typeface.createFromAsset(MyApplication.getAppInstance()
					.getAssets(), "iconfont/ic_zixuan_delete.ttf");
		}
		initView();
		initLoadingDialog();
		selectActivity = this;
		// dataList is cleared and then given to the adapter, so initData fills the same list the
		// adapter reads.
		dataList.clear();
		adapter = new DragListAdapter(this, dataList);
		initData();
	}
	@SuppressWarnings("unchecked")
	public void initData()  {
		try {
			// Copies each stored favourite into dataList in the map's insertion order. Any
			// exception is swallowed, which leaves the adapter unattached to the list.
			Map<String, Map<String, String>> zxMap = (LinkedHashMap<String, Map<String, String>>) BackData
					.get("zixuan");
			Map<String, String> map = null;
			Iterator<String> it = zxMap.keySet().iterator();
			if (zxMap != null) {
				while (it.hasNext()) {
					map = (LinkedHashMap<String, String>) zxMap.get(it.next());
					map.put("flag", "false");// false表示未选择不勾选
					dataList.add(map);
				}
				dragListView.setAdapter(adapter);
			}
		} catch (Exception e) {
		}
	}

	public void initView() {
		deleteTv = (TextView) findViewById(R.id.drag_list_delete); // 删除按钮
		allTv = (TextView) findViewById(R.id.drag_list_delete_all);//全选
		deleteIcon = (TextView) findViewById(R.id.drag_list_delete_icon);//删除按钮图标
		backLy = (LinearLayout) findViewById(R.id.select_back);
		//将图标放入字体文件中
		deleteIcon.setTypeface(iconfont);
		deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked, a toast is shown and select-all is redrawn in its
				// unchecked look. Nothing is deleted.
				if(checkNum == 0) {
					new SocketToast(context).msg("请先选择一个自选!");
					Drawable drawableLeft = getResources().getDrawable(
							R.drawable.ic_zixuan_select_normal);
					drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
							drawableLeft.getMinimumHeight());
					allTv.setCompoundDrawables(drawableLeft, null, null, null);
					allTv.setTextColor(Color.parseColor("#fffefe"));
				}else {
					pressedChecked();
				}
			}
		});
		//全选按钮
		allTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips every row at once. checkNum jumps to the full size or back to 0, so 5 rows
				// give checkNum 5. dataChanged then redraws the labels and the list.
				if (selectView) {
					for (int i = 0; i < dataList.size(); i++) {
						dataList.get(i).put("flag", "true");
					}
					//全选显示效果
					allTv.setTextColor(Color.parseColor("#eac702"));
					Drawable drawableLeft = getResources().getDrawable(
							R.drawable.ic_zixuan_select);
					drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
							drawableLeft.getMinimumHeight());
					allTv.setCompoundDrawables(drawableLeft, null, null, null);
					checkNum = dataList.size();
					selectView = false;
				}else {
					for (int i = 0; i < dataList.size(); i++) {
						dataList.get(i).put("flag","false");
					}
					allTv.setTextColor(Color.parseColor("#fffefe"));
					Drawable drawableLeft = getResources().getDrawable(
							R.drawable.ic_zixuan_select_normal);
					drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
							drawableLeft.getMinimumHeight());
					allTv.setCompoundDrawables(drawableLeft, null, null, null);
					checkNum = 0;
					selectView = true;
				}
				dataChanged();
			}
		});

		dragListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				// The row's holder carries the check box. Toggling it and updating the flag and
				// checkNum together keeps the count equal to the number of "true" flags.
				DragListAdapter.MyViewHolder holder = (DragListAdapter.MyViewHolder) view
						.getTag();
				// 改变CheckBox的状态
				holder.checkBox.getTag();
				holder.checkBox.toggle();
				if (holder.checkBox.isChecked()) {
					dataList.get(position).put("flag", "true");
					checkNum ++;
				} else {
					dataList.get(position).put("flag", "false");
					checkNum --;
				}
				dataChanged();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		//头部返回按钮监听事件
		backLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A header tap counts only if more than MIN_CLICK_DELAY_TIME has passed since the
				// last counted tap.
				long current = Calendar.getInstance().getTimeInMillis();
				if (current - lastClickTime > MIN_CLICK_DELAY_TIME) {
					lastClickTime = current;
					boolean isAvilableNet = DeviceService.getNetWorkState();
					if (isAvilableNet) {
						// With a network, a loading dialog is shown and BackDataThread saves
						// before the page closes. Without one, the page closes without saving.
						selectActivity.show();
						//调用后台接口，更新数据
						BackDataThread thread = new BackDataThread();
						ThreadPoolExecutor.execute(thread);
					}else {
						selectActivity.hide();
						finish();
						new SocketToast(context).msg("网络连接失败...");
					}
				}
			}
		});
	}

	/**
	 * 移除选定自选
	 */
	public void pressedChecked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("移除选定自选");
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Moves every flagged row into tempDelList and removes it from dataList through
				// the iterator, which avoids a concurrent modification error. checkNum is reset
				// because no flagged rows remain.
				List<Map<String, String>> tempDelList = new ArrayList<Map<String, String>>();
				Iterator<Map<String, String>> iterator = dataList.iterator();
				while (iterator.hasNext()) {
					temp = iterator.next();
					if (temp.get("flag").equals("true")) {
						tempDelList.add(temp);
						iterator.remove();
					}
				}
				checkNum = 0;
				// The removed rows go to DeleteDataThread, which deletes them from the stored map
				// by their "code".
				DeleteDataThread thread = new DeleteDataThread(tempDelList);
				ThreadPoolExecutor.execute(thread);
			}
		});
		builder.show();
	}

	/**
	 * Redraws the delete and select-all controls from checkNum. At 0, delete is greyed. When it
	 * equals the list size, select-all is marked active. Anything between shows the count with
	 * select-all inactive, so 2 of 5 checked shows the count 2.
	 */
	private void dataChanged() {
		if (checkNum == 0) {
			deleteTv.setText("删除");
			deleteTv.setTextColor(Color.parseColor("#808080"));
			deleteIcon.setTextColor(Color.parseColor("#808080"));
		} else if (checkNum == dataList.size()) {
			allTv.setTextColor(Color.parseColor("#eac702"));
			Drawable drawableLeft = getResources().getDrawable(
					R.drawable.ic_zixuan_select);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			allTv.setCompoundDrawables(drawableLeft, null, null, null);
			deleteTv.setText("删除" + "(" + checkNum + ")");
			deleteTv.setTextColor(Color.parseColor("#fffefe"));
			deleteIcon.setTextColor(Color.parseColor("#fffefe"));
		} else {
			deleteTv.setText("删除" + "(" + checkNum + ")");
			deleteTv.setTextColor(Color.parseColor("#fffefe"));
			deleteIcon.setTextColor(Color.parseColor("#fffefe"));
			Drawable drawableLeft = getResources().getDrawable(
					R.drawable.ic_zixuan_select_normal);
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
					drawableLeft.getMinimumHeight());
			allTv.setCompoundDrawables(drawableLeft, null, null, null);
			allTv.setTextColor(Color.parseColor("#fffefe"));
		}
		// The list is refreshed last so each row's check box reflects the flags just changed.
		adapter.notifyDataSetChanged();

	}

	//点击手机返回按钮执行
	@Override
	public void onBackPressed() {
		// super is not called. The activity closes only when BackDataThread's success message
		// arrives or one of its exception paths calls finish.
		BackDataThread thread = new BackDataThread();
		ThreadPoolExecutor.execute(thread);
	}

	/**
	 * Created with the activity, so it runs on the main thread. The worker threads post here to
	 * change views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Save finished: return ZIXUAN_SELECT to the caller and close.
				case 4096: 
							setResult(ZIXUAN_SELECT, new Intent());
							finish();
					break;
				// Delete finished: redraw the counts and reset select-all to unchecked.
				case 4097:
					dataChanged();// 更新状态
					Drawable drawableLeft = getResources().getDrawable(
							R.drawable.ic_zixuan_select_normal);
					drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
							drawableLeft.getMinimumHeight());
					allTv.setCompoundDrawables(drawableLeft, null, null, null);
					allTv.setTextColor(Color.parseColor("#fffefe"));
					break;
			}
		}
	};

	/**
	 * 返回按钮点击执行
	 *
	 */
	public class BackDataThread implements Runnable{
		@Override
		public void run() {
			try {
				// Rebuilds the stored map from dataList, keyed by each row's "code", so the saved
				// order follows the current row order.
				Map<String, Map<String, String>> zxMap = (LinkedHashMap<String, Map<String, String>>) BackData.get("zixuan");
				zxMap.clear();
				for (Map<String, String> tmap : dataList) {
					zxMap.put(tmap.get("code"), tmap);
				}

				// For type "4" the favourites stay local. The map is stored back and the activity
				// closes without a request.
				if (("4").equals(mCache.getAsString("type"))) {
					BackData.put("zixuan", zxMap);
					handler.obtainMessage(4096, null)
							.sendToTarget();
					selectActivity.hide();
				}else {
					// Otherwise each entry, including its "flag" key, becomes a JSON object. The
					// array is encrypted with AESCrypt, URL-encoded and posted together with the
					// cached token.
					JSONArray jsonArray = new JSONArray();
					Iterator<String> it = zxMap.keySet().iterator();
					Map<String, String> map = null;
					JSONObject js = null;
					while (it.hasNext()) {
						map = (LinkedHashMap<String, String>) zxMap.get(it.next());
						js = new JSONObject(map);
						jsonArray.put(js);
					}

					AESCrypt crypt = new AESCrypt("AES_KEY_PLACEHOLDER");
					String code = crypt.encrypt(jsonArray.toString());

					code = URLEncoder.encode(code);
					String parmas = "token=" + mCache.getAsString("token")
							+ "&code=" + code;
					String result = GetPostUtil.sendPost("http://www.stockapp.example/services/saveFavorite", parmas);
					JSONObject jsonObject = new JSONObject(result);
					mycode = jsonObject.getInt("returnCode");
					// Only returnCode 200 closes the activity. Any other code hides the dialog and
					// keeps the page open so the user can tap again.
					if (mycode == 200) {
						handler.obtainMessage(4096, null)
								.sendToTarget();
						selectActivity.hide();
					}else {// 400或其他返回码都是未保存
						new SocketToast(context).msg("返回失败，请重新点击");
						selectActivity.hide();
					}
				}
			} catch (HTTPPostTimeOutException e) {
				new SocketToast(context).msg("网络连接超时");
				selectActivity.hide();
				finish();
			}catch (Exception e) {
				selectActivity.hide();
				finish();
			}
		}
	}

	/**
	 * 移除选定自选
	 *
	 */
	public class DeleteDataThread implements Runnable{
		/**
		 * Rows already removed from dataList by the confirm dialog. Only their "code" values are
		 * used here.
		 */
		private List<Map<String, String>> list;
		public DeleteDataThread(List<Map<String, String>> list){
			this.list = list;
		}
		@Override
		public void run() {
			try {
				Map<String, Map<String, String>> zxMap = (LinkedHashMap<String, Map<String, String>>) BackData
						.get("zixuan");
				// If no stored map exists, nothing is removed and no request is sent.
				if (zxMap != null){
					for (Map<String, String> map : list) {
						zxMap.remove(map.get("code"));
					}
					//根据服务器存储自选类型，来确定是否跟服务器交互
					if (("4").equals(mCache.getAsString("type"))) {
						BackData.put("code", zxMap);
						handler.obtainMessage(4097, null)
								.sendToTarget();
						new SocketToast(context).msg("删除成功");
					}else {
						JSONArray jsonArray = new JSONArray();
						Iterator<String> it = zxMap.keySet().iterator();
						Map<String, String> map = null;
						JSONObject js = null;
						while (it.hasNext()) {
							map = (LinkedHashMap<String, String>) zxMap.get(it.next());
							js = new JSONObject(map);
							jsonArray.put(js);
						}
						AESCrypt crypt = new AESCrypt("AES_KEY_PLACEHOLDER");
						String code = crypt.encrypt(jsonArray.toString());
						code = URLEncoder.encode(code);
						try {
							String parmas = "token=" + mCache.getAsString("token")
									+ "&code=" + code;
							String result = GetPostUtil
									.sendPost("http://www.stockapp.example/services/saveFavorite", parmas);
							JSONObject jsonObject = new JSONObject(result);
							mycode = jsonObject.getInt("returnCode");
							// On 200, dataList is swept for flagged rows again, then the refresh
							// message and a success toast follow.
							if (mycode == 200) {
								Iterator<Map<String, String>> iterator = dataList.iterator();
								while (iterator.hasNext()) {
									temp = iterator.next();
									if (temp.get("flag").equals("true")) {
										iterator.remove();
									}
								}
								handler.obtainMessage(4097, null)
										.sendToTarget();
								new SocketToast(context).msg("删除成功");
								
							} else if (mycode == 400) {
								new SocketToast(context).msg("删除失败");
							}
						} catch (HTTPPostTimeOutException e) {
							
						} catch (JSONException e){
							
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
