/*
 * Lets a user reorder rows: a long press marks the pressed row, which is then drawn translucent
 * and shifted with the finger through its translation. On release the target row under the finger
 * is found and the adapter, which must be a DragListViewAdapter, moves the data; a cancel only
 * restores the row.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 可拖动排序的ListView：长按一行开始拖动，该行跟随手指移动，松开时移到手指下的位置
 */
public class DragListView extends ListView {

	/**
	 * INVALID_POSITION means no drag is in progress, and touches then get the normal ListView
	 * handling.
	 */
	private int dragPosition = INVALID_POSITION;
	private View dragView;
	private float downY;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragPosition = position;
				dragView = view;
				// Row centre in list coordinates, so the translation keeps that centre under the
				// finger.
				downY = view.getTop() + view.getHeight() / 2f;
				view.setAlpha(0.6f);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {// 上方、最后一行下方或分隔线上
				View last = getChildAt(getChildCount() - 1);
				// Above the list picks the first item, below the last row the last item, and
				// anything else leaves the row where it was.
				to = ev.getY() < 0 ? 0 : ev.getY() >= last.getBottom() ? getCount() - 1 : dragPosition;
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				((DragListViewAdapter<?>) getAdapter()).moveItem(dragPosition, to);
			}
			dragPosition = INVALID_POSITION;
			dragView = null;
			// Passes a cancel to the ListView so it drops its own press and scroll state without
			// acting on a click.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(ev);
			break;
		}
		return true;
	}
}
