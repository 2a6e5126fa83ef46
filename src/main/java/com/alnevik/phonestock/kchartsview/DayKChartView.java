/*
 * Draws a candlestick window over a private copy of Datas, with MA5/10/20 lines, a dashed grid,
 * price labels and a long-press crosshair. setKData and loadNextPageKData copy the list and
 * precompute the averages. refresh then finds the price and volume range of the window that starts
 * at the static currentArrayLeftLocation and spans Config.K_DISPLAY_SHOW_COUNT bars. onDraw hands
 * candle drawing to DayKChartCanvasView, passing this view as the KChartCrossListener.
 * setOnTouchEvent handles pinch zoom and crosshair drags itself and feeds everything else to a
 * GestureDetector, which pans by whole bars and shows the crosshair on long press. Each change is
 * posted on MlsEventBus so the volume chart can follow. The window position and lineGapWidth are
 * static and shared by all instances; this class only reads lineGapWidth and
 * currentArrayRightLocation.
 */
package com.alnevik.phonestock.kchartsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.bean.PriceF;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.utils.Config;
import com.alnevik.phonestock.utils.Utils;

import java.util.ArrayList;

/**
 * K线图（分钟K、日K、周K、月K）：经 DayKChartCanvasView 画蜡烛，画 MA5/10/20；
 * 拖动平移、双指缩放、长按显示十字线；成交量图经 MlsEventBus 跟随；
 * 拖到最早一根之前时向所在界面的 handler 发 4102 加载更早的数据
 */
public class DayKChartView extends GridChartView implements KChartCrossListener, GestureDetector.OnGestureListener {

	/** 每根K线占的宽度，成交量图按它画柱 */
	public static float lineGapWidth;
	/** 当前屏最左一根、最右一根之后在数据中的序号 */
	public static int currentArrayLeftLocation;
	/**
	 * This class only reads this value; it bounds the MA lines, the MA title and the crosshair
	 * clamp in setData.
	 */
	public static int currentArrayRightLocation;

	/** 均线说明文字的字号，也是价格区上方的留白 */
	public int discrptionSize;
	/** 最后一根K线的右边缘 */
	public float checkBorderRight;
	/**
	 * The colour of the dashed horizontal grid lines.
	 */
	int borderColor = Color.parseColor("#333333");

	/**
	 * zoom keeps Config.K_DISPLAY_SHOW_COUNT between these two bounds.
	 */
	private static final int MIN_DISPLAY_COUNT = 20;
	private static final int MAX_DISPLAY_COUNT = 240;
	/**
	 * The periods in bars; index m pairs with MA_COLORS[m] and maValues[m], and drawMa5/10/20 use
	 * indexes 0, 1 and 2.
	 */
	private static final int[] MA_DAYS = { 5, 10, 20 };
	private static final int[] MA_COLORS = { Color.WHITE, Color.YELLOW, Color.MAGENTA };

	private ArrayList<Datas> kDatas;
	/** 各均线在每根K线处的值，根数不够时为0 */
	private float[][] maValues;
	/**
	 * The handler that receives message 4102 once per gesture when a scroll goes past the first
	 * bar.
	 */
	private Handler handler;
	private final PriceF pricef = new PriceF();
	private DayKChartCanvasView canvasView;
	private GestureDetector gestureDetector;
	private kChartToBottomListener toBottomListener;
	private SetMaxMinVolumeInterface maxMinVolumeInterface;
	private KLineListener lineListener;

	private boolean isCrossShow;
	/**
	 * crossIndex is an absolute index into kDatas, not a position on screen.
	 */
	private int crossIndex;
	/** 还不够一根K线宽的拖动距离 */
	private float scrollDistance;
	/** 双指间距 */
	private float pinchDistance;
	/** 本次手势已经请求过更早的数据 */
	private boolean bottomPosted;

	public DayKChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DayKChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		discrptionSize = Utils.dip2px(context, 10);
		canvasView = new DayKChartCanvasView(context, this);
		gestureDetector = new GestureDetector(context, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view listens only while attached, so the volume chart's width callback reaches
		// onEventMainThread only then.
		MlsEventBus.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		MlsEventBus.unregister(this);
		super.onDetachedFromWindow();
	}

