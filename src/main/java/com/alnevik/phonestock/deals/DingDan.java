/*
 * Hosts three order-list fragments in a ViewPager under three title tabs, with an underline image
 * that slides beneath the selected tab. onCreate builds everything in a fixed order: tabs,
 * underline geometry, fragment list, then the pager, because InitViewPager uses all of the earlier
 * results. Tapping a tab only changes the pager page. MyOnPageChangeListener then recolors the
 * tabs and animates the underline from the previous tab, which it tracks in currIndex. onDestroy
 * deregisters the activity from MyApplication and sets MyApplication.isFooteruse back to true.
 */
package com.alnevik.phonestock.deals;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.adapter.OrderAdapter;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mainfragment.Deal_Yes_Fragment;

import java.util.ArrayList;

/**
 * 订单
 */
public class DingDan extends FragmentActivity{
	public static final String TAG = "MainActivity";
	public static final int width = 0;

	TranslateAnimation animation;
	private ImageView cursor;

	private TextView tv1, tv2, tv3;
	private ArrayList<Fragment> fragmentArrayList;
	private FragmentManager fragmentManager;
	private OrderAdapter orderAdapter;
	private ViewPager mViewPager;
	private ImageView fanhui;
	public Context context;

	/**
	 * These are the x offsets of the underline beneath the second and third tabs, computed in
	 * InitImageView.
	 */
	private int position_one;
	private int position_two;
	Resources resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_dingdan);
		MyApplication.getAppInstance().addActivity(this);
		resources = getResources();
		fanhui = (ImageView) findViewById(R.id.deal_deal_yes_title_fanhui);
		// The back arrow finishes this activity, returning to whatever lies beneath it.
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent();
				intent.setClass(DingDan.this, Deal_Yes_Fragment.class);
				DingDan.this.finish();
			}
		});
		// The order matters: InitViewPager reads tv1, cursor, offset, position_one,
		// fragmentArrayList and fragmentManager, all of which these first three calls set. Running
		// it earlier would fail on null views.
		InitTextView();
		InitImageView();
		InitFragment();//创建fragment并以arraylist存放
		InitViewPager();


	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	// View事件监听
	private void InitTextView() {
		tv1 = (TextView) findViewById(R.id.deal_deal_dingdan_tv_1);
		tv2 = (TextView) findViewById(R.id.deal_deal_dingdan_tv_2);
		tv3 = (TextView) findViewById(R.id.deal_deal_dingdan_tv_3);



		// Each listener holds a page index from 0 to 2, matching the order in which InitFragment
		// adds the fragments.
		tv1.setOnClickListener(new MyOnClickListener(0));
		tv2.setOnClickListener(new MyOnClickListener(1));
		tv3.setOnClickListener(new MyOnClickListener(2));
	}

	/**
	 * 初始化viewpager组件
	 */
	private void InitViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.deal_dela_dingdan_vpager);
		// Pages appear in the order of fragmentArrayList, so tab i shows fragment i.
		mViewPager.setAdapter(new MFragmentPagerAdapter(fragmentManager,fragmentArrayList));
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// A zero-length animation from position_one to offset, with fill-after, puts the underline
		// under the first tab at startup. The first tab is then marked yellow as the selected one.
		animation = new TranslateAnimation(position_one, offset, 0, 0);
		tv1.setTextColor(resources.getColor(R.color.yellow));
		animation.setFillAfter(true);
		animation.setDuration(0);
		cursor.startAnimation(animation);
	}

	private int bmpW;
	private int offset = 0;
	/**
	 * The index of the tab the underline currently sits under. onPageSelected reads it as the
	 * animation's start point before overwriting it.
	 */
	private int currIndex = 0;
	/**
	 * The tab count used to split the screen width. It must equal the number of tabs and
	 * fragments, which is three.
	 */
	private int num = 3;

	private int bottomLineWidth;

	/**
	 * 初始化动画 布局
	 */
	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.deal_dingdan_guangbiao);
		// This reads the width declared in the layout, which must be a fixed pixel size.
		// MATCH_PARENT (-1) or WRAP_CONTENT (-2) would throw off the offset calculation.
		bottomLineWidth = cursor.getLayoutParams().width;
		// 获取分辨率。
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 得到手机屏幕的宽度。
		int screenW = dm.widthPixels;
		// 该偏移量是光标的位置减去长度的。
		offset = (screenW / num - bottomLineWidth) / 2;

		// Each further tab adds one tab width: with the numbers above, position_one = 120 + 360 =
		// 480 and position_two = 480 + 360 = 840.
		position_one = offset + screenW / num;
		position_two = position_one + screenW / num;

	}

	/**
	 * 初始化Fragment组件
	 */
	private void InitFragment() {
		fragmentArrayList = new ArrayList<Fragment>();
		fragmentArrayList.add(new DingDan_daichengjiao());
		fragmentArrayList.add(new DingDan_yichengjiao());
		fragmentArrayList.add(new DingDan_yichexiao());
		fragmentManager = getSupportFragmentManager();
	}

	/**
	 * 设置下滑线图片的宽
	 */
	private void setBmpW(ImageView target, int mWidth) {
		ViewGroup.LayoutParams para = target.getLayoutParams();
		para.width = mWidth;
		target.setLayoutParams(para);
	}

	/**
	 * 重置颜色
	 */
	private void resetTextViewTextColor() {//设置字体颜色
		// Turns all three tabs white so that only the one recolored right after shows yellow.
		tv1.setTextColor(getResources().getColor(R.color.white));
		tv2.setTextColor(getResources().getColor(R.color.white));
		tv3.setTextColor(getResources().getColor(R.color.white));

	}

	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		// Resets the shared application flag while leaving this screen, before the base class runs
		// its teardown.
		MyApplication.isFooteruse=true;
		super.onDestroy();
	}




	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// The underline and tab colors are not changed here; they update in
			// MyOnPageChangeListener when the pager reports the new page.
			mViewPager.setCurrentItem(index);

		}

	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// Each case picks the start x from the previous tab (currIndex) and the end x from the
			// new one. For example, moving from page 0 to page 2 slides from offset to
			// position_two, which is 120 to 840 in the example above.
			switch (position) {
			// 切换到第一个标签
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,offset, 0, 0);
					resetTextViewTextColor();
					tv1.setTextColor(getResources().getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,offset, 0, 0);
					resetTextViewTextColor();
					tv1.setTextColor(getResources().getColor(R.color.yellow));
				}
				break;
			case 1:

				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one , 0, 0);
					resetTextViewTextColor();
					tv2.setTextColor(getResources().getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,position_one , 0, 0);
					resetTextViewTextColor();
					tv2.setTextColor(getResources().getColor(R.color.yellow));
				}
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0,0);
					resetTextViewTextColor();
					tv3.setTextColor(getResources().getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two, 0,0);
					resetTextViewTextColor();
					tv3.setTextColor(getResources().getColor(R.color.yellow));
				}
				break;
			}
			// This runs after the switch because every start point above depends on the previous
			// value of currIndex.
			currIndex = position;
			// TranslateAnimation moves only the drawing, not the view's layout, so fill-after
			// keeps the underline at its end position once the 300 ms slide finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

	}

}
