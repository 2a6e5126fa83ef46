/*
 * Draws the volume bars under the K chart, using the grid, axis title and touch point from
 * GridChartView. It shares layout with the candles by reading DayKChartView's static bar width and
 * left index, so its bars line up with the candles drawn from those values. It registers with
 * MlsEventBus on creation and unregisters on detach. Bus events recompute the volume range for the
 * current window, scroll the view, move the crosshair and keep the y-axis title width in step with
 * another chart. Each range change goes through setMaxAndMinValue, which triggers a redraw.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.bean.PriceF;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.Config;

import java.util.ArrayList;

public class DayKChartVolumeView extends GridChartView {
	/**
	 * Bar width, copied from DayKChartView.lineGapWidth at each draw.
	 */
	float volumeLength = 0;
	Context mContext;
	int sycnScrollBy;
	float sycnScrollTo;
	ArrayList<Datas> kDatas;
	/**
	 * Volume range used for bar heights; only maxValue affects them, since bars are scaled from
	 * zero.
	 */
	PriceF pricef = new PriceF();
	/**
	 * This view's own y-axis title width, compared against widths announced by another chart.
	 */
	private int yWidth = 0;

	public DayKChartVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public DayKChartVolumeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	private void init(Context mContext) {
		this.mContext = mContext;

		// Registration is paired with the unregister call in onDetachedFromWindow.
		MlsEventBus.register(this);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The axis titles and crosshair are drawn even when there is no data.
		if (kDatas != null && kDatas.size() > 0) {
			drawSticks(canvas);
		}
		drawAxisYTitle(canvas);
		drawCrossCoordinate(canvas);
	}

	private void drawSticks(Canvas canvas) {

		volumeLength = DayKChartView.lineGapWidth;

		float startX;

		float displayLy;
		startX = borderRect.left + volumeLength / 2;

		Paint mPaint = new Paint();
		mPaint.setColor(MyApplication.getAppInstance().getResources()
				.getColor(R.color.green));

		mPaint.setAntiAlias(true);

		mPaint.setStrokeWidth(2);

		// Walks one display window from the K chart's left index, skipping indices past the end.
		// startX advances only for drawn bars. A negative index counts as 0, as it does for the
		// candles.
		int left = Math.max(0, DayKChartView.currentArrayLeftLocation);
		for (int x = left; x < left + Config.K_DISPLAY_SHOW_COUNT; x++) {

			if (x < kDatas.size() ) {
				Datas data = kDatas.get(x);

				// Heights are scaled from zero up to maxValue. For example a bottom of 100, a max
				// of 5000 and a volume of 1250 give 98 * 3750 / 5000 = 73.5, so the bar spans from
				// y 75.5 down to 99.
				float cha = pricef.maxValue - data.volume;
				float pricequjian = pricef.maxValue - 0;

				displayLy = (borderRect.bottom - 2) * cha / pricequjian;

				// An open equal to the close counts as rising and is drawn red, matching the flat
				// candles.
				if (data.openingprice <= data.closingprice) {
					mPaint.setColor(Color.RED);
				} else {
					mPaint.setColor(MyApplication.getAppInstance()
							.getResources().getColor(R.color.green));
				}

				canvas.drawRect(
						startX - (volumeLength / 2 - 1),
						displayLy + 2,
						startX + (volumeLength / 2 - 1),
						borderRect.bottom
								- 1, mPaint);

				startX = startX + volumeLength;
			}
		}

	}

	protected void drawCrossCoordinate(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);
		// An x of 0 or less hides the crosshair line.
		if (touchPoint.x > 0) {
			canvas.drawLine(touchPoint.x, borderRect.top, touchPoint.x,
					borderRect.bottom, mPaint);
		}
	}

	/**
	 * Stores the list and sets the volume range from the newest K_DISPLAY_SHOW_COUNT entries, or
	 * from all of them if there are fewer. A null or empty list sets the range to 0, 0 and keeps
	 * the previous list.
	 */
	public void setKData(ArrayList<Datas> kDatas) {
		try {
			if (kDatas != null && kDatas.size() > 0) {
				if (kDatas.size() > Config.K_DISPLAY_SHOW_COUNT) {

				}
				this.kDatas = kDatas;
				float maxVolume = 0;
				// The maximum starts at 0 and the minimum at the first entry, so an all-zero list
				// gives a range of 0, 0.
				float minVolume = kDatas.get(0).volume;
				if (kDatas.size() <= Config.K_DISPLAY_SHOW_COUNT) {
					for (int x = 0; x < kDatas.size(); x++) {
						if (maxVolume < kDatas.get(x).volume) {
							maxVolume = kDatas.get(x).volume;
						}

						if (minVolume > kDatas.get(x).volume) {
							minVolume = kDatas.get(x).volume;
						}
					}
				} else {
					// Scans backwards over the last window; for example 100 entries and a count of
					// 60 cover indices 99 down to 40.
					for (int x = kDatas.size() - 1; x >= kDatas.size()
							- Config.K_DISPLAY_SHOW_COUNT; x--) {
						if (maxVolume < kDatas.get(x).volume) {
							maxVolume = kDatas.get(x).volume;
						}

						if (minVolume > kDatas.get(x).volume) {
							minVolume = kDatas.get(x).volume;
						}
					}
				}

				setMaxAndMinValue(maxVolume, minVolume);

			} else {
				setMaxAndMinValue(0, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void myVolumeScroll(float scrollBy) {
		// Recomputes the range over the window starting at the K chart's left index; if that index
		// is out of range the range stays as it was and there is no redraw.
		if (kDatas != null && kDatas.size() > 0 && DayKChartView.currentArrayLeftLocation >= 0
				&& DayKChartView.currentArrayLeftLocation < kDatas.size()) {
			float maxVolume = 0;
			float minVolume = kDatas
					.get(DayKChartView.currentArrayLeftLocation).volume;

			for (int x = DayKChartView.currentArrayLeftLocation; x < DayKChartView.currentArrayLeftLocation
					+ Config.K_DISPLAY_SHOW_COUNT; x++) {
				if (x < kDatas.size()) {

					if (maxVolume < kDatas.get(x).volume) {
						maxVolume = kDatas.get(x).volume;
					}

					if (minVolume > kDatas.get(x).volume) {
						minVolume = kDatas.get(x).volume;
					}
				}
			}

			setMaxAndMinValue(maxVolume, minVolume);
		}
	}

	@Override
	public void setMaxAndMinValue(float maxValue, float minValue) {
		pricef.maxValue = maxValue;
		pricef.minValue = minValue;

		this.maxValue = maxValue;
		this.minValue = minValue;

		invalidate();
	}

	public void setTouchPoint(PointF touchPoint) {
		this.touchPoint = touchPoint;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		MlsEventBus.unregister(this);
		super.onDetachedFromWindow();
	}

	public void myVolumeScale(boolean big) {
		if (kDatas != null && kDatas.size() > 0) {
			// With a negative left index the range is kept and the view only redraws; an index
			// past the end does nothing at all.
			if (DayKChartView.currentArrayLeftLocation >= 0) {
				float maxVolume = 0;
				if (DayKChartView.currentArrayLeftLocation < kDatas.size()) {
					float minVolume = kDatas
							.get(DayKChartView.currentArrayLeftLocation).volume;

					for (int x = DayKChartView.currentArrayLeftLocation; x < DayKChartView.currentArrayLeftLocation
							+ Config.K_DISPLAY_SHOW_COUNT; x++) {
						if (x < kDatas.size()) {

							if (maxVolume < kDatas.get(x).volume) {
								maxVolume = kDatas.get(x).volume;
							}

							if (minVolume > kDatas.get(x).volume) {
								minVolume = kDatas.get(x).volume;
							}
						}
					}

					setMaxAndMinValue(maxVolume, minVolume);
				}

			} else {
				invalidate();
			}

		}
	}

	/**
	 * The checks are independent, and each one acts only when eventDes matches its key.
	 */
	public void onEventMainThread(MlsEventBus.MainEvent event) {
		if (event != null
				&& MlsEventBus.K_CHART_VOLUME_VOLUEM_SCALE.equals(event.eventDes)) {

			// The scale and scroll-to payloads are cast with no type check, so they must be a
			// Boolean and a Float.
			myVolumeScale((Boolean) (event.eventObject));
		}

		if (event != null
				&& MlsEventBus.K_CHART_VOLUME_VOLUEM_SCROLL_TO.equals(event.eventDes)) {

			sycnScrollTo = (Float) event.eventObject;
			myVolumeScroll(sycnScrollTo);
		}
		if (event != null
				&& MlsEventBus.K_CHART_VOLUME_VOLUEM_SCROLL_BY.equals(event.eventDes)) {
			if (event.eventObject instanceof Integer) {
				sycnScrollBy = (Integer) event.eventObject;
				// Scrolls this view horizontally by the given number of pixels, keeping it in step
				// with the K chart's scroll.
				scrollBy(sycnScrollBy, 0);
			}
		}
		if (event != null
				&& MlsEventBus.K_CHART_VOLUME_CROSS_X.equals(event.eventDes)) {
			if (event.eventObject instanceof Float) {
				setTouchPoint(new PointF((Float) (event.eventObject), 0));
			}
		}
		if (event != null
				&& MlsEventBus.K_CHART_VOLUME_LEFT_AXISY_TITLE_WIDTH.equals(event.eventDes)) {

			if (event.eventObject instanceof Integer) {
				int incomingWidth = (Integer) (event.eventObject);
				// The wider title width wins. When this view's width is larger, it keeps its own
				// and posts it back on the callback key so the other chart can match it.
				if (incomingWidth >= yWidth) {
					setAxisYTitleWidth(incomingWidth);
				} else {
					setAxisYTitleWidth(yWidth);
					MlsEventBus.postMainThread(
							MlsEventBus.K_CHART_VOLUME_VOLUEM_CALLBACK_WIDTH,
							yWidth);
				}
			}

		}

	}
}