	public void setKData(ArrayList<Datas> kDatas, boolean analysis, Handler handler) {
		setDatas(kDatas, handler);
		isCrossShow = false;
		// The view opens on the newest bars; for example, 300 bars with a count of 60 gives left
		// 240 and shows bars 240 to 299, and fewer bars than the count gives 0.
		currentArrayLeftLocation = Math.max(0, this.kDatas.size() - Config.K_DISPLAY_SHOW_COUNT);
		refresh();
	}

	/**
	 * 更早的 added 根加在了前面：画面保持不动
	 */
	public void loadNextPageKData(ArrayList<Datas> kDatas, int added, boolean analysis, Handler handler) {
		setDatas(kDatas, handler);
		// Moving left and crossIndex by added keeps the same bars under the same crosshair; for
		// example, left 0 with 100 bars prepended becomes 100.
		currentArrayLeftLocation += added;
		crossIndex += added;
		refresh();
	}

	private void setDatas(ArrayList<Datas> kDatas, Handler handler) {
		// 数据线程还会往原列表里加数据，画的是这一份
		this.kDatas = new ArrayList<Datas>(kDatas);
		this.handler = handler;
		// Each average is a rolling sum. For MA5, at x=4 the value is (c0+…+c4)/5, and at x=5 the
		// sum adds c5 and drops c0.
		maValues = new float[MA_DAYS.length][this.kDatas.size()];
		for (int m = 0; m < MA_DAYS.length; m++) {
			float sum = 0;
			for (int x = 0; x < this.kDatas.size(); x++) {
				sum += this.kDatas.get(x).closingprice;
				if (x >= MA_DAYS[m]) {
					sum -= this.kDatas.get(x - MA_DAYS[m]).closingprice;
				}
				// The first full window ends at index period-1, so MA20 first has a value at bar
				// 19.
				if (x >= MA_DAYS[m] - 1) {
					maValues[m][x] = sum / MA_DAYS[m];
				}
			}
		}
	}

