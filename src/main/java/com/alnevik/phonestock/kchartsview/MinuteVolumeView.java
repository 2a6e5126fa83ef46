/*
 * Draws intraday volume bars inside the plot rectangle that GridChartView lays out, plus a
 * vertical cross line at the touch point. setVolumeData replaces the bars, setRealTimeVolumeData
 * appends one, and setMaxAndMinValue sets the scale for bar heights and, through the base class,
 * the axis title. onDraw lets the base class draw the frame first, so borderRect is current before
 * drawSticks reads it.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.Config;

import java.util.ArrayList;
import java.util.List;

public class MinuteVolumeView extends GridChartView {

	private Context context;

	public MinuteVolumeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MinuteVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Scale for bar heights; setMaxAndMinValue sets it and redraws, while the two single-value
	 * setters do not redraw.
	 */
	float volumeMaxValue = 0.0f;
	float volumeMinValue = 0.0f;

	private List<Datas> volumeDatas = new ArrayList<Datas>();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (volumeDatas != null && volumeDatas.size() > 0) {
			drawSticks(canvas);
		}
		drawCrossCoordinate(canvas);
	}

	float volumeLength = 0.0f;
	private Datas volumeBeforeData = new Datas();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 绘制柱状图
	 * 
	 * @param canvas
	 */
	private void drawSticks(Canvas canvas) {
		if (MyApplication.isAMS) {
			// One slot per minute: the plot width is divided by the market's minute count,
			// checking the AMS flag first, then A-share, then Hong Kong, then the default.
			volumeLength = (borderRect.right - borderRect.left) / Config.ASM_MINUTE_DISPLAY_SHOW_COUNT;
		} else if (MyApplication.isAmarket) {
			volumeLength = (borderRect.right - borderRect.left) / Config.AMARKET_MINUTE_DISPLAY_SHOW_COUNT;
		} else if (MyApplication.isHKmarket) {
			volumeLength = (borderRect.right - borderRect.left) / Config.HKMARKET_MINUTE_DISPLAY_SHOW_COUNT;
		} else {
			volumeLength = (borderRect.right - borderRect.left) / Config.MINUTE_DISPLAY_SHOW_COUNT;
		}
		// startX is the centre of the current bar and moves right by one slot per entry.
		float startX = borderRect.left + 1;
		Paint mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.green));
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);
		for (int x = 0; x < volumeDatas.size(); x++) {

			Datas volumeData = volumeDatas.get(x);

			if (x > 0) {
				// 获取前一笔数据
				volumeBeforeData = volumeDatas.get(x - 1);
			}

			// 计算柱条高
			float valueY = 0f;
			float cha = volumeMaxValue - volumeData.volume;
			float pricequjian = volumeMaxValue - volumeMinValue;
			if (pricequjian != 0) {
				// Top of the bar in view coordinates: with bottom 200, max 1000, min 0 and volume
				// 250, cha is 750 and valueY is 198 × 750 / 1000 = 148.5, so the bar spans 148.5
				// to 200. A zero range leaves valueY at 0.
				valueY = (float) (borderRect.bottom - 2) * cha / pricequjian;
			} else {
				valueY = 0;
			}
			// 成交量等于最大值且不为0时，柱条画满到顶部
			if (cha == 0 && volumeMaxValue != 0 && volumeData.volume != 0) {
				// Without this, valueY would be 0 and the test below would skip the bar; using the
				// border top draws it at full height.
				valueY = borderRect.top;
			}

			// Bars with valueY of 0 or less are skipped. The first bar is always red; later bars
			// are red when lastPrice is at or above the previous entry's, and green otherwise.
			if (valueY > 0) {
				if (x == 0) {
					mPaint.setColor(Color.RED);
					canvas.drawRect(startX - volumeLength / 2.0f - 1, valueY, startX + volumeLength / 2.0f - 1, borderRect.bottom,
							mPaint);
				}

				if (x > 0) {// 当前阳线
					if (volumeData.lastPrice >= volumeBeforeData.lastPrice) {
						mPaint.setColor(Color.RED);

						canvas.drawRect(startX - (volumeLength / 2.0f - 1), valueY, startX + (volumeLength / 2.0f + 1), borderRect.bottom,
								mPaint);
					}

					// 当前阴线
					else {
						mPaint.setColor(getResources().getColor(R.color.green));
						canvas.drawRect(startX - (volumeLength / 2.0f - 1), valueY, startX + (volumeLength / 2.0f + 1), borderRect.bottom,
								mPaint);
					}
				}
			}

			startX += volumeLength;

			// Entries past the plot's right edge are not drawn, so appended data beyond the slot
			// count stays off screen.
			if (startX > borderRect.right) {
				break;
			}
		}
	}

	/**
	 * 画十字架
	 * 
	 * @param canvas
	 */
	protected void drawCrossCoordinate(Canvas canvas) {

		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);

		// An x of 0 or less hides the line; any other x is clamped into the plot and written back
		// into touchPoint itself.
		if (touchPoint.x > 0) {
			if (touchPoint.x < borderRect.left) {
				touchPoint.x = borderRect.left;
			}
			if (touchPoint.x > borderRect.right) {
				touchPoint.x = borderRect.right;
			}
			canvas.drawLine(touchPoint.x, borderRect.top, touchPoint.x, borderRect.bottom, mPaint);
		}

	}

	@Override
	public void setMaxAndMinValue(float maxValue, float minValue) {
		this.volumeMaxValue = maxValue;
		this.volumeMinValue = minValue;
		super.setMaxAndMinValue(maxValue, minValue);
	}

	/**
	 * 成交量最大值
	 * 
	 * @param volumeMaxValue
	 */
	public void setVolumeMaxValue(float volumeMaxValue) {
		this.volumeMaxValue = volumeMaxValue;
	}

	/**
	 * 成交量最小值
	 * 
	 * @param volumeMinValue
	 */
	public void setVolumeMinValue(float volumeMinValue) {
		this.volumeMinValue = volumeMinValue;
	}

	public void setVolumeData(List<Datas> volumeData) {
		volumeDatas.clear();
		// Copies the entries into this view's own list, so later changes to the caller's list do
		// not show; a null list throws.
		volumeDatas.addAll(volumeData);
		invalidate();
	}

	public void setRealTimeVolumeData(Datas data) {
		volumeDatas.add(data);
		invalidate();
	}

	public void setTouchPoint(PointF pointF) {
		// Keeps the caller's PointF object, which drawCrossCoordinate may clamp in place.
		touchPoint = pointF;
		invalidate();
	}

}
