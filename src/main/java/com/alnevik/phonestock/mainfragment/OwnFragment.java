/*
 * Builds the personal-account screen: onCreateView inflates the layout and init binds its rows,
 * registering this fragment as their click listener. onClick sends each row to an activity, to a
 * browser URL read from mAcache, or into the call flow. The call flow runs requestPermission, then
 * either callPhone directly or onRequestPermissionsResult and then callPhone. The nickname label
 * is filled from BackData in init, again in onActivityResult, and again each time the fragment
 * becomes visible. The static ownFragment is set in onCreate and used by setUserVisibleHint.
 */
package com.alnevik.phonestock.mainfragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AccountActivity;
import com.alnevik.phonestock.deals.Deal_No_Open;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.owns.AboutActivity;
import com.alnevik.phonestock.owns.CircleImg;
import com.alnevik.phonestock.owns.GeRenZiLiao;
import com.alnevik.phonestock.owns.SheZhi;
import com.alnevik.phonestock.utils.LogUtils;

public class OwnFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Static handle to the most recently created instance, assigned in onCreate; a newer instance
	 * replaces the older one here.
	 */
	public static OwnFragment ownFragment;
	private ImageView xiaoxi,fatie;
	private TextView zhanghu,meigu,shezhi,bangzhu,kefu,guanwang,guanyu;
	private LinearLayout llmeigu,llshezhi,llbangzhu,llkefu,llguanwang,llguanyu,lltouxiang,llyijian;
	/**
	 * Matched in onRequestPermissionsResult; any other code is handed to the superclass there.
	 */
	public static final int CALL_PHONE_REQ_CODE = 10;
	private LinearLayout touxiang;
	private CircleImg zhaopian;
	private FragmentManager fragmentManager;
	private Context mContext;
    private String wodetouxiang;
    private String nicheng;
    private String myNewpicture;
    private Context context;
    private FragmentTransaction transaction;
	/**
	 * Request code for the profile activity opened from the avatar row; onActivityResult does not
	 * check it, so any returned result refreshes the nickname.
	 */
	private static final int REQUESTCODE_MYTOUXIANG=6;
    @Override
	public void onCreate(Bundle savedInstanceState) {

       super.onCreate(savedInstanceState);
       ownFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_own, container, false);
		if(view != null){
			fragmentManager = getFragmentManager();
			// init needs the inflated view, since every widget it binds is looked up inside it.
			init(view);
		}
		return view;

	}

	private void loadImg(){

	}

	/**
	 * 初始化
	 */
	public void init(View view){
		lltouxiang = (LinearLayout)view.findViewById(R.id.own_linear_touxiang);
		llmeigu=(LinearLayout)view.findViewById(R.id.own_linear_meigu);
		llshezhi=(LinearLayout)view.findViewById(R.id.own_linear_shezhi);
		llbangzhu=(LinearLayout)view.findViewById(R.id.own_linear_bangzhu);
		llkefu=(LinearLayout)view.findViewById(R.id.own_linear_kefu);
		llguanwang=(LinearLayout)view.findViewById(R.id.own_linear_guanwang);
		llguanyu=(LinearLayout)view.findViewById(R.id.own_linear_guanyu);
		
		zhaopian=(CircleImg)view.findViewById(R.id.own_touxiang_own);
		xiaoxi=(ImageView)view.findViewById(R.id.own_title_xiaoxi);
		zhanghu=(TextView)view.findViewById(R.id.own_nicheng_own);
		// A nickname is shown only when it is non-blank and the type is present and not "4"; for
		// example type "4" with nickname "Tom" shows empty text, as does a missing type.
		if (BackData.get("nick_name")!=null
				&&!BackData.get("nick_name").toString().trim().equals("")) {
			if(BackData.get("type")==null || BackData.get("type").toString().trim().equals("4")) {
				zhanghu.setText("");
			}else {
				zhanghu.setText(BackData.get("nick_name").toString().trim());
			}
		}else {
			zhanghu.setText("");
		}

		meigu=(TextView)view.findViewById(R.id.own_meiguzhanghu);
		shezhi=(TextView)view.findViewById(R.id.own_shezhi);
		bangzhu=(TextView)view.findViewById(R.id.own_bangzhuzhongxin);
		kefu=(TextView)view.findViewById(R.id.own_lianxikefu);
		guanwang=(TextView)view.findViewById(R.id.own_fangwenguanwang);
		guanyu=(TextView)view.findViewById(R.id.own_guanyu);
		lltouxiang.setOnClickListener(this);
		llmeigu.setOnClickListener(this);
		llshezhi.setOnClickListener(this);
		llbangzhu.setOnClickListener(this);
		llkefu.setOnClickListener(this);
		llguanwang.setOnClickListener(this);
		llguanyu.setOnClickListener(this);
		xiaoxi.setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.own_linear_touxiang:
			// Only account types "1" and "3" open the profile page; with such a type but no cached
			// nick_name the click does nothing and shows no message.
			if("1".equals(mAcache.getAsString("type")) || "3".equals(mAcache.getAsString("type"))){
				if (mAcache.getAsString("nick_name") != null) {
					intent = new Intent(getActivity(), GeRenZiLiao.class);
					intent.putExtra("ownResultNiCheng", mAcache.getAsString("nick_name") );
					intent.putExtra("ownResultPicture", mAcache.getAsString("imgurl") );
					// The result comes back to onActivityResult, which re-reads the nickname so an
					// edited name shows at once.
					startActivityForResult(intent,REQUESTCODE_MYTOUXIANG);
				}
			}else {
				Toast.makeText(getActivity(), "请先开通账户!", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.own_linear_meigu:
			// The same type rule picks the account page for types "1" and "3" and the not-opened
			// page for every other type, including a missing one.
			if("1".equals(mAcache.getAsString("type")) || "3".equals(mAcache.getAsString("type"))){
				intent = new Intent(getActivity(),AccountActivity.class);
				startActivity(intent);	
			}else {
				intent = new Intent(getActivity(),Deal_No_Open.class);
				startActivity(intent);
			}
			
			break;
			
		case R.id.own_linear_shezhi:
			intent = new Intent(getActivity(),SheZhi.class);
			startActivity(intent);
			break;
			
		case R.id.own_linear_bangzhu:
			// The URL is read from the cache on each click and opened with a VIEW intent, so the
			// system chooses the app that handles it.
			String bangzhuHttp = mAcache.getAsString("contactUrl");
			intent = new Intent();
			intent.setData(Uri.parse(bangzhuHttp));
			intent.setAction("android.intent.action.VIEW");
			startActivity(intent);
			break;
			case R.id.own_linear_kefu:
				requestPermission();
				break;
			case R.id.own_linear_guanwang:
				String guanwangHttp = mAcache.getAsString("indexUrl");
				intent = new Intent();
				intent.setData(Uri.parse(guanwangHttp));
				intent.setAction("android.intent.action.VIEW");
				startActivity(intent);
				break;

			case R.id.own_linear_guanyu:
				intent = new Intent(getActivity(),AboutActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	 @Override
	    public void onActivityResult(int requestcode,int resultcode,Intent data) {
		 LogUtils.e("LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
	        // Unlike init, this refresh does not look at the type, so a type "4" user with a
	        // nickname sees it after returning.
	        if (BackData.get("nick_name")!=null
					&&!BackData.get("nick_name").toString().trim().equals("")) {
				zhanghu.setText(BackData.get("nick_name").toString().trim());
			}else {
				zhanghu.setText("");
			}
	            
	    }
	public void callPhone() {
		// The dialog has two buttons: neutral only cancels, and positive starts the dial action.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("拨打客服电话: 400-000-0000");
		builder.setNeutralButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("tel:" + "400-000-0000");
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
					}
				});
		builder.show();
	}

	/**
	 * 请求拨打电话权限，已授权则直接弹出拨号框
	 */
	public void requestPermission() {
		// If the permission is missing, the dialog waits for onRequestPermissionsResult under
		// CALL_PHONE_REQ_CODE.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
			// The fragment's own requestPermissions is used so the answer is delivered to this
			// fragment's onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQ_CODE);
		}else {
			// With the permission already granted the confirmation dialog appears at once.
			callPhone();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CALL_PHONE_REQ_CODE:
				// An empty grantResults, as when the request is interrupted, is treated like a
				// denial.
				if (grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callPhone();
				}else {
					Toast.makeText(getActivity(), "获取权限失败，请重新获取!", Toast.LENGTH_SHORT).show();
					// After a denial the toast shows and the permission is requested again
					// straight away, unless the user asked not to be asked again.
					if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
						requestPermission();
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if(!isVisibleToUser){
			getFragmentManager().beginTransaction().remove(ownFragment);
			getFragmentManager().beginTransaction().commit();
		}else {
			// On becoming visible the nickname is re-read with the same non-blank check as
			// onActivityResult and no type check.
			if (BackData.get("nick_name")!=null
					&&!BackData.get("nick_name").toString().trim().equals("")) {
				zhanghu.setText(BackData.get("nick_name").toString().trim());
			}else {
				zhanghu.setText("");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