	/**
	 * 算当前屏的价格区间（含均线）和成交量区间，交给纵轴和成交量图
	 */
	private void refresh() {
		// The right end is exclusive and clipped to the data size.
		int right = Math.min(kDatas.size(), currentArrayLeftLocation + Config.K_DISPLAY_SHOW_COUNT);
		// An empty window, such as left at or past the size, only redraws and keeps the previous
		// ranges.
		if (right <= currentArrayLeftLocation) {
			invalidate();
			return;
		}
		float max = 0, min = Float.MAX_VALUE, maxVolume = 0, minVolume = Float.MAX_VALUE;
		for (int x = currentArrayLeftLocation; x < right; x++) {
			Datas data = kDatas.get(x);
			max = Math.max(max, data.highprice);
			min = Math.min(min, data.lowprice);
			for (float[] ma : maValues) {
				// MA entries of 0 (windows not yet full) are skipped so they do not drag the
				// minimum down to 0.
				if (ma[x] > 0) {
					max = Math.max(max, ma[x]);
					min = Math.min(min, ma[x]);
				}
			}
			maxVolume = Math.max(maxVolume, data.volume);
			minVolume = Math.min(minVolume, data.volume);
		}
		maxValue = max;
		minValue = min;
		// The label width comes from the formatted maximum plus 4 px. Only a changed width is
		// applied and posted, so the volume chart aligns its axis with this one.
		int width = (int) getAxisYtitlePaintFont().measureText(MyApplication.df.format(max)) + 4;
		if (width != axisYTitleWidth) {
			setAxisYTitleWidth(width);
			MlsEventBus.postMainThread(MlsEventBus.K_CHART_VOLUME_LEFT_AXISY_TITLE_WIDTH, width);
		}
		if (maxMinVolumeInterface != null) {
			maxMinVolumeInterface.setMaxMinVolumeInterValue(maxVolume, minVolume);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (kDatas == null || kDatas.isEmpty()) {
			return;
		}
		// 最低价落在底边、最高价落在说明文字下方
		float height = borderRect.bottom - borderRect.top;
		pricef.maxValue = maxValue;
		// The minimum is pushed down so that priceY(minValue) meets the bottom. For example, with
		// height 400, discrptionSize 20, max 11 and min 10, the minimum becomes 10-20/380≈9.947,
		// and priceY(10)=1×400/1.0526+20=400.
		pricef.minValue = height > discrptionSize
				? minValue - (maxValue - minValue) * discrptionSize / (height - discrptionSize) : minValue;
		canvasView.drawKLines(this, canvas, kDatas, borderRect, Config.K_DISPLAY_SHOW_COUNT, this, pricef,
				currentArrayLeftLocation);
		drawMaTitle(canvas);
		if (isCrossShow) {
			drawCrossCoordinate(canvas);
		}
	}

	private float priceY(float price) {
		// Equal bounds would divide by zero, so every price goes to the top line instead.
		if (pricef.maxValue == pricef.minValue) {
			return discrptionSize;
		}
		// y is offset only by discrptionSize, not by borderRect.top.
		return (pricef.maxValue - price) * (borderRect.bottom - borderRect.top) / (pricef.maxValue - pricef.minValue)
				+ discrptionSize;
	}

	/** 第 i 条横线的纵坐标，0 为最高价处，axisYLineCount 为底边 */
	private float gridY(int i) {
		// For example, with top 0, bottom 400, discrptionSize 20 and 4 lines,
		// gridY(1)=20+380/4=115.
		return discrptionSize + i * (borderRect.bottom - borderRect.top - discrptionSize) / (float) axisYLineCount;
	}

	@Override
	protected void drawAxisGridY(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(borderColor);
		paint.setPathEffect(DEFAULT_DASH_EFFECT);
		for (int i = 1; i < axisYLineCount; i++) {
			canvas.drawLine(borderRect.left, gridY(i), borderRect.right, gridY(i), paint);
		}
	}

	/** 纵轴价格 */
	@Override
	public void drawAxisYTitle(Canvas canvas) {
		if (kDatas == null || kDatas.isEmpty() || axisYLineCount <= 0) {
			return;
		}
		Paint paint = getAxisYtitlePaintFont();
		for (int i = 0; i <= axisYLineCount; i++) {
			// The labels step evenly from maxValue to the unextended minValue; because onDraw
			// widened pricef, these prices sit exactly on the gridY lines.
			String price = MyApplication.df.format(maxValue - i * (maxValue - minValue) / axisYLineCount);
			// The baseline is half a text height below the line, held no higher than one text
			// height and no lower than borderRect.bottom, so neither end label is cut off.
			float y = Math.min(Math.max(gridY(i) + paint.getTextSize() / 2, paint.getTextSize()), borderRect.bottom);
			canvas.drawText(price, axisYTitleWidth - paint.measureText(price), y, paint);
		}
	}

	public void drawMa5(Canvas canvas) {
		drawMa(canvas, 0);
	}

	public void drawMa10(Canvas canvas) {
		drawMa(canvas, 1);
	}

	public void drawMa20(Canvas canvas) {
		drawMa(canvas, 2);
	}

	/**
	 * Consecutive points are joined using each bar's stored screen x. The loop starts at the later
	 * of left+1 and the period, so both ends have full windows; for MA20 with left 0, the first
	 * segment runs from bar 19 to bar 20.
	 */
	private void drawMa(Canvas canvas, int which) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setColor(MA_COLORS[which]);
		float[] ma = maValues[which];
		for (int x = Math.max(currentArrayLeftLocation + 1, MA_DAYS[which]); x < currentArrayRightLocation; x++) {
			canvas.drawLine(kDatas.get(x - 1).getScreenXLocation(), priceY(ma[x - 1]),
					kDatas.get(x).getScreenXLocation(), priceY(ma[x]), paint);
		}
	}

	/** 顶部的均线值：十字线所在的一根，否则屏上最后一根 */
	private void drawMaTitle(Canvas canvas) {
		// Both choices rely on the index lying inside kDatas; the check below skips drawing
		// otherwise.
		int index = isCrossShow ? crossIndex : currentArrayRightLocation - 1;
		if (index < 0 || index >= kDatas.size()) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(discrptionSize);
		float x = borderRect.left + 4;
		for (int m = 0; m < MA_DAYS.length; m++) {
			String text = "MA" + MA_DAYS[m] + ":" + MyApplication.df.format(maValues[m][index]) + "  ";
			paint.setColor(MA_COLORS[m]);
			canvas.drawText(text, x, discrptionSize, paint);
			x += paint.measureText(text);
		}
	}

