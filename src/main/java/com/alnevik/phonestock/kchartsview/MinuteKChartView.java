/*
 * Draws an intraday price chart as an Android view. It draws a bordered plot area, time labels
 * along the bottom, dashed horizontal grid lines and price labels on the left scaled symmetrically
 * around the previous close, then the price line with a running-average line, percentage changes
 * at the right edge and, once a touch point is set, a crosshair with an information box. Data
 * arrives through setMinuteData, which replaces the list, or setRealTimeData, which appends one
 * point; both store the previous close and redraw. onDraw runs its steps in a fixed order because
 * they share state: drawBorder computes borderRect for every later step, drawAxisYTitle rewrites
 * maxValue and minValue before drawLines and drawRiseAndDecline use them, and drawLines rebuilds
 * the average list that the crosshair box reads. For the crosshair, a caller supplies the selected
 * point with setCurrentPointData and then the position with setTouchPoint, which triggers the
 * redraw.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.Config;
import com.alnevik.phonestock.utils.FloatUtils;
import com.alnevik.phonestock.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MinuteKChartView extends View {

	/**
	 * 背景边框颜色
	 */
	private int borderColor = Color.parseColor("#333333");

	/**
	 * 视图背景颜色
	 */
	private int backgroudColor = Color.parseColor("#171717");

	/**
	 * 网格经度线条是否设置成虚线
	 */
	private boolean dashLongitude = true;

	/**
	 * Dash pattern for grid lines: 3 pixels drawn, 3 skipped, repeated, starting 1 pixel into the
	 * pattern; drawAxisGridY applies it while dashLatitude is true.
	 */
	public static final PathEffect DEFAULT_DASH_EFFECT = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 1);

	/**
	 * 经度颜色
	 */
	private int longitudeColor = Color.parseColor("#333333");

	/**
	 * 纬度字体大小
	 */
	private static int latitudeFontSize = 0;

	/**
	 * 经度字体大小
	 */
	public int longtitudeFontSize = 0;

	/**
	 * 经度字体颜色
	 */
	public int longtitudeFontColor = Color.GRAY;

	/**
	 * 纬度字体颜色
	 */
	private static int latitudeFontColor = Color.GRAY;

	/**
	 * Y轴标题区域宽度
	 */
	public float axisYTitleWidth;

	/**
	 * 描述文字
	 */
	public int discrptionSize = 0;

	/**
	 * 涨跌幅文字
	 */
	public int riseAndDecline = 0;

	/**
	 * 十字线信息框宽度
	 */
	public int corlen = 0;

	/**
	 * 判断网格是否是虚线
	 */
	private boolean dashLatitude = true;

	/**
	 * 纬度颜色
	 */
	private int latitudeColor = Color.parseColor("#333333");

	/**
	 * x轴坐标标题集合
	 */
	private List<String> axisXTitles;

	/**
	 * x轴方向每两个坐标间的间隙宽度
	 */
	protected float axisXGapWidht = 0;

	/**
	 * Y轴网格线数量
	 */
	protected int axisYLineCount = 0;

	/**
	 * 网格线段效果 虚线
	 */
	private PathEffect dashEffect = DEFAULT_DASH_EFFECT;

	/**
	 * Points in drawing order. setMinuteData replaces the contents and setRealTimeData appends,
	 * but the field itself is never reassigned. drawLines both reads this list and deletes entries
	 * from it, and it stores each column's screen x and y back into the Datas objects.
	 */
	private ArrayList<Datas> minuteModels = new ArrayList<Datas>();

	/**
	 * Plot area in view pixels, recomputed by drawBorder at the start of every onDraw; the grid,
	 * labels, lines and crosshair are all placed relative to it, so it only holds real bounds
	 * after a first draw.
	 */
	public Rect borderRect = new Rect();

	/**
	 * 最大值
	 */
	private float maxValue = 0;

	/**
	 * 最小值
	 */
	private float minValue = 0;

	/**
	 * 最大值字体颜色
	 */
	private int maxValueColor = Color.RED;

	/**
	 * 最小值字体颜色
	 */
	private int minValueColor = MyApplication.getAppInstance().getResources().getColor(R.color.green);

	/**
	 * 昨日收盘价
	 */
	private float preClosePrice;

	/**
	 * 价格差值
	 */
	private float absValue;

	/**
	 * 涨跌幅
	 */
	float riseAndDeclineCount = 0;

	/**
	 * 手指点击的某一个点
	 */
	protected PointF touchPoint = new PointF();

	/**
	 * 选中该点的价格
	 */
	float minuteCurrentPrive = 0;

	/**
	 * 当前时间
	 */
	public String listTime = "";

	/**
	 * 计算均价用的价格集合
	 */
	ArrayList<Float> AveragelineArray = new ArrayList<Float>();

	/**
	 * 均价集合
	 */
	ArrayList<Float> JunPriceValueArray = new ArrayList<Float>();

	/**
	 * 是否尚未记录最后一点的价格和时间
	 */
	private boolean lastPointNotRecorded = true;

	/**
	 * Price formatter; every constructor replaces this initial instance with MyApplication.df,
	 * which then formats all price labels.
	 */
	private PriceFormat df = new PriceFormat("");
	/**
	 * 成交量格式化
	 */
	DecimalFormat volumeFormat = new DecimalFormat("#0");

	/**
	 * Percentages with two decimals, applied to the rate times 100, so a rate of 0.05 prints as
	 * 5.00.
	 */
	DecimalFormat rateFormat = new DecimalFormat("#0.00");

	/**
	 * Volume in units of ten thousand; initView sets rounding down, so 123456 becomes 12.3456 and
	 * prints as 12.34 rather than being rounded.
	 */
	DecimalFormat wanVolumeFormat = new DecimalFormat("#0.00");

	/**
	 * 哪点呗触摸到了
	 */
	int whichPoint = 0;

	/**
	 * 当前交易量
	 */
	float minuteCurrentVolume = 0;

	/**
	 * 当前时间
	 */
	String minuteCurrentDate = "";

	/**
	 * Full time text of the selected point, shown in the top row of the information box;
	 * minuteCurrentDate holds only the part after the first space, for the label under the
	 * crosshair.
	 */
	String datetime = "";

	/**
	 * 十字线文字尺寸
	 */
	int crosslineSize;

	protected Context mContext;

	/**
	 * All three constructors do the same setup: dp sizes via initView, the shared price formatter,
	 * 10dp crosshair text and a 100dp information box width.
	 */
	public MinuteKChartView(Context context) {
		super(context);
		initView(context);
		this.df = MyApplication.df;
		this.crosslineSize = Utils.dip2px(context, 10);
		this.corlen = Utils.dip2px(context, 100);
	}

	public MinuteKChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		this.df = MyApplication.df;
		this.crosslineSize = Utils.dip2px(context, 10);
		this.corlen = Utils.dip2px(context, 100);
	}

	public MinuteKChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		this.df = MyApplication.df;
		this.crosslineSize = Utils.dip2px(context, 10);
		this.corlen = Utils.dip2px(context, 100);
	}

	private Context context;

	/**
	 * Converts the dp text sizes to pixels for the current display and sets the rounding of the
	 * ten-thousand volume format.
	 */
	private void initView(Context context) {
		this.context = context;
		this.longtitudeFontSize = Utils.dip2px(context, 10);
		// latitudeFontSize is static so that the static getAxisYtitlePaintFont can read it; each
		// newly built view overwrites it for all instances.
		latitudeFontSize = Utils.dip2px(context, 10);
		// Only 1dp: it serves as the top offset of the plot area and grid and as the text size of
		// the crosshair's left price label.
		this.discrptionSize = Utils.dip2px(context, 1);
		this.riseAndDecline = Utils.dip2px(context, 10);
		wanVolumeFormat.setRoundingMode(RoundingMode.DOWN);
	}

	/**
	 * Unlike the other setters here, this one requests a redraw at once; the others take effect on
	 * the next draw.
	 */
	public void setAxisXTitles(List<String> axisXTitles) {
		this.axisXTitles = axisXTitles;
		invalidate();
	}

	/**
	 * drawAxisYTitle writes labels at the bottom, at one, two and three grid steps up, and at the
	 * top, so they meet the grid lines only when this count is 5; with 5 lines and a 264-pixel
	 * plot the step is 66 pixels.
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
	 * drawAxisYTitle widens this value and minValue in place to be symmetric around the previous
	 * close, and the adjusted values stay for later draws.
	 */
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * 确定宽度
	 * 
	 * @param measureSpec
	 * @return
	 */
	private int measureWidth(int measureSpec) {
		// UNSPECIFIED mode falls through with a result of 0; EXACTLY and AT_MOST both take the
		// full spec size, so wrap_content fills the space offered.
		int result = 0;
		try {
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);
			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else if (specMode == MeasureSpec.AT_MOST) {
				result = specSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 确定高度
	 * 
	 * @param measureSpec
	 * @return
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		try {
			int specMode = MeasureSpec.getMode(measureSpec);
			int specSize = MeasureSpec.getSize(measureSpec);

			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else if (specMode == MeasureSpec.AT_MOST) {
				result = specSize;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setBackgroundColor(backgroudColor);
		drawBorder(canvas);
		drawAxisGridX(canvas);
		drawAxisGridY(canvas);
		drawAxisYTitle(canvas);
		if (minuteModels != null) {
			drawLines(canvas);
		}

		drawDiscrption(canvas);
		drawRiseAndDecline(canvas);
		// Drawn last so the crosshair, its box and its price tag sit above the price lines and
		// labels.
		drawCrossCoordinate(canvas);
	}

	/**
	 * 绘制外边框
	 * 
	 * @param canvas
	 */
	private void drawBorder(Canvas canvas) {
		try {
			int width = this.getWidth();
			// Four pixels and one time-label text height are kept free at the bottom for
			// drawAxisGridX. For a 300-pixel view with 30-pixel labels the border's bottom edge is
			// at 296 - 30 + 2 = 268.
			int height = this.getHeight() - 4;
			Paint mPaint = new Paint();
			mPaint.setColor(borderColor);
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Paint.Style.STROKE);
			int borderWidth = width;
			int borderHeight = height - longtitudeFontSize;
			// When both bounds are non-negative, the left edge moves right by axisYTitleWidth to
			// leave the strip where drawAxisYTitle writes prices; otherwise the border spans
			// nearly the full width and no price labels are drawn.
			if (maxValue >= 0 && minValue >= 0) {
				borderRect.set((int) (axisYTitleWidth + 2), discrptionSize, borderWidth - 2, borderHeight + 2);
				canvas.drawRect(borderRect, mPaint);
			} else {
				borderRect.set(2, discrptionSize + 2, borderWidth + 2, borderHeight + 2);
				canvas.drawRect(borderRect, mPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制x轴坐标网格
	 * 
	 * @param canvas
	 */
	protected void drawAxisGridX(Canvas canvas) {
		try {
			if (axisXTitles != null) {
				int counts = axisXTitles.size();
				int height = getHeight() - 2;
				Paint mPaintFont = new Paint();
				mPaintFont.setColor(longtitudeFontColor);
				// 设置文字大小
				mPaintFont.setTextSize(longtitudeFontSize);
				mPaintFont.setStrokeWidth(2);
				mPaintFont.setAntiAlias(true);
				if (counts > 1) {
					// Titles are spread evenly across the border width; with 3 titles over 300
					// pixels they sit 150 pixels apart. A single title or an empty list draws
					// nothing.
					float xOffset = (float) (borderRect.right - borderRect.left) / (counts - 1);
					for (int x = 0; x < counts; x++) {

						// Text width is estimated as half the font size per character rather than
						// measured. The first title is left-aligned to the border, the last
						// right-aligned, and the rest centred on their tick: a 5-character title
						// at size 20 counts as 50 pixels wide, so it starts 25 pixels left of its
						// tick.
						int textWidth = axisXTitles.get(x).length() * longtitudeFontSize / 2;
						if (x == 0) {
							canvas.drawText(axisXTitles.get(x), borderRect.left, height, mPaintFont);
						} else if (x > 0 && x < (counts - 1)) {
							canvas.drawText(axisXTitles.get(x), borderRect.left + x * xOffset - textWidth / 2, height, mPaintFont);
						} else if ((counts - 1) == x) {
							canvas.drawText(axisXTitles.get(x), borderRect.right - textWidth, height, mPaintFont);
						}
					}
					this.axisXGapWidht = xOffset;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制Y轴坐标网格
	 * 
	 * @param canvas
	 */
	protected void drawAxisGridY(Canvas canvas) {
		try {
			Paint mPaintLine = new Paint();
			mPaintLine.setColor(latitudeColor);
			mPaintLine.setStrokeWidth(1);
			if (dashLatitude) {
				mPaintLine.setPathEffect(dashEffect);
			}
			if (axisYLineCount > 0) {
				// Integer division: a 266-pixel plot with 5 lines gives a step of 66, not 66.5.
				// Only interior lines are drawn, because the border already supplies the top and
				// bottom edges.
				float yOffset = (borderRect.bottom - borderRect.top) / (axisYLineCount - 1);
				for (int i = 0; i < axisYLineCount; i++) {
					if (i > 0 && i < axisYLineCount - 1) {
						canvas.drawLine(borderRect.left, discrptionSize + i * yOffset, borderRect.right + getScrollX(), discrptionSize + i * yOffset, mPaintLine);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制Y轴标题
	 * 
	 * @param canvas
	 */
	private void drawAxisYTitle(Canvas canvas) {
		try {
			if (maxValue >= 0 && minValue >= 0) {
				// With a previous close, the range becomes symmetric around it, using the larger
				// distance to either bound. For a close of 10, a max of 10.5 and a min of 9.8 the
				// distance is 0.5, giving a range of 9.5 to 10.5.
				if (preClosePrice != 0) {
					// 取最高价、最低价中离昨收较远的一侧的差值作为上下对称的幅度
					if (Math.abs(preClosePrice - maxValue) > Math.abs(preClosePrice - minValue)) {
						absValue = Math.abs(maxValue - preClosePrice);
					} else {
						absValue = Math.abs(preClosePrice - minValue);
					}

					// If both bounds equal the close, the range would be zero and drawLines would
					// divide by it when mapping prices; 0.01 gives close ± 0.01 instead.
					if (absValue == 0) {
						absValue = (float) 0.01;
					}
					maxValue = preClosePrice + absValue;
					// The lower bound is only moved down if it stays above zero; otherwise
					// minValue keeps its earlier value and the range is not symmetric.
					if ((preClosePrice - absValue) > 0) {
						minValue = preClosePrice - absValue;
					}
				}
				// Price per grid step; with 9.5 to 10.5 and 5 lines it is 0.25, so the labels read
				// 9.5, 9.75, 10, 10.25 and 10.5 from bottom to top.
				float priceStep = (float) FloatUtils.div(maxValue - minValue, axisYLineCount - 1);
				float yOffset = (float) FloatUtils.div(borderRect.bottom - borderRect.top, axisYLineCount - 1, 2);
				Paint mPaint = getAxisYtitlePaintFont();
				mPaint.setColor(backgroudColor);
				mPaint.setStrokeWidth(2);
				// Fills the strip left of the border, shifted by the scroll position, with the
				// background colour before the labels are written into it.
				canvas.drawRect(getScrollX(), 0, getScrollX() + borderRect.left - 2, borderRect.bottom, mPaint);
				// Each label is red when above the previous close and green otherwise, and is
				// right-aligned to axisYTitleWidth.
				if (maxValue > preClosePrice) {
					mPaint.setColor(maxValueColor);
				} else {
					mPaint.setColor(minValueColor);
				}
				float labelWidth = mPaint.measureText(df.format(maxValue));
				canvas.drawText(df.format(maxValue), getScrollX() + FloatUtils.sub(axisYTitleWidth, labelWidth), latitudeFontSize + discrptionSize, mPaint);
				if (minValue > preClosePrice) {
					mPaint.setColor(maxValueColor);
				} else {
					mPaint.setColor(minValueColor);
				}
				labelWidth = mPaint.measureText(df.format(minValue));
				canvas.drawText(df.format(minValue), getScrollX() + FloatUtils.sub(axisYTitleWidth, labelWidth), borderRect.bottom, mPaint);
				float offsetvalue = FloatUtils.add(minValue, priceStep);
				if (offsetvalue > preClosePrice) {
					mPaint.setColor(maxValueColor);
				} else {
					mPaint.setColor(minValueColor);
				}
				labelWidth = mPaint.measureText(df.format(offsetvalue));
				canvas.drawText(df.format(offsetvalue), getScrollX() + FloatUtils.sub(axisYTitleWidth, labelWidth), borderRect.bottom - yOffset, mPaint);
				offsetvalue = FloatUtils.add(offsetvalue, priceStep);
				if (offsetvalue > preClosePrice) {
					mPaint.setColor(maxValueColor);
				} else {
					mPaint.setColor(minValueColor);
				}

				// When the close is positive, the middle label shows the close itself in white;
				// with a symmetric range this equals the computed step value, 10 in the example
				// above. Without a close, the step value is shown in its red or green colour.
				labelWidth = mPaint.measureText(df.format(preClosePrice));
				if (preClosePrice > 0) {

					mPaint.setColor(Color.WHITE);
					canvas.drawText(df.format(preClosePrice), getScrollX() + FloatUtils.sub(axisYTitleWidth, labelWidth), borderRect.bottom - yOffset * 2, mPaint);
				} else {
					float stepLabelWidth = mPaint.measureText(df.format(offsetvalue));
					canvas.drawText(df.format(offsetvalue), getScrollX() + FloatUtils.sub(axisYTitleWidth, stepLabelWidth), borderRect.bottom - yOffset * 2, mPaint);
					mPaint.setColor(Color.WHITE);
				}
				offsetvalue = FloatUtils.add(offsetvalue, priceStep);
				if (offsetvalue > preClosePrice) {
					mPaint.setColor(maxValueColor);
				} else {
					mPaint.setColor(minValueColor);
				}
				labelWidth = mPaint.measureText(df.format(offsetvalue));
				canvas.drawText(df.format(offsetvalue), getScrollX() + FloatUtils.sub(axisYTitleWidth, labelWidth), borderRect.bottom - 3 * yOffset, mPaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Paint getAxisYtitlePaintFont() {
		Paint axisYtitlePaintFont = new Paint();
		try {
			axisYtitlePaintFont.setColor(latitudeFontColor);
			axisYtitlePaintFont.setTextSize(latitudeFontSize);
			axisYtitlePaintFont.setAntiAlias(true);
			axisYtitlePaintFont.setStrokeWidth(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return axisYtitlePaintFont;
	}

	/**
	 * 绘制涨幅
	 * 
	 * @param canvas
	 */
	private void drawRiseAndDecline(Canvas canvas) {
		try {
			if (minuteModels != null) {
				if (minuteModels.size() > 0) {

					// Top right shows how far the high is from the previous close, and bottom
					// right the low, both as a share of the close. For a close of 10, a high of
					// 10.5 and a low of 9.5 this gives 5.00% in red at the top and -5.00% in green
					// at the bottom.
					Paint mPaint = getAxisYtitlePaintFont();
					mPaint.setTextSize(riseAndDecline);
					float rate;
					if (maxValue > preClosePrice) {
						mPaint.setColor(Color.RED);
					} else {
						mPaint.setColor(MyApplication.getAppInstance().getResources().getColor(R.color.green));
					}
					// riseAndDeclineCount is reassigned twice per draw and ends holding the
					// low-side difference, which is what getRiseAndDecline then returns.
					riseAndDeclineCount = maxValue - preClosePrice;
					rate = riseAndDeclineCount / preClosePrice;
					String rateString = rateFormat.format(rate * 100);
					int riseWidth = (int) mPaint.measureText(rateString + "%");

					canvas.drawText(rateString + "%", getScrollX() + borderRect.right - riseWidth - 2, borderRect.top + riseAndDecline - 4, mPaint);

					// A low above the close is shown as a positive red figure; otherwise the
					// distance below the close is computed as a positive number and drawn with a
					// minus sign in front.
					if (minValue > preClosePrice) {
						mPaint.setColor(Color.RED);
						riseAndDeclineCount = minValue - preClosePrice;
						rate = riseAndDeclineCount / preClosePrice;
						rateString = rateFormat.format(rate * 100);
						int declineWdith = (int) mPaint.measureText(rateString + "%");
						canvas.drawText(rateString + "%", getScrollX() + borderRect.right - declineWdith - 2, borderRect.bottom - 4, mPaint);
					} else {
						mPaint.setColor(MyApplication.getAppInstance().getResources().getColor(R.color.green));
						riseAndDeclineCount = preClosePrice - minValue;
						rate = riseAndDeclineCount / preClosePrice;
						rateString = rateFormat.format(rate * 100);
						int declineWdith = (int) mPaint.measureText("-" + rateString + "%");
						canvas.drawText("-" + rateString + "%", getScrollX() + borderRect.right - declineWdith - 2, borderRect.bottom - 4, mPaint);
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绘制标注
	 * 
	 * @param canvas
	 */
	private void drawDiscrption(Canvas canvas) {
	}

	/**
	 * 在当前画布上绘制股票的走势线条,注意只是对走势线进行绘制，不包括坐标系的绘制以及坐标系大小
	 * 
	 * @param canvas
	 */
	@SuppressWarnings("deprecation")
	private void drawLines(Canvas canvas) {
		try {
			float lineLength;
			// Column width is the plot width divided by the number of points one session shows for
			// the active market flag; isAMS is checked before the other flags.
			if (MyApplication.isAMS) {
				lineLength = (borderRect.right - borderRect.left) / Config.ASM_MINUTE_DISPLAY_SHOW_COUNT;
			} else {
				if (MyApplication.isAmarket) {
					lineLength = (borderRect.right - borderRect.left) / Config.AMARKET_MINUTE_DISPLAY_SHOW_COUNT;
				} else if (MyApplication.isHKmarket) {
					lineLength = (borderRect.right - borderRect.left) / Config.HKMARKET_MINUTE_DISPLAY_SHOW_COUNT;
				} else {
					lineLength = (borderRect.right - borderRect.left) / Config.MINUTE_DISPLAY_SHOW_COUNT;
				}
			}
			Paint mPaint = new Paint();
			mPaint.setColor(Color.RED);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(2);
			PointF ptFirst = null;
			PointF ptAverageline = null;
			float startX = borderRect.left + 1;

			// Both average lists are rebuilt on every draw, so JunPriceValueArray holds one entry
			// per point processed in this draw.
			AveragelineArray.clear();
			JunPriceValueArray.clear();
			for (int x = 0; x < minuteModels.size(); x++) {
				Datas data = minuteModels.get(x);
				mPaint.setStrokeWidth(2);

				// Linear price scale with maxValue at the top offset and minValue at the bottom.
				// With a max of 10.5, a min of 9.5 and a 200-pixel plot, a price of 10 lands 100
				// pixels below the top offset.
				float valueY = ((maxValue - data.lastPrice) * (borderRect.bottom - borderRect.top)) / (maxValue - minValue) + discrptionSize;

				float valueYesterdayClosing = ((maxValue - preClosePrice) * (borderRect.bottom - borderRect.top)) / (maxValue - minValue) + discrptionSize;
				// Before the first point is drawn, a grey horizontal reference line is drawn at
				// the previous close.
				if (x == 0) {
					mPaint.setStrokeWidth(1);
					mPaint.setColor(Color.parseColor("#333333"));
					canvas.drawLine(borderRect.left + 1, valueYesterdayClosing, borderRect.right, valueYesterdayClosing, mPaint);
					mPaint.setColor(Color.RED);

				}

				// Running mean of lastPrice over all points so far, recomputed by summing the
				// whole list each time; prices of 10, 11 and 12 give averages of 10, 10.5 and 11.
				float averagePrice = 0;
				if (AveragelineArray.size() >= 0) {
					AveragelineArray.add(data.lastPrice);
				}
				float totalPrive = 0;
				if (AveragelineArray.size() > 0) {
					for (int y = 0; y < AveragelineArray.size(); y++) {

						totalPrive += AveragelineArray.get(y);
					}
					averagePrice = totalPrive / AveragelineArray.size();
					JunPriceValueArray.add(averagePrice);
				}
				float AveragelineY = ((maxValue - averagePrice) * (borderRect.bottom - borderRect.top)) / (maxValue - minValue) + discrptionSize;

				// These three markets group points with Utils.isOneMinute and leave the loop body
				// through the continue below; all other markets run the same steps with
				// Utils.isFiveMinute.
				if (MyApplication.isAMS || MyApplication.isAmarket || MyApplication.isHKmarket) {
					if (x > 0) {
						mPaint.setColor(Color.WHITE);
						// When isOneMinute is true, the point shares the previous column and only
						// a vertical white segment is drawn at that x. Otherwise the price line
						// runs to the new column, and a translucent dark-grey line from just below
						// the price down to the bottom edge shades the area under it.
						if (Utils.isOneMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
							canvas.drawLine(ptFirst.x, ptFirst.y, ptFirst.x, valueY, mPaint);
						} else {
							canvas.drawLine(ptFirst.x, ptFirst.y, startX, valueY, mPaint);
							mPaint.setColor(Color.DKGRAY);
							mPaint.setAlpha(200);
							mPaint.setStrokeWidth(3);
							canvas.drawLine(startX, valueY + 1, startX, borderRect.bottom, mPaint);
							// For Hong Kong data, a point that starts a new column and whose time
							// contains 11:59 gets the 12:00/13:00 label centred under it on the
							// time axis.
							if (MyApplication.isHKmarket && minuteModels.get(x).dataTime.contains("11:59")) {
								Paint mPaintFont = new Paint();
								mPaintFont.setColor(longtitudeFontColor);
								// 设置文字大小
								mPaintFont.setTextSize(longtitudeFontSize);
								mPaintFont.setStrokeWidth(2);
								mPaintFont.setAntiAlias(true);
								canvas.drawText("12:00/13:00", startX - mPaintFont.measureText("12:00/13:00") / 2, getHeight() - 2, mPaintFont);
							}
						}
						// In a new column, the orange average line is joined from the previous
						// column's average point once at least two prices have been averaged.
						if (Utils.isOneMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
							canvas.drawLine(ptFirst.x, ptFirst.y, ptFirst.x, valueY, mPaint);
						} else {
							mPaint.setAlpha(0);
							mPaint.setStrokeWidth(2);
							mPaint.setColor(MyApplication.getAppInstance().getResources().getColor(R.color.orange));
							if (AveragelineArray.size() > 1) {
								canvas.drawLine(ptAverageline.x, ptAverageline.y, startX, AveragelineY, mPaint);
							}
						}
					}
					// Only the first point and points that start a new column store their screen
					// position in the Datas object, become the anchors for the next segments and
					// advance x. Drawing stops once x passes the right edge, leaving later points
					// unprocessed.
					if (x == 0 || !Utils.isOneMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
						data.setScaleLatestPrice(valueY);
						data.setKScreenXLocation(startX);
						ptFirst = new PointF(startX, valueY);
						ptAverageline = new PointF(startX, AveragelineY);
						startX += lineLength;
						if (startX > borderRect.right) {
							break;
						}
					}
					// lastPointNotRecorded is never set back to true here, so only the first draw that
					// reaches the last point records its price and time.
					if (x == minuteModels.size() - 1 && lastPointNotRecorded) {
						minuteCurrentPrive = data.lastPrice;
						listTime = data.dataTime;
						lastPointNotRecorded = false;
					}

					// Points without a datatype for which isOneMinute is true against the previous
					// point are deleted from the shared list, so the list shrinks across draws and
					// later indexes shift.
					if (x > 0 && TextUtils.isEmpty(minuteModels.get(x).datatype)) {
						if (Utils.isOneMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
							// The next point moves into x, so x is taken again.
							minuteModels.remove(x--);
						}
					} else if (x > 0 && !TextUtils.isEmpty(minuteModels.get(x).datatype)) {
					}
					continue;
				}
				// Same steps for the other markets, using Utils.isFiveMinute and without the
				// lunch-break label.
				if (x > 0) {
					mPaint.setColor(Color.WHITE);
					if (Utils.isFiveMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
						canvas.drawLine(ptFirst.x, ptFirst.y, ptFirst.x, valueY, mPaint);
					} else {
						canvas.drawLine(ptFirst.x, ptFirst.y, startX, valueY, mPaint);
						mPaint.setColor(Color.DKGRAY);
						mPaint.setAlpha(200);
						mPaint.setStrokeWidth(3);
						canvas.drawLine(startX, valueY + 1, startX, borderRect.bottom, mPaint);
					}
					if (Utils.isFiveMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
						canvas.drawLine(ptFirst.x, ptFirst.y, ptFirst.x, valueY, mPaint);
					} else {
						mPaint.setAlpha(0);
						mPaint.setStrokeWidth(2);
						mPaint.setColor(MyApplication.getAppInstance().getResources().getColor(R.color.orange));
						if (AveragelineArray.size() > 1) {
							canvas.drawLine(ptAverageline.x, ptAverageline.y, startX, AveragelineY, mPaint);
						}
					}
				}

				if (x == 0 || !Utils.isFiveMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
					data.setScaleLatestPrice(valueY);
					data.setKScreenXLocation(startX);
					ptFirst = new PointF(startX, valueY);
					ptAverageline = new PointF(startX, AveragelineY);
					startX += lineLength;
					if (startX > borderRect.right) {
						break;
					}

				}

				if (x == minuteModels.size() - 1 && lastPointNotRecorded) {
					minuteCurrentPrive = data.lastPrice;
					listTime = data.dataTime;
					lastPointNotRecorded = false;
				}

				if (x > 0 && TextUtils.isEmpty(minuteModels.get(x).datatype)) {

					if (Utils.isFiveMinute(minuteModels.get(x - 1).dataTime, minuteModels.get(x).dataTime)) {
						// The next point moves into x, so x is taken again.
						minuteModels.remove(x--);


					}

				} else if (x > 0 && !TextUtils.isEmpty(minuteModels.get(x).datatype)) {


				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 绘制坐标交叉线条
	 * 
	 * @param canvas
	 */
	@SuppressWarnings("deprecation")
	protected void drawCrossCoordinate(Canvas canvas) {
		try {

			Paint mPaint = new Paint();
			mPaint.setColor(Color.WHITE);
			mPaint.setStrokeWidth(2);
			// A touch point at zero or negative coordinates, including the initial one, hides the
			// crosshair.
			if (touchPoint.x > 0 && touchPoint.y > 0) {
				canvas.drawLine(touchPoint.x, borderRect.top, touchPoint.x, borderRect.bottom, mPaint);
				canvas.drawLine(borderRect.left + getScrollX(), touchPoint.y, borderRect.right + getScrollX(), touchPoint.y, mPaint);

				mPaint.setTextSize(discrptionSize);

				float labelWidth = mPaint.measureText(df.format(minuteCurrentPrive));
				canvas.drawText(df.format(minuteCurrentPrive), getScrollX() + axisYTitleWidth - labelWidth, touchPoint.y, mPaint);

				mPaint.setTextSize(crosslineSize);
				// The time label is centred under the vertical line, or right-aligned to it when
				// centring would cross the border's right edge.
				labelWidth = mPaint.measureText("" + minuteCurrentDate);
				if (touchPoint.x + labelWidth / 2 < borderRect.right) {
					canvas.drawText("" + minuteCurrentDate, touchPoint.x - labelWidth / 2, getHeight() - 2, mPaint);
				} else {
					canvas.drawText("" + minuteCurrentDate, touchPoint.x - labelWidth, getHeight() - 2, mPaint);
				}

				mPaint.setColor(Color.parseColor("#292929"));
				mPaint.setAlpha(200);
				Rect rect = new Rect();

				// 触摸点在左半边时信息框放右边，否则放左边
				if (touchPoint.x < (borderRect.right + axisYTitleWidth) / 2) {
					// The box is corlen wide and six crosshair text heights tall, anchored to the
					// top of the plot.
					rect.set(borderRect.right - corlen, borderRect.top, borderRect.right, borderRect.top + crosslineSize * 6);
				} else {
					rect.set(borderRect.left, borderRect.top, borderRect.left + corlen, borderRect.top + crosslineSize * 6);
				}
				canvas.drawRect(rect, mPaint);

				// Five equal rows: with 30-pixel text the box is 180 pixels tall and the row
				// baselines fall 36, 72, 108, 144 and 180 pixels below its top, for time, price,
				// average, change and volume.
				int offset = (rect.bottom - rect.top) / 5;

				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(crosslineSize);
				canvas.drawText("价格:", rect.left, rect.top + offset * 2, mPaint);
				canvas.drawText("均价:", rect.left, rect.top + offset * 3, mPaint);
				canvas.drawText("涨跌:", rect.left, rect.top + offset * 4, mPaint);
				canvas.drawText("成交:", rect.left, rect.top + offset * 5, mPaint);
				float timeWidth = mPaint.measureText("" + datetime);
				canvas.drawText(datetime, rect.right - timeWidth, rect.top + offset * 1, mPaint);
				float priceWidth = mPaint.measureText(df.format(minuteCurrentPrive));
				canvas.drawText(df.format(minuteCurrentPrive), rect.right - priceWidth, rect.top + offset * 2, mPaint);
				// whichPoint indexes the averages built by drawLines; if it is out of range, get
				// throws, the catch logs it, and the remaining rows and the price tag are not
				// drawn.
				float averageWidth = mPaint.measureText(df.format(JunPriceValueArray.get(whichPoint)));
				canvas.drawText(df.format(JunPriceValueArray.get(whichPoint)), rect.right - averageWidth, rect.top + offset * 3, mPaint);
				// Change is relative to the previous close, so a price of 10.3 against a close of
				// 10 shows 3.00%.
				float riserate = ((minuteCurrentPrive - preClosePrice) / preClosePrice);
				float rateWidth = mPaint.measureText(rateFormat.format(riserate * 100) + "%");
				canvas.drawText(rateFormat.format(riserate * 100) + "%", rect.right - rateWidth, rect.top + offset * 4, mPaint);

				// 成交量
				if (minuteCurrentVolume < 0) {
					// Negative volumes are shown as 0.
					minuteCurrentVolume = 0;
				}
				// For the A-share and Hong Kong flags, volume is shown in lots and switches to
				// units of ten thousand from 10000 up, so 123456 prints as 12.34万手 and 9999 as
				// 9999手. Other markets print the bare number.
				if ((MyApplication.isAmarket || MyApplication.isHKmarket) && minuteCurrentVolume >= 10000) {

					String volume = wanVolumeFormat.format(minuteCurrentVolume / 10000.0);
					float volumeWidth = mPaint.measureText(volume + "万手");
					canvas.drawText(volume + "万手", rect.right - volumeWidth, rect.top + offset * 5, mPaint);
				} else if ((MyApplication.isAmarket || MyApplication.isHKmarket) && minuteCurrentVolume < 10000) {
					float volumeWidth = mPaint.measureText(volumeFormat.format(minuteCurrentVolume) + "手");
					canvas.drawText(volumeFormat.format(minuteCurrentVolume) + "手", rect.right - volumeWidth, rect.top + offset * 5, mPaint);
				} else {
					float volumeWidth = mPaint.measureText(volumeFormat.format(minuteCurrentVolume));
					canvas.drawText(volumeFormat.format(minuteCurrentVolume), rect.right - volumeWidth, rect.top + offset * 5, mPaint);
				}

				// 绘制交叉点延伸价格条
				float priceTagWidth = mPaint.measureText(df.format(minuteCurrentPrive));
				// The price tag on the left strip follows the horizontal line, but when it would
				// reach above the box top it is pinned around the box top instead.
				mPaint.setColor(getResources().getColor(R.color.dull));
				if (touchPoint.y - crosslineSize / 2 - 1 < rect.top) {
					canvas.drawRect(getScrollX() + axisYTitleWidth - priceTagWidth - 2, rect.top - crosslineSize, getScrollX() + axisYTitleWidth, rect.top + crosslineSize, mPaint);
					mPaint.setColor(Color.WHITE);
					canvas.drawText(df.format(minuteCurrentPrive), getScrollX() + axisYTitleWidth - priceTagWidth, rect.top + crosslineSize, mPaint);
				} else {
					canvas.drawRect(getScrollX() + axisYTitleWidth - priceTagWidth - 2, touchPoint.y - crosslineSize / 2 - 2, getScrollX() + axisYTitleWidth, touchPoint.y + crosslineSize / 2 + 2, mPaint);
					mPaint.setColor(Color.WHITE);
					canvas.drawText(df.format(minuteCurrentPrive), getScrollX() + axisYTitleWidth - priceTagWidth, touchPoint.y, mPaint);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图表数据设置
	 * 
	 * @param minuteModels
	 *            数据
	 * @param handler
	 */
	public void setMinuteData(List<Datas> minuteModels, Handler handler, float preClosePrice) {
		// Copies the given points into the view's own list, so later changes to the caller's list
		// are not drawn; the Datas objects themselves are shared, and drawLines writes positions
		// into them.
		try {
			this.preClosePrice = preClosePrice;
			this.minuteModels.clear();
			this.minuteModels.addAll(minuteModels);
			this.invalidate();
			// The handler gets message 4103 after the redraw is requested; a null handler throws
			// here and the exception is caught after the data is already stored.
			handler.sendEmptyMessage(4103);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置实时走势
	 * 
	 * @param realTimeData
	 */
	public void setRealTimeData(Datas realTimeData, float preClosePrice) {
		try {

			this.preClosePrice = preClosePrice;
			// Appends without checks; drawLines later drops the point if it has no datatype and
			// falls in the same group as the previous one.
			this.minuteModels.add(realTimeData);
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置当前手指触摸的坐标
	 * 
	 * @param pointF
	 */
	public void setTouchPoint(PointF pointF) {
		try {
			// Keeps the caller's PointF itself rather than a copy; null makes the crosshair step
			// throw and be caught, so no crosshair is drawn.
			touchPoint = pointF;
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置时间
	 * 
	 * @param time
	 */
	public void setListTime(String time) {
		try {
			// drawLines also sets listTime, once, on the first draw that reaches the last point.
			listTime = time;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取涨跌幅
	 * 
	 * @return
	 */
	public float getRiseAndDecline() {
		// Returns whatever was stored last: a value from setRiseAndDecline, or the low-side
		// difference written by drawRiseAndDecline.
		return riseAndDeclineCount;
	}

	/**
	 * 设置十字线里面的涨跌幅
	 * 
	 * @param rise_and_decline
	 */
	public void setRiseAndDecline(float rise_and_decline) {
		try {
			// The invalidate leads to a draw in which drawRiseAndDecline reassigns this field
			// whenever the list has data.
			riseAndDeclineCount = rise_and_decline;
			invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCurrentPointData(Datas pointData, int whichPoint) {
		try {
			// Stores the values shown by the crosshair without redrawing; call it before
			// setTouchPoint, whose invalidate then shows them.
			minuteCurrentPrive = pointData.lastPrice;
			minuteCurrentVolume = pointData.volume;
			minuteCurrentDate = pointData.dataTime;
			this.datetime = pointData.dataTime;
			this.whichPoint = whichPoint;

			// For a time containing a space, such as "X 10:31", only "10:31" is kept for the label
			// under the crosshair; datetime keeps the full text.
			if (minuteCurrentDate.split(" ").length > 1) {
				minuteCurrentDate = minuteCurrentDate.split(" ")[1];
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		// Requests a redraw whenever the configuration changes, for example on rotation.
		invalidate();
		super.onConfigurationChanged(newConfig);
	}

}
