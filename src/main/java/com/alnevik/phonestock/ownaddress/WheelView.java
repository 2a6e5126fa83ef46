/*
 * Draws a vertical picker that shows up to five adapter item views around the current item, with
 * the current one between two lines in the middle. Dragging adds to a pixel offset; each time the
 * offset passes a whole item height, doScroll moves the current item by that many rows and keeps
 * the remainder, so drawing needs only currentItem plus the offset. A fast release starts a
 * Scroller fling that computeScroll feeds into the same doScroll, and when motion stops justify
 * snaps to the nearest item. A tap without movement reports the tapped index to click listeners;
 * item changes reach change listeners through setCurrentItem.
 */
package com.alnevik.phonestock.ownaddress;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：上下拖动或滑动选择，当前项显示在中间两条线之间
 */
public class WheelView extends View {
	private static final int ITEM_HEIGHT_DP = 40;
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/** 拖动偏移，正值表示内容向下移动 */
	private int scrollingOffset = 0;
	private int itemHeight;
	private int touchSlop;
	/**
	 * downY decides whether the gesture passed the touch slop; lastY gives the per-event delta for
	 * scrolling.
	 */
	private float lastY, downY;
	private boolean moved;
	/**
	 * Scroller Y already applied, so computeScroll passes only the new difference to doScroll.
	 */
	private int lastScrollY;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private Paint linePaint = new Paint();
	/**
	 * One recycled view per visible slot, handed back to the adapter as convertView; replaced when
	 * the adapter changes so another adapter's views are not reused.
	 */
	private View[] itemViews = new View[VISIBLE_ITEMS];
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// For example, 40 dp on a density-3 screen gives 120 px rows, making the view 600 px tall.
		itemHeight = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
		linePaint.setColor(Color.parseColor("#eac702"));
		linePaint.setStrokeWidth(2);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		// Position and offset are reset directly, so change listeners are not told about this
		// jump.
		currentItem = 0;
		scrollingOffset = 0;
		itemViews = new View[VISIBLE_ITEMS];
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Clamps, e.g. index 7 with 5 items becomes 4; every call also clears the offset, even
		// when the index is unchanged.
		index = Math.max(0, Math.min(index, count - 1));
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int getCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is fixed at five rows whatever the spec; only the width follows the parent.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), itemHeight * VISIBLE_ITEMS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Top of the middle slot; e.g. 600 px height with 120 px rows gives 240.
		int top = (getHeight() - itemHeight) / 2;
		int half = VISIBLE_ITEMS / 2;
		// Slots -2 to 2 around the current item; indexes past either end are left empty.
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= getCount()) {
				continue;
			}
			// The item view is never added as a child, so it is measured and laid out by hand and
			// only drawn onto this canvas.
			View view = viewAdapter.getItem(index, itemViews[i + half], null);
			itemViews[i + half] = view;
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			// Slot i sits i rows from the middle, shifted by the leftover drag offset.
			canvas.translate(0, top + i * itemHeight + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items, touches are consumed and ignored.
		if (getCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				lastY = downY = event.getY();
				moved = false;
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getY() - downY) > touchSlop) {
					moved = true;
				}
				// Scrolls on every move, even inside the slop; the slop only decides tap versus
				// drag on release.
				doScroll((int) (event.getY() - lastY));
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					// 点击：计算点中的是哪一项
					int rows = (int) Math.floor((event.getY() - (getHeight() - itemHeight) / 2f) / itemHeight);
					// E.g. a tap at y 400 with top 240 and 120 px rows gives floor(160 / 120) = 1,
					// the item below the current one; a tap above the middle gives a negative row.
					int index = currentItem + rows;
					if (index >= 0 && index < getCount()) {
						for (OnWheelClickedListener listener : clickingListeners) {
							listener.onItemClicked(this, index);
						}
					}
				} else {
					// Velocity in pixels per second.
					velocityTracker.computeCurrentVelocity(1000);
					int velocity = (int) velocityTracker.getYVelocity();
					if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
						lastScrollY = 0;
						// Allows travel of the whole list's height either way; doScroll stops the
						// fling earlier once an end is reached.
						scroller.fling(0, 0, 0, velocity, 0, 0, -itemHeight * getCount(), itemHeight * getCount());
						postInvalidateOnAnimation();
					} else {
						justify();
					}
				}
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Returning early makes justify run once when a fling ends, not on every later draw.
		if (scroller.isFinished()) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			// Applies only the change since the previous frame.
			doScroll(scroller.getCurrY() - lastScrollY);
			lastScrollY = scroller.getCurrY();
		}
		if (scroller.isFinished()) {
			justify();
		} else {
			postInvalidateOnAnimation();
		}
	}

	/**
	 * 按偏移移动当前项，到头时停止
	 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		// Integer division truncates toward zero: offset 250 with 120 px rows gives shift 2 and
		// remainder 10, and -250 gives -2 and -10.
		int shift = scrollingOffset / itemHeight;
		// A positive offset moves content down, bringing earlier items to the middle, so the index
		// goes down.
		int index = currentItem - shift;
		// Past either end the fling is stopped and the wheel pins to the first or last item with
		// no offset.
		if (index < 0 || index >= getCount()) {
			scroller.forceFinished(true);
			index = Math.max(0, Math.min(index, getCount() - 1));
			shift = 0;
			scrollingOffset = 0;
		}
		int offset = scrollingOffset - shift * itemHeight;
		// setCurrentItem clears the offset, so the remainder is restored after it.
		setCurrentItem(index);
		scrollingOffset = offset;
		invalidate();
	}

	/**
	 * 停止后让最近的一项停在中间
	 */
	private void justify() {
		int index = currentItem;
		// More than half a row down means the previous item is nearer the middle; with 120 px rows
		// an offset of 70 selects the previous item while 50 keeps the current one.
		if (scrollingOffset > itemHeight / 2) {
			index--;
		} else if (scrollingOffset < -itemHeight / 2) {
			index++;
		}
		// setCurrentItem also zeroes the offset, which snaps the wheel into place.
		setCurrentItem(index);
	}
}
