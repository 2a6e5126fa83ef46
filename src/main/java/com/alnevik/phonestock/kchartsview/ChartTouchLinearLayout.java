/*
 * Hosts a minute price chart and its volume chart, taken as the layout's first and second child,
 * feeds them price data and draws a shared crosshair from touches. History data and real-time
 * ticks widen a running price maximum and minimum and a volume maximum kept in fields, which set
 * both charts' value ranges and the width of their Y-axis titles. Touches are shifted into the
 * chart's scrolled x, matched to the nearer of two neighbouring points in minuteDatas, and that
 * point's data, time and position are pushed to both views. A gesture detector fed every event
 * adds long press, scroll and tap handling; a tap while MyApplication.isCompanyInfoActivity is set
 * opens CompanyInfoLandActivity.
 */
package com.alnevik.phonestock.kchartsview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.alnevik.phonestock.activity.CompanyInfoActivity;
import com.alnevik.phonestock.activity.CompanyInfoLandActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.CompareResult;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChartTouchLinearLayout extends LinearLayout implements GestureDetector.OnGestureListener{
	
	/**
	 * Fed every event at the end of onTouchEvent; its callbacks are the listener methods below,
	 * and onLongPress sets the flag that lets move events track the finger.
	 */
	GestureDetector mGesture;
	private Paint mPaint = MinuteKChartView.getAxisYtitlePaintFont();
	
	public ChartTouchLinearLayout(Context context) {
		super(context);
		initView(context);
		mGesture= new GestureDetector(context, this);
	}
	public ChartTouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		mGesture = new GestureDetector(context, this);
	}
	@SuppressLint("NewApi") public ChartTouchLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		mGesture = new GestureDetector(context, this);
	}
	private void initView(Context context) {
		this.context = context;
		viewHight = Utils.dip2px(context, 240);
		location = new PointLocation();
		minuteDatas = new ArrayList<Datas>();
		// lastTapTime is static, so building any instance clears the tap window for every
		// instance.
		lastTapTime = 0;
		/*当我们给定一个最小值，例如为0，那么无论我们数据中有多大的值，得到的比较差值都为0 */
		minValue =100000000;
		maxValue = 0;
		maxVolume = 0;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are cast by position, so the price chart must be child 0 and the volume view
		// child 1. This runs on every measure pass, re-reading the children and re-applying the
		// axis line counts; until a pass sees exactly two children both view fields stay null.
		if(this.getChildCount()== 2){
			minuteKChartView = (MinuteKChartView)this.getChildAt(0);
			minuteVolumeView = (MinuteVolumeView)this.getChildAt(1);
			initMinuteChart();
		}
	}
	
	private void initMinuteChart() {
		try{
			minuteKChartView.setAxisYLineCount(5);//分时图
			minuteVolumeView.setAxisYLineCount(2);//分时成交量
		}catch (Exception e) {
		}
	}
	/**
	 *  设置X轴时间标签
	 */
	public void setXTime(List<String> xtime) {
		try{
			// Labels set before the first qualifying measure pass are dropped, since the chart
			// field is still null then.
			if (xtime == null || minuteKChartView == null) {
				return;
			}
			minuteKChartView.setAxisXTitles(xtime);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	private int viewHight = 0;
	
	private int postion = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every branch works in the chart's content x: the raw touch x plus the chart's
			// horizontal scroll, which is what the points' stored x values are compared against.
			action_down_position = ev.getX() + minuteKChartView.getScrollX();
			
			// While the company info flag is set a press does not move the crosshair; taps there
			// go to onSingleTapUp instead.
			if(!MyApplication.isCompanyInfoActivity){
				minuteKChartView.setTouchPoint(new PointF(0, 0));
				minuteVolumeView.setTouchPoint(new PointF(0, 0));
				
				// Worked case: points at x 100, 110 and 120 with moveX 113 stop the loop at i = 2,
				// so end is 120 (index 2) and start is 110 (index 1).
				float moveX = ev.getX() + minuteKChartView.getScrollX();
				if (minuteDatas != null && minuteDatas.size() > 0) {
					for (int i = 0; i < minuteDatas.size(); i++) {
						float pointX = minuteDatas.get(i).getScreenXLocation();
						// End is the first point right of the touch, or else the last point, and start
						// the one before it; a touch before the first point gets the first for both.
						if (pointX > moveX || i == minuteDatas.size() - 1) {
							location.setAxisXtempEnd(pointX);
							location.setAxisXEndLocation(i);
							location.setAxisXtempStart(minuteDatas.get(Math.max(i - 1, 0)).getScreenXLocation());
							location.setAxisXStartLocation(Math.max(i - 1, 0));
							break;
						}
					}
				}
				
				// Nothing snaps until both neighbours have a positive x.
				if (location.getAxisXtempStart() > 0 && location.getAxisXtempEnd() > 0) {
					float snapX = 0.0f;
					// End minus touch against touch minus start: in the example 7 > 3, so it snaps
					// to x 110 and position 1. An exact tie goes to the end point; when both
					// neighbours are the first point, the start branch is taken.
					if (location.getAxisXtempEnd() - moveX > moveX - location.getAxisXtempStart()) {// 距离起点比较近
						snapX = location.getAxisXtempStart();
						postion = location.getAxisXStartLocation();
					} else {
						snapX = location.getAxisXtempEnd();
						postion = location.getAxisXEndLocation();
					}
					
					// 更改头部显示值
					float scaleLatestPrice = 0.0f;
					// postion is a field shared by all three handlers and keeps the last snapped
					// index between events.
					if (postion >= 0 && postion < minuteDatas.size()) {//增强容错 
						scaleLatestPrice = minuteDatas.get(postion).getScaleLatestPrice();
						minuteKChartView.setCurrentPointData(minuteDatas.get(postion), postion);
						if(!TextUtils.isEmpty(minuteDatas.get(postion).dataTime)){
							minuteKChartView.setListTime(minuteDatas.get(postion).dataTime);
						}
					}
					
					// Both views get the same point, the snapped x with the point's scaled latest
					// price as y, so the price and volume crosshairs line up; y stays 0 when the
					// index is out of range.
					minuteKChartView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
					minuteVolumeView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
				}
				
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves update the crosshair only after onLongPress has set the flag, so a plain drag
			// leaves it alone.
			if (isOnLongPress) {
				action_move_position = ev.getX() + minuteKChartView.getScrollX();
				// action_down_position is the press x or, after onLongPress, the long-press x;
				// moves within 5 px of it are ignored so small finger jitter does not shift the
				// crosshair.
				if (Math.abs(action_move_position - action_down_position) > 5) {
					float moveX = ev.getX() + minuteKChartView.getScrollX();
					if (minuteDatas != null && minuteDatas.size() > 0) {
						for (int i = 0; i < minuteDatas.size(); i++) {
							float pointX = minuteDatas.get(i).getScreenXLocation();
							// End is the first point right of the touch, or else the last point, and start
							// the one before it; a touch before the first point gets the first for both.
							if (pointX > moveX || i == minuteDatas.size() - 1) {
								location.setAxisXtempEnd(pointX);
								location.setAxisXEndLocation(i);
								location.setAxisXtempStart(minuteDatas.get(Math.max(i - 1, 0)).getScreenXLocation());
								location.setAxisXStartLocation(Math.max(i - 1, 0));
								break;
							}
						}
					}
					
					if (location.getAxisXtempStart() > 0 && location.getAxisXtempEnd() > 0) {
						float snapX = 0.0f;
						if (location.getAxisXtempEnd() - moveX > moveX - location.getAxisXtempStart()) {// 距离起点比较近
							snapX = location.getAxisXtempStart();
							postion = location.getAxisXStartLocation();
						} else {
							snapX = location.getAxisXtempEnd();
							postion = location.getAxisXEndLocation();
						}
						
						// 更改头部显示值
						float scaleLatestPrice = 0.0f;
						if (postion >= 0 && postion < minuteDatas.size()) {//增强容错 
							scaleLatestPrice = minuteDatas.get(postion).getScaleLatestPrice();
							minuteKChartView.setCurrentPointData(minuteDatas.get(postion), postion);
							if(!TextUtils.isEmpty(minuteDatas.get(postion).dataTime)){
								minuteKChartView.setListTime(minuteDatas.get(postion).dataTime);
							}
						}
						
						minuteKChartView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
						minuteVolumeView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			LogUtils.e("MotionEvent.ACTION_UP:");
			
			// Up and cancel only reset the stored positions; the touch point on both views is left
			// as it was.
			action_down_position = 0;
			action_move_position = 0;
			break;
		default:
			break;
		}
		// The detector must see every event, including down, for long press, scroll and tap
		// callbacks to fire.
		mGesture.onTouchEvent(ev);
		// Returning true claims the gesture; a view that does not consume the down event does not
		// receive the move and up events that follow it.
		return true;
	}

	private float action_down_position = 0f;
	
	private float action_move_position = 0f;
	
	private MinuteKChartView minuteKChartView;
	
	private MinuteVolumeView minuteVolumeView;
	
	private float maxValue = 0;
	/**
	 * These zeros are replaced by initView, which runs after field initializers: minValue starts
	 * at 100000000 so any real low below it takes over. maxValue, minValue and maxVolume are not
	 * reset anywhere after that, so each history load or live tick can only widen the range.
	 */
	private float minValue = 0;
	private float maxVolume = 0;
	private float minVolume = 0;
	/**
	 * Points used for snapping the crosshair: replaced by the list given to setHistoryMinuteData
	 * and appended to by setRealTimeData when a line is drawn. It is public, so outside code can
	 * also change it.
	 */
	public List<Datas> minuteDatas ;
	/**
	 * Keeps the neighbours from the last touch search until the next search overwrites them.
	 */
	private PointLocation location;
	/**
	 * Widens maxValue and minValue from each entry's high and low prices and maxVolume from its
	 * volume, then sets both views' Y-axis title width.
	 */
	private void findHistoryMaxMinValue(List<Datas> minuteDataList){
		
		for (int i = 0; i < minuteDataList.size(); i++) {
			// 找出最大值
			if (minuteDataList.get(i).highprice < 0) {
				continue;
			}
			if (minuteDataList.get(i).highprice > maxValue) {
				maxValue = minuteDataList.get(i).highprice;
			}
			// 找出最小值
			if (minuteDataList.get(i).lowprice < 0) {
				continue;
			}
			if (minuteDataList.get(i).lowprice < minValue) {
				minValue = minuteDataList.get(i).lowprice;
			}
			// 成交量大小
			if (minuteDataList.get(i).volume > maxVolume) {
				maxVolume = minuteDataList.get(i).volume;
			}
		}
		
		if(maxValue > 0){
			CompareResult compareResult = Utils.compareMaxStringWidthCount(maxValue, maxVolume);
			Paint paint = MinuteKChartView.getAxisYtitlePaintFont();
			// whichLong, called right after this in setHistoryMinuteData, recomputes both widths
			// from the value formatted with MyApplication.df, so the widths set here are replaced.
			minuteKChartView.axisYTitleWidth = paint.measureText(String.valueOf(compareResult.getMaxValue()));
			minuteVolumeView.axisYTitleWidth = minuteKChartView.axisYTitleWidth;
			
			if(MyApplication.isAmarket || MyApplication.isHKmarket){//A股和港股的成交量大于10000，并且最大值小100时需要减一个字符长度
				if(maxVolume >= 10000 && maxValue <100){
					minuteKChartView.axisYTitleWidth -= Utils.dip2px(context,10);
					minuteVolumeView.axisYTitleWidth -= Utils.dip2px(context,10);
				}
			}
		}else{//数据为空或者获取的最大值和最小值都无效都按照默认的高度显示
			minuteKChartView.axisYTitleWidth = Utils.dip2px(context,30);
			minuteVolumeView.axisYTitleWidth = Utils.dip2px(context,30);
		}
	}
	
	//设置历史分时数据
	public void setHistoryMinuteData(List<Datas> minuteDataList,Handler handler,float preClosePrice){
		try{
			// Data is applied only for a non-empty list and a positive previous close. The ranges
			// are computed first so the chart has its max and min before it gets the data; the
			// volume view's range runs from 0 to maxVolume.
			if(minuteDataList!= null && minuteDataList.size()>0 && preClosePrice >0){
				findHistoryMaxMinValue(minuteDataList);
				whichLong();
				minuteKChartView.setMaxValue(maxValue);
				minuteKChartView.setMinValue(minValue);
				minuteKChartView.setMinuteData(minuteDataList,handler,preClosePrice);
				minuteVolumeView.setMaxAndMinValue(maxVolume, 0);
				minuteVolumeView.setVolumeData(minuteDataList);
				// The list is kept by reference, so later real-time appends also land in the
				// caller's list.
				minuteDatas = minuteDataList;
			}else{
				// Any other input is reported to the caller's handler as message 4099 instead.
				handler.obtainMessage(4099).sendToTarget();
			}
		}catch(Exception e){
		}
	}
	
	//更新分时数据或者刷新分时数据
	public void setRealTimeData(Datas realTimeData,boolean isdrawLine,float preClosePrice){
		try{
			// Ticks without a positive last price are dropped before they touch any range or view.
			if(realTimeData.lastPrice<= 0){
				return;
			}
			//每次刷新数据都需要遍历最大值和最小值
			findRealMaxMinValue(realTimeData);
			// Ranges and title widths are refreshed on every tick, before the chart receives it,
			// so the chart's max and min already include the new price.
			whichLong();
			// The change is made on the caller's object, which is the same one appended to
			// minuteDatas below, so that entry also carries volume 0.
			realTimeData.volume = 0;//返回的是累计的值，防止计算错误
			if(minuteKChartView != null ){
				minuteKChartView.setMaxValue(maxValue);
				minuteKChartView.setMinValue(minValue);
				minuteKChartView.setRealTimeData(realTimeData,preClosePrice);
				minuteVolumeView.invalidate();
			}
			// Only ticks flagged for drawing are added to the volume series and the snapping list;
			// others still reach the price chart but are not stored here.
			if(isdrawLine){
				LogUtils.e("添加实时数据");
				minuteVolumeView.setRealTimeVolumeData(realTimeData);
				minuteDatas.add(realTimeData);
			}
		}catch(Exception e){
		}
	}

	/**
	 * Uses only the last price, so live ticks widen the range by their trade price rather than a
	 * high and low; maxVolume is not changed by ticks.
	 */
	private void findRealMaxMinValue(Datas minuteData){
		if (minuteData.lastPrice <= 0) {
			return;
		}
		if (minuteData.lastPrice > maxValue) {
			maxValue = minuteData.lastPrice;
			LogUtils.e("GGGGGGGGGGG tmpMinuteMaxvalue :"+ minuteData.lastPrice);
		}
		if (minuteData.lastPrice < minValue) {
			minValue = minuteData.lastPrice;
			LogUtils.e("GGGGGGGGGGGGGGGG tmpMinuteMinvalue :"+ minuteData.lastPrice);
		}
		
	}
	
	/**
	 * Sizes the Y-axis title to the measured width, in the chart's title font, of the value
	 * returned by Utils.compareMaxStringWidthCount for the current maxValue and maxVolume,
	 * formatted with MyApplication.df; both views get the same width.
	 */
	private void whichLong(){
		try{
			if(maxValue > 0){
				CompareResult compareResult = Utils.compareMaxStringWidthCount(maxValue, maxVolume);
				Paint paint = MinuteKChartView.getAxisYtitlePaintFont();
				minuteKChartView.axisYTitleWidth = paint.measureText(MyApplication.df.format(compareResult.getMaxValue()));
				minuteVolumeView.axisYTitleWidth = minuteKChartView.axisYTitleWidth;
				if(MyApplication.isAmarket || MyApplication.isHKmarket){//A股和港股的成交量大于10000，并且最大值小100时需要减一个字符长度
					// Example: with isAmarket set, maxVolume 25000 and maxValue 8.5, both widths
					// shrink by 10 dp; maxValue 120 keeps them as measured.
					if(maxVolume >= 10000 && maxValue <100){
						minuteKChartView.axisYTitleWidth -= Utils.dip2px(context,10);
						minuteVolumeView.axisYTitleWidth -= Utils.dip2px(context,10);
					}
				}
			}else{//数据为空或者获取的最大值和最小值都无效都按照默认的高度显示
				minuteKChartView.axisYTitleWidth = Utils.dip2px(context,30);
				minuteVolumeView.axisYTitleWidth = Utils.dip2px(context,30);
			}
		}catch(Exception e){
		}
	}
	/**
	 * Result of the neighbour search: the x values and list indices of the points either side of
	 * the touch, read right after by the snap step.
	 */
	private class PointLocation {
		// 屏幕上相邻的两个点的x值
		float axisXtempStart;
		float axisXtempEnd;
		int axisXStartLocation;
		int axisXEndLocation;

		public float getAxisXtempStart() {
			return axisXtempStart;
		}

		public void setAxisXtempStart(float axisXtempStart) {
			this.axisXtempStart = axisXtempStart;
		}

		public float getAxisXtempEnd() {
			return axisXtempEnd;
		}

		public void setAxisXtempEnd(float axisXtempEnd) {
			this.axisXtempEnd = axisXtempEnd;
		}

		public int getAxisXStartLocation() {
			return axisXStartLocation;
		}

		public void setAxisXStartLocation(int axisXStartLocation) {
			this.axisXStartLocation = axisXStartLocation;
		}

		public int getAxisXEndLocation() {
			return axisXEndLocation;
		}

		public void setAxisXEndLocation(int axisXEndLocation) {
			this.axisXEndLocation = axisXEndLocation;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		LogUtils.e("ChartTouchLinearLayout onDown");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	private Context context;
	private static long lastTapTime =0;

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try{
			// Without the company info flag a tap does nothing; with it, the down handler skips
			// the crosshair and the tap switches screens.
			if(MyApplication.isCompanyInfoActivity){
				long now=System.currentTimeMillis();
				// Taps within 1500 ms of the last tap only move the window forward, so a quick
				// second tap does not start a second activity. lastTapTime is static and shared by
				// all instances.
				if(now-lastTapTime<1500){
					lastTapTime=now;
				}
				else{
					lastTapTime=now;
					LogUtils.e("onSingleTapUp 竖屏单点跳转到横屏:");
					Intent intent = new Intent();
					// The extras are copied from static fields of CompanyInfoActivity, and after
					// the start the instance returned by its getinstance() is finished.
					intent.setClass(context, CompanyInfoLandActivity.class);
					intent.putExtra("key", CompanyInfoActivity.key);
					intent.putExtra("name", CompanyInfoActivity.name);
					intent.putExtra("heyue", CompanyInfoActivity.heyue);
					intent.putExtra("agreeNum", CompanyInfoActivity.keyNum);
					intent.putExtra("aType", CompanyInfoActivity.aType);
					context.startActivity(intent);
					CompanyInfoActivity.getinstance().finish();		
				}
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		LogUtils.e("ChartTouchLinearLayout onScroll");
		// A scroll hides the crosshair in both views by setting the touch point to (0, 0), the
		// same reset that down and long press apply first.
		if(minuteKChartView!= null ){
			minuteKChartView.setTouchPoint(new PointF(0, 0));
			minuteVolumeView.setTouchPoint(new PointF(0, 0));
		}
		return false;
	}

	private boolean isOnLongPress = false;
	@Override
	public void onLongPress(MotionEvent e) {
		LogUtils.e("ChartTouchLinearLayout onLongPress");
		// Setting the flag lets later move events in onTouchEvent track the finger.
		if(!isOnLongPress){
			isOnLongPress = true;
		}
		
		// The long-press x becomes the new reference for the 5 px move threshold, then the same
		// neighbour search and snap as on down place the crosshair.
		action_down_position = e.getX() + minuteKChartView.getScrollX();
		minuteKChartView.setTouchPoint(new PointF(0, 0));
		minuteVolumeView.setTouchPoint(new PointF(0, 0));
		
		float moveX = e.getX() + minuteKChartView.getScrollX();
		if (minuteDatas != null && minuteDatas.size() > 0) {
			for (int i = 0; i < minuteDatas.size(); i++) {
				float pointX = minuteDatas.get(i).getScreenXLocation();
				// End is the first point right of the touch, or else the last point, and start
				// the one before it; a touch before the first point gets the first for both.
				if (pointX > moveX || i == minuteDatas.size() - 1) {
					location.setAxisXtempEnd(pointX);
					location.setAxisXEndLocation(i);
					location.setAxisXtempStart(minuteDatas.get(Math.max(i - 1, 0)).getScreenXLocation());
					location.setAxisXStartLocation(Math.max(i - 1, 0));
					break;
				}
			}
		}
		
		if (location.getAxisXtempStart() > 0 && location.getAxisXtempEnd() > 0) {
			float snapX = 0.0f;
			if (location.getAxisXtempEnd() - moveX > moveX - location.getAxisXtempStart()) {// 距离起点比较近
				snapX = location.getAxisXtempStart();
				postion = location.getAxisXStartLocation();
			} else {
				snapX = location.getAxisXtempEnd();
				postion = location.getAxisXEndLocation();
			}
			
			// 更改头部显示值
			float scaleLatestPrice = 0.0f;
			if (postion >= 0 && postion < minuteDatas.size()) {//增强容错 
				scaleLatestPrice = minuteDatas.get(postion).getScaleLatestPrice();
				minuteKChartView.setCurrentPointData(minuteDatas.get(postion), postion);
				if(!TextUtils.isEmpty(minuteDatas.get(postion).dataTime)){
					minuteKChartView.setListTime(minuteDatas.get(postion).dataTime);
				}
			}
			
			minuteKChartView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
			minuteVolumeView.setTouchPoint(new PointF(snapX, scaleLatestPrice));
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		LogUtils.e("ChartTouchLinearLayout onFling");
		return false;
	}
	
	
}
