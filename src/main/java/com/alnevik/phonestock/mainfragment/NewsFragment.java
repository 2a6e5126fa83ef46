/*
 * The news tab: a two-page ViewPager (news list first, live feed second) with two text tabs above
 * it. Tapping a tab sets the pager's current item, and a page change recolours the tabs through
 * selectTab, so tabs and pages stay in step however the page is changed. Positions tie tvZiXun to
 * News_ZiXuan at 0 and tvZhiBo to News_ZhiBo at 1, so the list order must match the tab indexes.
 */
package com.alnevik.phonestock.mainfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.news.MyFragmentPagerAdapter;
import com.alnevik.phonestock.news.News_ZhiBo;
import com.alnevik.phonestock.news.News_ZiXuan;

import java.util.ArrayList;

/**
 * 资讯：两页，资讯列表和直播
 */
public class NewsFragment extends BaseFragment {

	private ViewPager mPager;
	private TextView tvZiXun, tvZhiBo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		tvZiXun = (TextView) view.findViewById(R.id.news_tab_zixun);
		tvZhiBo = (TextView) view.findViewById(R.id.news_tab_zhibo);
		tvZiXun.setOnClickListener(new MyOnClickListener(0));
		tvZhiBo.setOnClickListener(new MyOnClickListener(1));

		ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(new News_ZiXuan());
		fragmentsList.add(new News_ZhiBo());
		mPager = (ViewPager) view.findViewById(R.id.news_vpager);
		// 页由子FragmentManager管理，随本Fragment的生命周期
		mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Setting the item the pager already shows need not fire onPageSelected, so selectTab(0)
		// sets the first colours directly.
		mPager.setCurrentItem(0);
		selectTab(0);
		return view;
	}

	/**
	 * 选中的标签用黄色，另一个用白色
	 */
	private void selectTab(int position) {
		tvZiXun.setTextColor(getResources().getColor(position == 0 ? R.color.news_tab_selected : R.color.news_tab_normal));
		tvZhiBo.setTextColor(getResources().getColor(position == 1 ? R.color.news_tab_selected : R.color.news_tab_normal));
	}

	/**
	 * Each tab holds a fixed page index and jumps the pager there when tapped.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	}
}
