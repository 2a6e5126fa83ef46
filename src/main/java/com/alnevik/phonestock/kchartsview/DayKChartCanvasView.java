/*
 * Draws the candlestick layer of a K-line chart onto a canvas supplied by DayKChartView, plus the
 * chart border. drawKLines maps each price in the visible window onto the chart height using the
 * range in PriceF. It writes the shared static bar width and right index into DayKChartView, which
 * other views such as the volume view read. It also stores each bar's screen x and close y back
 * into its Datas entry and passes the list to the cross listener, then asks the chart to draw its
 * moving-average lines.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.bean.PriceF;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.Utils;

import java.util.ArrayList;

public class DayKChartCanvasView {
	public static boolean oneflag = true;
	public static boolean isDragging = false;
	DayKChartView kchartView;
	int dateSize;
	Context mContext;

	public DayKChartCanvasView(Context context, DayKChartView kchartView) {
		this.mContext = context;
		this.kchartView = kchartView;
		// Text size for the date labels under the chart: 10dp converted to pixels once, at
		// construction.
		dateSize = Utils.dip2px(context, 10);
	}

	/**
	 * Draws the bars from index leftLocation to at most dispalyCount bars later; a null or empty
	 * list draws nothing and leaves the shared static fields untouched.
	 */
	public void drawKLines(DayKChartView chartView, Canvas canvas,
			ArrayList<Datas> kDatas, Rect borderRect, float dispalyCount,
			KChartCrossListener crossListener, PriceF pricef, int leftLocation) {

		if (kDatas == null || kDatas.size() <= 0) {
			return;
		}

		// Each bar gets an equal slice of the border width; for example a width of 600 and a
		// dispalyCount of 60 give a lineGapWidth of 10.
		DayKChartView.lineGapWidth = (borderRect.right - borderRect.left)
				/ dispalyCount;

		float startX;
		float highY;
		float lowY;

		float openY;
		float closeY;

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);

		// Bars are centred in their slice, so with a gap of 10 the first centre is borderRect.left
		// + 5 and each body spans 4 px on either side.
		startX = borderRect.left + DayKChartView.lineGapWidth / 2;

		if (leftLocation < 0) {
			leftLocation = 0;
		}

		// Clamps the exclusive end index to the list size; for example left 90, count 60 and 120
		// entries give 120 instead of 150.
		if ((int) (leftLocation + dispalyCount) > kDatas.size()) {
			DayKChartView.currentArrayRightLocation = kDatas.size();
		} else {
			DayKChartView.currentArrayRightLocation = (int) (leftLocation + dispalyCount);
		}

		for (int x = leftLocation; x < DayKChartView.currentArrayRightLocation; x++) {
			Datas data = kDatas.get(x);

			// Map prices linearly onto the chart height; a flat range puts everything at the top
			if (pricef.maxValue != pricef.minValue) {
				// For example max 12, min 10, a height of 200 and a discrptionSize of 20 give a
				// high of 11.5 a y of 0.5 * 200 / 2 + 20 = 70.
				highY = (pricef.maxValue - data.highprice)
						* (borderRect.bottom - borderRect.top)
						/ (pricef.maxValue - pricef.minValue)
						+ chartView.discrptionSize;

				lowY = (pricef.maxValue - data.lowprice)
						* (borderRect.bottom - borderRect.top)
						/ (pricef.maxValue - pricef.minValue)
						+ chartView.discrptionSize;

				closeY = (pricef.maxValue - data.closingprice)
						* (borderRect.bottom - borderRect.top)
						/ (pricef.maxValue - pricef.minValue)
						+ chartView.discrptionSize;

				openY = (pricef.maxValue - data.openingprice)
						* (borderRect.bottom - borderRect.top)
						/ (pricef.maxValue - pricef.minValue)
						+ chartView.discrptionSize;
			} else {
				highY = chartView.discrptionSize;
				lowY = chartView.discrptionSize;
				closeY = chartView.discrptionSize;
				openY = chartView.discrptionSize;
			}

			boolean negative = false;

			// Screen y grows downward, so openY < closeY means the open price is above the close:
			// a falling bar, drawn green and filled.
			if (openY < closeY) {

				mPaint.setColor(MyApplication.getAppInstance().getResources()
						.getColor(R.color.green));
				negative = true;
			} else {

				mPaint.setColor(Color.RED);
				negative = false;
			}

			if (!negative) {

				// A flat bar, with open equal to close, is a horizontal tick at that price plus
				// the two wicks.
				if (openY == closeY) {
					canvas.drawLine(
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							openY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							openY, mPaint);
					canvas.drawLine(startX, highY, startX, closeY, mPaint);
					canvas.drawLine(startX, openY, startX, lowY, mPaint);
				} else {
					// A rising bar is drawn hollow from four edge lines, with wicks from the high
					// down to the close (the body top) and from the open (the body bottom) to the
					// low.
					canvas.drawLine(
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							openY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							openY, mPaint);
					canvas.drawLine(
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							openY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							closeY, mPaint);

					canvas.drawLine(
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							openY,
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							closeY, mPaint);

					canvas.drawLine(
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							closeY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							closeY, mPaint);

					canvas.drawLine(startX, highY, startX, closeY, mPaint);
					canvas.drawLine(startX, openY, startX, lowY, mPaint);

				}

			} else {
				// The falling bar's wick runs the full high-to-low span; the filled body is drawn
				// over it.
				canvas.drawLine(startX, highY, startX, lowY, mPaint);
				if (openY != closeY) {
					canvas.drawRect(startX
							- (DayKChartView.lineGapWidth / 2 - 1), openY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							closeY, mPaint);
				} else {
					// A falling-coloured bar with no body gets its tick halfway between the high
					// and the low.
					canvas.drawLine(
							startX - (DayKChartView.lineGapWidth / 2 - 1),
							(highY - lowY) / 2 + lowY,
							startX + (DayKChartView.lineGapWidth / 2 - 1),
							(highY - lowY) / 2 + lowY, mPaint);

				}
			}

			// A date label is tried on every 20th index, skipping index 0, and only when dataTime
			// has at least 10 characters.
			if (x > 0 && x % 20 == 0) {
				mPaint.setColor(Color.GRAY);
				mPaint.setTextSize(dateSize);
				if (kDatas.get(x).dataTime.length() >= 10) {
					float txtLength;

					// For day, week and mouth types the label is the text before the first space;
					// for other types it is everything from character 10 on.
					if (kDatas.get(x).dayType.equals("day")
							|| kDatas.get(x).dayType.equals("week")
							|| kDatas.get(x).dayType.equals("mouth")) {
						txtLength = mPaint.measureText(kDatas.get(x).dataTime
								.split(" ")[0]);
					} else {
						txtLength = mPaint.measureText(kDatas.get(x).dataTime
								.substring(10));
					}

					// The label is left out when it would reach past the left or right border,
					// measured with the view's current horizontal scroll added.
					if (startX - txtLength / 2 <= borderRect.left
							+ kchartView.getScrollX()
							|| startX >= borderRect.right
									+ kchartView.getScrollX() - txtLength / 2) {

					} else {

						if (kDatas.get(x).dayType.equals("day")
								|| kDatas.get(x).dayType.equals("week")
								|| kDatas.get(x).dayType.equals("mouth")) {
							canvas.drawText(kDatas.get(x).dataTime.split(" ")[0], startX
									- txtLength / 2, borderRect.bottom
									+ dateSize, mPaint);
						} else {
							canvas.drawText(kDatas.get(x).dataTime.substring(10), startX
									- txtLength / 2, borderRect.bottom
									+ dateSize, mPaint);

						}
					}

				}
			}
			// Records where this bar landed on screen, so later code can read its position back
			// from the data.
			data.setScaleClosePriceValue(closeY);
			data.setKScreenXLocation(startX);

			startX = startX + DayKChartView.lineGapWidth;
		}

		crossListener.setData(kDatas);
		// After the loop startX sits one gap past the last centre; for example a last centre of
		// 595 with a gap of 10 leaves 605, and 605 - 5 - 1 = 599 is that bar's right edge.
		kchartView.checkBorderRight = startX - DayKChartView.lineGapWidth / 2
				- 1;

		// The moving averages are drawn after the candles, so their lines lie on top.
		kchartView.drawMa5(canvas);
		kchartView.drawMa10(canvas);
		kchartView.drawMa20(canvas);

	}

	/**
	 * Offsets the rectangle by the current scroll so the border stays fixed on screen while the
	 * content scrolls; its top is drawn 2 px above borderRect.
	 */
	protected void drawBorder(Canvas canvas, Rect borderRect) {
		Paint mPaint = new Paint();
		mPaint.setColor(kchartView.borderColor);
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.STROKE);

		canvas.drawRect(borderRect.left + kchartView.getScrollX(), borderRect.top - 2,
				borderRect.right + kchartView.getScrollX(), borderRect.bottom, mPaint);
	}


}
