/*
 * Adds nothing to MyFragmentPagerAdapter: it passes the fragment manager and the page list to the
 * superclass, so all paging behaviour comes from there.
 */
package com.alnevik.phonestock.deals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alnevik.phonestock.news.MyFragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 订单页的ViewPager适配器：与资讯、行情页共用同一个Fragment列表适配器
 */
public class MFragmentPagerAdapter extends MyFragmentPagerAdapter {

	public MFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm, fragmentList);
	}
}
