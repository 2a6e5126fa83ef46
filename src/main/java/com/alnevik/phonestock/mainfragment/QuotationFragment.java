/*
 * Shows market quotations as seven swipeable pages under a row of seven text labels, with an
 * underline image that slides to the label of the selected page. onCreateView works out the cursor
 * positions from the screen width, hooks each label and the search bar to clicks, and builds the
 * pager. When a page is selected, the underline moves from the previous page's slot to the new
 * one, the matching label turns yellow, and the index is written to the inherited mAcache under
 * "currIndex". onHiddenChanged and onStop read that cached index back to set flags on
 * MarketListTask.marketListTaskZx and the cache keys "quotationState" and "quotationStateHK".
 * Showing the fragment again resets the pager, labels and cursor to page 0.
 */
package com.alnevik.phonestock.mainfragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.SearchActivity;
import com.alnevik.phonestock.news.MyFragmentPagerAdapter;
import com.alnevik.phonestock.quotations.AGuFragment;
import com.alnevik.phonestock.quotations.BaiYinFragment;
import com.alnevik.phonestock.quotations.GangGuFragment;
import com.alnevik.phonestock.quotations.HuangJinFragment;
import com.alnevik.phonestock.quotations.MarketListTask;
import com.alnevik.phonestock.quotations.MeiGuFragment;
import com.alnevik.phonestock.quotations.WaiHuiFragment;
import com.alnevik.phonestock.quotations.YuanYouFragment;

import java.util.ArrayList;

public class QuotationFragment extends BaseFragment {

	//主界面下方行情中可滑动的页的总数num
	public static final int num = 7;
	public static final int width = 0;
	
	private ViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	/**
	 * The underline cursor. InitWidth reads its layout params width as the cursor width, and every
	 * animation in this class moves it only along x.
	 */
	private ImageView ivBottomLine;
	private TextView tvHuangJin, tvYuanYou, tvBaiYin, tvMeiGu, tvAGu,tvGangGu,tvWaiHui;
	private LinearLayout linearLayout;
	/**
	 * Index of the last selected page. onPageSelected uses it as the start of the cursor move
	 * before overwriting it, so it must always match the pager's real page.
	 */
	private int currIndex = 0;
	private int bottomLineWidth;
	/**
	 * Left margin that centres the cursor inside one label slot. It is also the cursor's x for
	 * page 0.
	 */
	private int offset = 0;
	/**
	 * Cursor x for pages 1 to 6. Each lies one more slot width past offset.
	 */
	private int position_one, position_two, position_three, position_four, position_five,position_six;
	/**
	 * Shared by onCreateView and onHiddenChanged; onPageSelected builds its own local animation
	 * instead.
	 */
	TranslateAnimation animation;
	
	private static int ZIXUAN_SELECT = 0;
	
	Fragment huangJinPage, yuanYouPage, baiYinPage, aGuPage, meiGuPage,gangGuPage,waiHuiPage;

