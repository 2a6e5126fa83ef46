/*
 * Base for the app's fragments. onCreate captures the host activity as mContext, the app-wide
 * ACache and the MyApplication instance. The class also offers activity jumps and an optional
 * loading dialog. show and hide do nothing until an initLoadingDialog overload has created the
 * dialog.
 */
package com.alnevik.phonestock.mainfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mydialog.LoadingDialog;

public class BaseFragment extends Fragment {
	protected Context mContext;
	public MyApplication mainApplication;
	private LoadingDialog loadingDialog;
	public ACache mAcache;
	protected View layoutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mAcache = ACache.get(MyApplication.getAppInstance().getBaseContext());
		mainApplication = (MyApplication) getActivity().getApplication();
	}
	public void JumpActivity(Class<?> actvity){
		Intent intent = new Intent(mContext, actvity);
		startActivity(intent);
	}
	public void JumpActivity(Class<?> actvity,boolean isfinish){
		Intent intent = new Intent(mContext, actvity);
		startActivity(intent);
		// The cast requires the fragment to be attached to an Activity; finishing it after
		// startActivity closes the current screen.
		if(isfinish)((Activity)mContext).finish();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	public void initLoadingDialog(){
		loadingDialog = new LoadingDialog(mContext,R.layout.dialogloading);
	}
	public void initLoadingDialog(int layoutResId){
		loadingDialog = new LoadingDialog(mContext,layoutResId);
	}
	public void show(){
		if(loadingDialog!=null){
			// The dialog ignores back and outside touches, so only hide dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}
	}
	public void hide(){
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
	}
}