	/** 十字线、左侧价格框和右上（或左上）的信息框 */
	private void drawCrossCoordinate(Canvas canvas) {
		Datas data = kDatas.get(crossIndex);
		float x = data.getScreenXLocation();
		// The horizontal line uses the close price's screen y stored on the bar.
		float y = data.getScaleClosePrice();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(discrptionSize);
		canvas.drawLine(x, borderRect.top, x, borderRect.bottom, paint);
		canvas.drawLine(borderRect.left, y, borderRect.right, y, paint);

		String price = MyApplication.df.format(data.closingprice);
		float priceWidth = paint.measureText(price);
		paint.setColor(getResources().getColor(R.color.dull));
		// The price tag sits on the left axis at the crosshair's height, right-aligned to
		// axisYTitleWidth with 2 px of padding.
		canvas.drawRect(axisYTitleWidth - priceWidth - 2, y - discrptionSize / 2 - 2, axisYTitleWidth,
				y + discrptionSize / 2 + 2, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(price, axisYTitleWidth - priceWidth, y + discrptionSize / 2, paint);

		String[] rows = { data.dataTime.trim(), "开:" + MyApplication.df.format(data.openingprice),
				"高:" + MyApplication.df.format(data.highprice), "低:" + MyApplication.df.format(data.lowprice),
				"收:" + MyApplication.df.format(data.closingprice), "量:" + (long) data.volume };
		// The box width comes only from the time row, plus 8 px.
		int boxWidth = (int) paint.measureText(rows[0]) + 8;
		int rowHeight = discrptionSize + 4;
		Rect box = new Rect();
		// The box goes to the side opposite the crosshair: a crosshair in the left half puts the
		// box at the right.
		if (x < (borderRect.left + borderRect.right) / 2) {
			box.set(borderRect.right - boxWidth, borderRect.top + rowHeight, borderRect.right,
					borderRect.top + rowHeight * (rows.length + 1) + 4);
		} else {
			box.set(borderRect.left, borderRect.top + rowHeight, borderRect.left + boxWidth,
					borderRect.top + rowHeight * (rows.length + 1) + 4);
		}
		paint.setColor(Color.parseColor("#292929"));
		canvas.drawRect(box, paint);
		paint.setColor(Color.WHITE);
		for (int i = 0; i < rows.length; i++) {
			canvas.drawText(rows[i], box.left + 4, box.top + rowHeight * (i + 1), paint);
		}
	}

	/** 画完一屏：十字线留在屏上的K线里 */
	@Override
	public void setData(ArrayList<Datas> kDatas) {
		// crossIndex is clamped into [left, min(right, size)-1]; for example, left 100, right 160
		// and crossIndex 170 gives 159. If the range is empty, left wins.
		int right = Math.min(currentArrayRightLocation, kDatas.size());
		crossIndex = Math.max(currentArrayLeftLocation, Math.min(right - 1, crossIndex));
	}

	public void setOnTouchEvent(MotionEvent event) {
		if (kDatas == null || kDatas.isEmpty()) {
			return;
		}
		switch (event.getActionMasked()) {
		// A new gesture hides the crosshair, allows another earliest-bar request and drops any
		// leftover scroll.
		case MotionEvent.ACTION_DOWN:
			hideCross();
			bottomPosted = false;
			scrollDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The second finger records the starting spacing for zoom.
			pinchDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Two-finger moves only zoom and never reach the GestureDetector.
			if (event.getPointerCount() >= 2) {
				zoom(distance(event));
				return;
			}
			// While the crosshair shows, a drag moves it instead of scrolling.
			if (isCrossShow) {
				showCross(event.getX());
				return;
			}
			break;
		}
		gestureDetector.onTouchEvent(event);
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** 双指张开显示更少的K线，捏合显示更多，右边一根不动 */
	private void zoom(float distance) {
		int count = Config.K_DISPLAY_SHOW_COUNT;
		// A zoom step needs the spacing to pass 1.2× or fall below 1/1.2 of the last recorded
		// spacing. Each step scales the count by 4/5 or 5/4; for example, 60 becomes 48 when
		// spreading and 75 when pinching.
		boolean big = distance > pinchDistance * 1.2f;
		if (big) {
			count = Math.max(MIN_DISPLAY_COUNT, count * 4 / 5);
		} else if (distance < pinchDistance / 1.2f) {
			count = Math.min(MAX_DISPLAY_COUNT, count * 5 / 4);
		} else {
			return;
		}
		pinchDistance = distance;
		// The right end is taken with the old count, so the rightmost bar stays put. For example,
		// size 300, left 240 and count 60 give right 300; zooming to 48 gives left 252.
		int right = Math.min(kDatas.size(), currentArrayLeftLocation + Config.K_DISPLAY_SHOW_COUNT);
		Config.K_DISPLAY_SHOW_COUNT = count;
		currentArrayLeftLocation = Math.max(0, Math.min(kDatas.size() - count, right - count));
		refresh();
		// true tells the volume chart that bars got wider.
		MlsEventBus.postMainThread(MlsEventBus.K_CHART_VOLUME_VOLUEM_SCALE, big);
	}

	private void moveTo(int left) {
		if (left < 0 && !bottomPosted) {
			// 已到最早一根
			bottomPosted = true;
			if (toBottomListener != null) {
				toBottomListener.theBottom();
			}
			if (handler != null) {
				handler.sendEmptyMessage(4102);
			}
		}
		// Left is clamped to [0, size-count]; when size is below count, the inner min is negative
		// and the outer max makes it 0.
		left = Math.max(0, Math.min(kDatas.size() - Config.K_DISPLAY_SHOW_COUNT, left));
		if (left != currentArrayLeftLocation) {
			currentArrayLeftLocation = left;
			refresh();
			MlsEventBus.postMainThread(MlsEventBus.K_CHART_VOLUME_VOLUEM_SCROLL_TO, (float) left);
		}
	}

	private void showCross(float x) {
		if (lineGapWidth <= 0) {
			return;
		}
		isCrossShow = true;
		// The bar under the finger: with left edge 50, lineGapWidth 10 and x 175, it is 12 bars
		// in, and setData then clamps the index.
		crossIndex = currentArrayLeftLocation + (int) ((x - borderRect.left) / lineGapWidth);
		setData(kDatas);
		MlsEventBus.postMainThread(MlsEventBus.K_CHART_VOLUME_CROSS_X, kDatas.get(crossIndex).getScreenXLocation());
		invalidate();
	}

	private void hideCross() {
		if (isCrossShow) {
			isCrossShow = false;
			// 0 is posted on the same event that showCross uses for the real x.
			MlsEventBus.postMainThread(MlsEventBus.K_CHART_VOLUME_CROSS_X, 0f);
			invalidate();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** 手指左移（distanceX 为正）看更新的K线，右移看更早的 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (lineGapWidth <= 0) {
			return false;
		}
		// Partial bar widths carry over. With a gap of 10, moves of 7 and 8 make 15, giving 1 bar
		// with 5 left; -15 gives -1 bar with -5 left.
		scrollDistance += distanceX;
		int bars = (int) (scrollDistance / lineGapWidth);
		if (bars != 0) {
			scrollDistance -= bars * lineGapWidth;
			moveTo(currentArrayLeftLocation + bars);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		showCross(e.getX());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/** 成交量图纵轴标题更宽时回传的宽度 */
	public void onEventMainThread(MlsEventBus.MainEvent event) {
		if (MlsEventBus.K_CHART_VOLUME_VOLUEM_CALLBACK_WIDTH.equals(event.eventDes)
				&& event.eventObject instanceof Integer) {
			// Only Integer payloads on the width-callback event are applied.
			setAxisYTitleWidth((Integer) event.eventObject);
		}
	}

	public void setkChartBottomListener(kChartToBottomListener toBottomListener) {
		this.toBottomListener = toBottomListener;
	}

	public void setMaxMinVolumeInter(SetMaxMinVolumeInterface maxMinVolumeInterface) {
		this.maxMinVolumeInterface = maxMinVolumeInterface;
	}

	public void setOnKLineListener(KLineListener lineListener) {
		this.lineListener = lineListener;
	}

	public int getCurrentArrayLeftLocation() {
		return currentArrayLeftLocation;
	}

	public void setCurrentArrayLeftLocation(int currentArrayLeftLocation) {
		// The static index is set without clamping or refresh, so the ranges stay those from the
		// last refresh.
		DayKChartView.currentArrayLeftLocation = currentArrayLeftLocation;
		invalidate();
	}

	/** 拖到最早一根K线 */
	public interface kChartToBottomListener {
		void theBottom();
	}

	public interface KLineListener {
	}

	/** 当前屏的成交量区间 */
	public interface SetMaxMinVolumeInterface {
		void setMaxMinVolumeInterValue(float maxVolume, float minVolume);
	}
}