	/**
	 * Captured in onCreateView, so it is null until the view has been created.
	 */
	Resources resources;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout_* attributes are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.fragment_quotation, null);
		if (view != null) {

			resources = getResources();
			// Runs first because the initial cursor animation below reads the offset and
			// position_one values it computes.
			InitWidth(view);
			InitTextView(view);
			InitViewPager(view);

			// A zero-length move from slot one to offset, with fill-after, parks the cursor under
			// the first label at once, matching page 0 chosen in InitViewPager.
			animation = new TranslateAnimation(position_one, offset, 0, 0);
			tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
			animation.setFillAfter(true);
			animation.setDuration(0);
			ivBottomLine.startAnimation(animation);

		}
		return view;
	}

	/**
	 * 初始化TextView
	 */
	private void InitTextView(View parentView) {

		tvHuangJin = (TextView) parentView.findViewById(R.id.huangjin_stock_tv);
		tvYuanYou = (TextView) parentView.findViewById(R.id.yuanyou_stock_tv);
		tvBaiYin = (TextView) parentView.findViewById(R.id.baiyin_stock_tv);
		tvMeiGu = (TextView) parentView.findViewById(R.id.meigu_stock_tv);
		tvAGu = (TextView) parentView.findViewById(R.id.agu_stock_tv);
		tvGangGu = (TextView) parentView.findViewById(R.id.ganggu_stock_tv);
		tvWaiHui = (TextView) parentView.findViewById(R.id.waihui_stock_tv);
		
		linearLayout = (LinearLayout) parentView
				.findViewById(R.id.search_quotation_linear);

		// Each index is a page position in fragmentsList, not the label's order on screen. tvAGu
		// gets 3 and tvMeiGu gets 4 because aGuPage is added before meiGuPage.
		tvHuangJin.setOnClickListener(new MyOnClickListener(0));
		tvYuanYou.setOnClickListener(new MyOnClickListener(1));
		tvBaiYin.setOnClickListener(new MyOnClickListener(2));
		tvAGu.setOnClickListener(new MyOnClickListener(3));
		tvMeiGu.setOnClickListener(new MyOnClickListener(4));
		tvGangGu.setOnClickListener(new MyOnClickListener(5));
		tvWaiHui.setOnClickListener(new MyOnClickListener(6));

		// 搜索
		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						SearchActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager(View parentView) {

		mPager = (ViewPager) parentView.findViewById(R.id.quotation_vpager);
		// The order of the adds fixes each page's position. MyOnClickListener, the cases in
		// onPageSelected and the cached "currIndex" strings all depend on this order.
		fragmentsList = new ArrayList<Fragment>();
		huangJinPage = new HuangJinFragment();
		yuanYouPage = new YuanYouFragment();
		baiYinPage = new BaiYinFragment();
		aGuPage = new AGuFragment();
		meiGuPage = new MeiGuFragment();
		gangGuPage = new GangGuFragment();
		waiHuiPage = new WaiHuiFragment();
		fragmentsList.add(huangJinPage);
		fragmentsList.add(yuanYouPage);
		fragmentsList.add(baiYinPage);
		fragmentsList.add(aGuPage);
		fragmentsList.add(meiGuPage);
		fragmentsList.add(gangGuPage);
		fragmentsList.add(waiHuiPage);
		// The child fragment manager nests the pages inside this fragment instead of the activity.
		mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(),
				fragmentsList));
		mPager.setCurrentItem(0);
		// The listener is registered after setCurrentItem(0), so the initial selection never
		// reaches onPageSelected and currIndex keeps its starting value of 0.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	/**
	 * 根据屏幕宽度计算下方滑动光标在各页的位置
	 */
	private void InitWidth(View parentView) {

		ivBottomLine = (ImageView) parentView.findViewById(R.id.hangqing_guangbiao);

		// The arithmetic uses whatever the params hold. For wrap_content or match_parent that is a
		// negative constant, not a measured width.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// The screen is split into num equal slots using integer division. Example: a width of
		// 1080 and a cursor of 100 give a slot of 154 and offset (154-100)/2 = 27. Then
		// position_one = 181 and position_six = 27+924 = 951, and the 2 px remainder is dropped. A
		// cursor wider than one slot makes offset negative.
		offset = ((screenW / num) - bottomLineWidth) / 2;
		position_one = offset + (screenW / num);
		position_two = offset + (screenW / num) * 2;
		position_three = offset + (screenW / num) * 3;
		position_four = offset + (screenW / num) * 4;
		position_five = offset + (screenW / num) * 5;
		position_six = offset + (screenW / num) * 6;

	}

	// 重设Lable的宽度便于滑动
	private void setBmpW(ImageView lable, int mwidth) {
		// Changes the width on the image's existing params object, then sets the params back so
		// the view is laid out again with the new width.
		ViewGroup.LayoutParams linearParams = lable.getLayoutParams();
		linearParams.width = mwidth;
		lable.setLayoutParams(linearParams);
	}

	/**
	 * 重设置标签
	 */
	private void resetTextViewTextColor() {

		// Turns all seven labels white. Callers then colour just the selected one yellow, which is
		// why this always runs first.
		tvHuangJin.setTextColor(getResources().getColor(R.color.white));
		tvYuanYou.setTextColor(getResources().getColor(R.color.white));
		tvBaiYin.setTextColor(getResources().getColor(R.color.white));
		tvMeiGu.setTextColor(getResources().getColor(R.color.white));
		tvAGu.setTextColor(getResources().getColor(R.color.white));
		tvGangGu.setTextColor(getResources().getColor(R.color.white));
		tvWaiHui.setTextColor(getResources().getColor(R.color.white));

	}

	/**
	 * 监听ViewPager的翻页效果
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Filled by at most one branch below. Each branch pairs the slot of the old currIndex
			// with the slot of the new position.
			Animation animation = null;
			// The outer case is the target page and the inner test is the page being left.
			// Example: moving from page 2 to page 5 builds TranslateAnimation(position_two,
			// position_five), which slides the cursor three slots right. The deltas are relative
			// to the cursor's laid-out left edge.
			switch (position) {
			case 0:
				// The index is cached as a string. onHiddenChanged and onStop compare it against
				// "3" and "5".
				mAcache.put("currIndex", "0");
				if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, offset, 0, 0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, offset, 0, 0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three, offset, 0,
							0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four, offset, 0, 0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five, offset, 0, 0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six, offset, 0, 0);
					resetTextViewTextColor();
					tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
			case 1:
				mAcache.put("currIndex", "1");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_one, 0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_one,
							0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_one, 0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four,
							position_one, 0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five,
							position_one, 0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six,
							position_one, 0, 0);
					resetTextViewTextColor();
					tvYuanYou.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
			case 2:
				mAcache.put("currIndex", "2");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two,
							0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_two, 0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four,
							position_two, 0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five,
							position_two, 0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six,
							position_two, 0, 0);
					resetTextViewTextColor();
					tvBaiYin.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
			case 3:
				mAcache.put("currIndex", "3");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_three, 0,
							0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,
							position_three, 0, 0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_three, 0, 0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four,
							position_three, 0, 0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five,
							position_three, 0, 0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six,
							position_three, 0, 0);
					resetTextViewTextColor();
					tvAGu.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
			case 4:
				mAcache.put("currIndex", "4");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_four, 0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_four,
							0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_four, 0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_four, 0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five,
							position_four, 0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six,
							position_four, 0, 0);
					resetTextViewTextColor();
					tvMeiGu.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
				
			case 5:
				mAcache.put("currIndex", "5");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_five, 0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_five,
							0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_five, 0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_five, 0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four,
							position_five, 0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 6) {
					animation = new TranslateAnimation(position_six,
							position_five, 0, 0);
					resetTextViewTextColor();
					tvGangGu.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
				
			case 6:
				mAcache.put("currIndex", "6");
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_six, 0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_six,
							0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one,
							position_six, 0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 3) {
					animation = new TranslateAnimation(position_three,
							position_six, 0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 4) {
					animation = new TranslateAnimation(position_four,
							position_six, 0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				} else if (currIndex == 5) {
					animation = new TranslateAnimation(position_five,
							position_six, 0, 0);
					resetTextViewTextColor();
					tvWaiHui.setTextColor(resources.getColor(R.color.yellow));
				}
				
				break;
			}
			// Updated only after the switch, because every branch reads the old value to pick the
			// start of the move.
			currIndex = position;
			// Fill-after keeps the cursor at the end slot; without it the cursor snaps back to its
			// layout position. Each change of page then takes 300 ms.
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);

		}
	}

	/**
	 * 点击行情里头的文字跳转界面
	 */
	public class MyOnClickListener implements View.OnClickListener {

		/**
		 * Page position this label selects, fixed when the listener is created.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// If the index differs from the current page, the pager calls onPageSelected, which
			// moves the cursor and recolours the labels. If it is already the current page,
			// nothing changes.
			mPager.setCurrentItem(index);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes each result on to every page, because the pages are child fragments of this one.
		// fragmentsList is only filled once the view has been created.
		for (Fragment fragment : fragmentsList) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On hiding, a flag is set only when the cached page is 3 (stopThread) or 5
		// (stopThreadHK), and only if the static task instance exists. Any other cached page, or
		// no cached page, leaves both flags as they are.
		if (hidden) {
			if (mAcache.getAsString("currIndex") != null
					&& "3".equals(mAcache.getAsString("currIndex"))) {
				if (MarketListTask.marketListTaskZx != null) {
					MarketListTask.marketListTaskZx.stopThread = false; // 隐藏的时候不需要继续请求A股数据
				}
			} else if (mAcache.getAsString("currIndex") != null
					&& "5".equals(mAcache.getAsString("currIndex"))) {
				if (MarketListTask.marketListTaskZx != null) {
					MarketListTask.marketListTaskZx.stopThreadHK = false; // 隐藏的时候不需要继续请求港股数据
				}
			}
		} else {
			
			// On showing, the cursor jumps straight to the first slot and the labels are
			// recoloured by hand, because switching the page alone would not restyle them if the
			// pager were already on page 0.
			animation = new TranslateAnimation(position_one, offset, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(0);
			ivBottomLine.startAnimation(animation);
			
			tvHuangJin.setTextColor(resources.getColor(R.color.yellow));
			
			tvYuanYou.setTextColor(getResources().getColor(R.color.white));
			
			tvBaiYin.setTextColor(getResources().getColor(R.color.white));
			
			tvMeiGu.setTextColor(getResources().getColor(R.color.white));
			
			tvAGu.setTextColor(getResources().getColor(R.color.white));
			
			tvWaiHui.setTextColor(getResources().getColor(R.color.white));
			
			tvGangGu.setTextColor(getResources().getColor(R.color.white));
			// If the pager was on another page, this triggers onPageSelected. That call animates
			// from the old currIndex slot, updates currIndex and writes "0" to the cache. If the
			// pager was already on page 0, no callback fires.
			mPager.setCurrentItem(0);
			
				// Called only when the static instance has been set, so the first page gets its
				// load call every time this fragment is shown again.
				if (HuangJinFragment.huangJinFragment != null) {
					HuangJinFragment.huangJinFragment.HJlazyLoad();
				}
			
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// When "checkedId" holds anything but "1", both state keys are set to "Y". When it is "1",
		// each key is set unless its own page is the cached one. Example: "checkedId" "1" with
		// "currIndex" "3" writes only "quotationStateHK". A missing "checkedId" writes nothing.
		if (mAcache.getAsString("checkedId") != null
				&& !"1".equals(mAcache.getAsString("checkedId"))) {
			
			mAcache.put("quotationState", "Y");
			mAcache.put("quotationStateHK", "Y");
		} else if (mAcache.getAsString("checkedId") != null
				&& "1".equals(mAcache.getAsString("checkedId"))) {
			// A missing "currIndex" fails both tests below, so neither key is written in that
			// case.
			if (mAcache.getAsString("currIndex") != null
					&& !"3".equals(mAcache.getAsString("currIndex"))) {
				mAcache.put("quotationState", "Y");
			}
			if (mAcache.getAsString("currIndex") != null
					&& !"5".equals(mAcache.getAsString("currIndex"))) {
				mAcache.put("quotationStateHK", "Y");
			}
			
		}
	}
}
