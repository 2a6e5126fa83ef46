/*
 * Base grid chart that paints a dark background, a bordered plot area and a right-aligned Y-axis
 * title column on its left. onDraw runs drawBorder first because it computes borderRect, which
 * drawAxisGridX, drawAxisYTitle and subclasses read as the plot bounds. Subclasses such as
 * MinuteVolumeView call super.onDraw and then draw their data inside borderRect. setMaxAndMinValue
 * feeds the title label and setAxisYTitleWidth the width of the title column, and both request a
 * redraw.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.utils.FloatUtils;
import com.alnevik.phonestock.utils.Utils;

import java.text.DecimalFormat;

/**
 * 网格图形类
 */
public class GridChartView extends View {
	/**
	 * Dash pattern of 3 pixels on and 3 off, starting 1 pixel into the pattern; it is used for the
	 * vertical grid lines while dashLatitude is set.
	 */
	public static final PathEffect DEFAULT_DASH_EFFECT = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 1);
	/** 纬线图的字号 */
	private static int latitudeFontSize = 30;
	/** 上下文 */
	protected Context mContext;

	// 表格边框
	/** 边框是否显示 */
	private boolean displayBorder = true;
	/** 边框颜色 */
	private int borderColor = Color.parseColor("#333333");
	/** 背景颜色 */
	private int backgroudColor = Color.parseColor("#171717");
	/** 纵向网格是否以虚线形式显示 */
	private boolean dashLatitude = true;
	/** 虚线样式 */
	private PathEffect dashEffect = DEFAULT_DASH_EFFECT;
	/** 经线文字字号，同时作为底部留白高度 */
	public int longtitudeFontSize = 0;
	/** 网格线的颜色 */
	private int latitudeColor = Color.parseColor("#333333");
	/** 网格文字颜色 */
	private int latitudeFontColor = Color.GRAY;
	/** Y轴标题宽度 */
	public float axisYTitleWidth = 0.0f;
	/** Y轴方向网格线条数 */
	protected int axisYLineCount = 0;

	/**
	 * Plot area in unscrolled view coordinates, recomputed on every drawBorder call; its left edge
	 * sits just right of the title column.
	 */
	public Rect borderRect = new Rect();
	/** 最大值 */
	public float maxValue = 0;
	/** 最小值 */
	public float minValue = 0;

	private int maxValueColor = Color.RED;
	private int minValueColor = Color.GREEN;
	DecimalFormat volumeFormat = new DecimalFormat("#0");
	DecimalFormat wanVolumeFormat = new DecimalFormat("#0.00");

	public GridChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GridChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Both constructors call this, so the bottom padding is already 10dp in pixels before the
	 * first draw.
	 */
	protected void initView(Context context) {
		mContext = context;
		longtitudeFontSize = Utils.dip2px(mContext, 10f);
		latitudeFontSize = Utils.dip2px(mContext, 10f);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int sizeWidth = measureWidth(widthMeasureSpec);
		int sizeHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(sizeWidth, sizeHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setBackgroundColor(backgroudColor);
		// 边框
		if (displayBorder) {
			drawBorder(canvas);
		}

		// 　画纬线格
		drawAxisGridY(canvas);

		// 　画经线格
		drawAxisGridX(canvas);

		// Drawn last so that its background rectangle covers anything the grid drew into the title
		// column.
		drawAxisYTitle(canvas);
	}

	/**
	 * EXACTLY and AT_MOST take the given size, so a wrap_content chart fills the room it is given.
	 * UNSPECIFIED returns the initial 0.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		}
		return result;
	}

	/**
	 * 画边框
	 * 
	 * @param canvas
	 */
	protected void drawBorder(Canvas canvas) {
		int width = super.getWidth();
		int height = super.getHeight() - 4;

		Paint mPaint = new Paint();
		mPaint.setColor(borderColor);
		mPaint.setStrokeWidth(2);
		mPaint.setStyle(Paint.Style.STROKE);

		// 画边框
		int maxCount = width;
		// Example: a 400-pixel-high view with 30-pixel text gives height 396 and maxheight 366, so
		// the bottom line sits at y 368 and borderRect becomes (axisYTitleWidth + 2, 2, width - 2,
		// 368).
		int maxheight = height - longtitudeFontSize;

		// horizon axis
		canvas.drawLine(getScrollX() + axisYTitleWidth + 2, 0, getScrollX() + maxCount - 2, 2, mPaint);

		// getScrollX() is added to each x because a View's canvas is shifted by its scroll offset;
		// adding the offset back keeps the frame fixed on screen while the content scrolls.
		canvas.drawLine(getScrollX() + axisYTitleWidth + 2, maxheight + 2, getScrollX() + maxCount - 2, maxheight + 2,
				mPaint);
		// left axis
		canvas.drawLine(getScrollX() + axisYTitleWidth + 2, 0, getScrollX() + axisYTitleWidth + 2, maxheight + 2, mPaint);
		// right axis
		canvas.drawLine(getScrollX() + maxCount - 2, 0, getScrollX() + maxCount, maxheight + 2, mPaint);

		// Stored without the scroll offset; drawAxisGridX and drawAxisYTitle add getScrollX()
		// themselves when they draw from it.
		borderRect.set((int) (axisYTitleWidth + 2), 2, maxCount - 2, maxheight + 2);
	}

	// 画路尺轴Y的标题
	public void drawAxisYTitle(Canvas canvas) {
		float yperheight = (borderRect.bottom) / (axisYLineCount);
		float mMiddleValue = (float) FloatUtils.div(maxValue, 2, 2);
		float ylength = 0;
		// Negative bounds draw no title at all, not even the unit label.
		if (maxValue < 0 || minValue < 0) {
			return;
		}
		Paint mPaint = getAxisYtitlePaintFont();
		mPaint.setTextSize(latitudeFontSize);
		mPaint.setColor(backgroudColor);

		// Fills the title column, from the left edge to 2 pixels short of the plot border and over
		// the full height, with the background colour before the labels go on.
		canvas.drawRect(getScrollX(), 0, getScrollX() + borderRect.left - 2, getHeight(), mPaint);// 画背景
		mPaint.setColor(Color.WHITE);

		// For the A-share or Hong Kong flags in MyApplication, values of 10000 or more are shown
		// in units of 10000 with the 万 suffix, so 123456 prints as 12.35万; all other cases use the
		// whole-number format.
		if ((MyApplication.isAmarket || MyApplication.isHKmarket) && maxValue >= 10000) {// 显示万元单位
			float mMaxValue = (float) FloatUtils.div(maxValue, 10000, 2);
			ylength = mPaint.measureText(wanVolumeFormat.format(mMaxValue) + "万");

			// x is the title column's right edge minus the text width, so the label ends flush
			// against the column; a baseline at the font size keeps the text inside the top.
			canvas.drawText(wanVolumeFormat.format(mMaxValue) + "万", getScrollX() + axisYTitleWidth - ylength, latitudeFontSize, mPaint);

		} else if ((MyApplication.isAmarket || MyApplication.isHKmarket) && maxValue < 10000) {// 显示手单位

			ylength = mPaint.measureText("" + volumeFormat.format(maxValue));
			canvas.drawText(volumeFormat.format(maxValue), getScrollX() + axisYTitleWidth - ylength, latitudeFontSize, mPaint);
		} else {
			ylength = mPaint.measureText(volumeFormat.format(maxValue));
			canvas.drawText(volumeFormat.format(maxValue), getScrollX() + axisYTitleWidth - ylength, latitudeFontSize, mPaint);
		}

		// The unit label is right-aligned the same way, with its baseline on the plot's bottom
		// border.
		String showText = "手";
		float unitWidth = mPaint.measureText(showText);
		canvas.drawText(showText, getScrollX() + axisYTitleWidth - unitWidth, (borderRect.bottom), mPaint);

	}

	/**
	 * 画Y轴上的横坐标.实现在子类
	 * 
	 * @param canvas
	 */
	protected void drawAxisGridY(Canvas canvas) {

	}

	/**
	 * 画X轴上的纵坐标
	 * 
	 * @param canvas
	 */
	protected void drawAxisGridX(Canvas canvas) {

		// 画竖的虚线

		int axisXLineCount = 1;
		Paint mPaintLine = new Paint();
		mPaintLine.setColor(latitudeColor);
		mPaintLine.setStrokeWidth(1.0f);
		if (dashLatitude) {
			mPaintLine.setPathEffect(dashEffect);
		}

		if (axisXLineCount > 0) {
			// The plot width is split into equal columns, and only lines with i > 0, strictly
			// inside the left and right edges, are drawn.
			float xSpacing = (borderRect.right - borderRect.left) / axisXLineCount;

			for (int i = 0; i < axisXLineCount; i++) {
				// 横坐标
				if (i > 0 && (i < (axisXLineCount))) {
					canvas.drawLine(i * xSpacing + (borderRect.left + getScrollX()), borderRect.bottom,
							i * xSpacing + (borderRect.left + getScrollX()), borderRect.top, mPaintLine);// 画分时图横线下面的竖线

				}
			}
		}

	}

	/**
	 * 获取标题画笔
	 * 
	 * @return
	 */
	public Paint getAxisYtitlePaintFont() {
		Paint mPaint = new Paint();
		mPaint.setColor(latitudeFontColor);
		mPaint.setTextSize(latitudeFontSize);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2.0f);
		return mPaint;
	}

	/**
	 * postInvalidate allows this to be called off the UI thread; the new bounds appear in the
	 * title on the next draw.
	 */
	public void setMaxAndMinValue(float maxValue, float minValue) {
		this.maxValue = maxValue;
		this.minValue = minValue;
		postInvalidate();
	}

	/**
	 * 路尺轴label个数
	 */
	public void setAxisYLineCount(int axisYLineCount) {
		this.axisYLineCount = axisYLineCount;
	}

	public void setMinValueColor(int minValueColor) {
		this.minValueColor = minValueColor;
	}

	public void setMaxValueColor(int maxValueColor) {
		this.maxValueColor = maxValueColor;
	}

	/**
	 * Shifts the plot's left border, since drawBorder starts borderRect at this width plus 2; it
	 * uses invalidate, so it must be called on the UI thread.
	 */
	public void setAxisYTitleWidth(float axisYTitleWidth) {
		this.axisYTitleWidth = axisYTitleWidth;
		invalidate();
	}

	/** 滑动事件的点 */
	protected PointF touchPoint = new PointF();
}
