package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.Utils;

import java.util.ArrayList;

/**
 * K线图和成交量组合
 */
public class KchartsTouchLinearLayout extends LinearLayout implements DayKChartView.SetMaxMinVolumeInterface {
	Context mContext;

	/** 路尺图容器 */
	public DayKChartView kChartView;
	/** 分开的路尺图的高度 */
	private int viewHight = 0;
	float MaxVolume;
	float MinVolume;
	/** 成交量图表 */
	DayKChartVolumeView volumeChartView;
	DayKChartView.kChartToBottomListener toBottomListener;
	ArrayList<Datas> kDatas;
	/** The rest of the last setKData call, passed on with kDatas at the first measure */
	boolean analysis;
	Handler mhandler;

	public KchartsTouchLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public KchartsTouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public KchartsTouchLinearLayout(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.mContext = context;
		viewHight = Utils.dip2px(mContext, 240);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();

			// Children are wired only when there are exactly two: a DayKChartView first, then a
			// DayKChartVolumeView, or the casts throw. This runs on every measure pass, so the
			// bottom listener must be set before layout. Data set before the first pass is passed
			// on once the children are wired.
			if (childCount == 2) {
				boolean wired = kChartView != null;
				kChartView = (DayKChartView) this.getChildAt(0);
				kChartView.setAxisYLineCount(5);
				kChartView.setMaxValueColor(Color.WHITE);
				kChartView.setMinValueColor(Color.WHITE);
				kChartView.setkChartBottomListener(toBottomListener);
				kChartView.setMaxMinVolumeInter(this);
				volumeChartView = (DayKChartVolumeView) this.getChildAt(1);
				volumeChartView.setAxisYLineCount(2);
				volumeChartView.setMaxValueColor(Color.WHITE);
				volumeChartView.setMinValueColor(Color.WHITE);
				if (!wired && kDatas != null) {
					setKData(kDatas, analysis, mhandler);
				}
			}

	}

	public void setKData(ArrayList<Datas> kDatas, boolean analysis, Handler mhandler) {
		try {
			this.kDatas = kDatas;
			this.analysis = analysis;
			this.mhandler = mhandler;
			// Before the first measure the children are unset. The data is then stored and passed
			// on by onMeasure.
			if (kChartView == null || volumeChartView == null) {
				LogUtils.e("kChartView is null");
				return;
			}
			// Resets the volume crosshair point on every new data set.
			volumeChartView.setTouchPoint(new PointF(0, 0));
			kChartView.setKData(kDatas, analysis, mhandler);
			volumeChartView.setKData(kDatas);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public void loadNextKData(ArrayList<Datas> kDatas, int added, boolean analysis, Handler handler) {
		try {
			if (kChartView == null || volumeChartView == null) {
				LogUtils.e("kChartView is null");
				return;
			}
			volumeChartView.setTouchPoint(new PointF(0, 0));
			kChartView.loadNextPageKData(kDatas, added, analysis, handler);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes every touch away from the children. All gestures reach onTouchEvent and go to the
		// K chart only.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// kChartView is null until the first measure.
		kChartView.setOnTouchEvent(event);
		return true;
	}

	public void setkChartBottomListener(DayKChartView.kChartToBottomListener toBottomListener) {
		this.toBottomListener = toBottomListener;
	}

	public void setCurrentArrayLeftLocation(int translationX) {
		// New left index is current + offset - 1. For example, 20 and 5 give 24.
		translationX = kChartView.getCurrentArrayLeftLocation() + translationX - 1;
		kChartView.setCurrentArrayLeftLocation(translationX);
	}

	public void setOnKLineListener(DayKChartView.KLineListener lineListener) {
		kChartView.setOnKLineListener(lineListener);
	}

	@Override
	public void setMaxMinVolumeInterValue(float MaxVolume, float MinVolume) {
		this.MaxVolume = MaxVolume;
		this.MinVolume = MinVolume;
		// Called back by the K chart so the volume axis follows the visible range.
		volumeChartView.setMaxAndMinValue(MaxVolume, MinVolume);
	}
}
