/*
 * The no-account trading screen: its button opens the URL cached under "openAccountUrl" in the
 * inherited mAcache, using an ACTION_VIEW intent.
 */
package com.alnevik.phonestock.mainfragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnevik.phonestock.R;

/**
 * 交易：未开户，点击按钮打开开户页面
 */
public class Deal_No_Fragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deal_no, container, false);
		view.findViewById(R.id.deal_no_kaihu_bt).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any failure, such as no app being able to handle the URI, is caught and the tap has no
		// effect.
		try {
			// 开户跳转
			Intent intent = new Intent();
			intent.setData(Uri.parse(mAcache.getAsString("openAccountUrl") + ""));
			intent.setAction("android.intent.action.VIEW");
			startActivity(intent);
		} catch (Exception e) {
		}
	}
}
