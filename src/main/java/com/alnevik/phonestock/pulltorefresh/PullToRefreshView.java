/*
 * Wraps one AdapterView with a pull-down header and a pull-up footer, and moves all of them by
 * changing a single value: the header's top margin. At rest the margin is minus the header height,
 * hiding it above; 0 shows the whole header, and minus header-plus-footer height pushes everything
 * up far enough to show the footer. onInterceptTouchEvent takes a drag only when the list sits at
 * its top or its end and records the direction in mPullState; onTouchEvent then moves the margin
 * by half the drag and, on release, starts the header or footer refresh or springs back. A started
 * refresh stays until the owner calls the matching complete method.
 */
package com.alnevik.phonestock.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnevik.phonestock.R;

/**
 * 包住一个列表的布局：列表在顶部时下拉出头部刷新，列表到底时上拉出底部加载更多。
 * 头部以负的上边距藏在上方，底部在列表下方；拖动时改变头部的上边距使整体移动。
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Header and footer states share these values; only REFRESHING blocks new drags.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/**
	 * Values of mPullState, set by isRefreshViewScroll.
	 */
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	/**
	 * Last raw screen Y seen; each move's delta is taken from it.
	 */
	private int mLastMotionY;
	/**
	 * Starts as 0, which equals PULL_UP_STATE, and keeps the last direction after release.
	 */
	private int mPullState;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private View mHeaderView;
	private View mFooterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private AdapterView<?> mAdapterView;
	private int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		// Read from the inflated layout params, so the header layout needs a fixed pixel height; a
		// wrap or match value would be negative here.
		mHeaderViewHeight = mHeaderView.getLayoutParams().height;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// A negative margin equal to its height hides the header above the top edge.
		params.topMargin = -mHeaderViewHeight;
		// Added in the constructor, before the XML children are inflated, so the header is the
		// first child.
		addView(mHeaderView, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_footer, this, false);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterViewHeight = mFooterView.getLayoutParams().height;
		// Added after the XML children, so the footer comes last, below the list.
		addView(mFooterView);
		// If several children are AdapterViews the last one wins; with none, mAdapterView stays
		// null and no drag is intercepted.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true, later events of the gesture go to onTouchEvent.
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move after interception is measured from the down point, since intercept
			// does not update mLastMotionY, so the slop distance is included.
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			// Releasing with the header fully shown starts a refresh; a footer load needs the
			// margin pushed up by both heights, e.g. header 60 and footer 50 need -110 or less.
			if (mPullState == PULL_DOWN_STATE && topMargin >= 0) {
				headerRefreshing();
			} else if (mPullState == PULL_UP_STATE && -topMargin >= mHeaderViewHeight + mFooterViewHeight) {
				footerRefreshing();
			} else if (mHeaderState != REFRESHING && mFooterState != REFRESHING) {
				setHeaderTopMargin(-mHeaderViewHeight);
			}
			break;
		}
		// Always consumes events, including ones that reach here because no child handled them.
		return true;
	}

	/**
	 * 是否由本布局处理这次拖动：下拉时列表在顶部（或为空），上拉时列表最后一项已完全显示
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No new pull while either side is refreshing, without a list, or for moves within the
		// touch slop.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || mAdapterView == null
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0) {
			// An empty list counts as being at the top.
			View child = mAdapterView.getChildAt(0);
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else {
			// The last visible row must end inside the list and be the final item.
			View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (lastChild != null && lastChild.getBottom() <= mAdapterView.getHeight()
					&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Text and state follow the margin on each move, so dragging back returns to the pull
		// state.
		if (newTopMargin >= 0) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderState = RELEASE_TO_REFRESH;
		} else {
			mHeaderTextView.setText("下拉刷新");
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Same threshold as the release check in onTouchEvent.
		if (-newTopMargin >= mHeaderViewHeight + mFooterViewHeight) {
			mFooterTextView.setText("松开后加载");
			mFooterState = RELEASE_TO_REFRESH;
		} else {
			mFooterTextView.setText("上拉加载更多");
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 按拖动距离的一半移动头部，手感上有阻尼
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		// Integer halving: a 9 px move shifts 4 px, a 1 px move shifts nothing, and there is no
		// limit on how far the margin goes.
		int newTopMargin = getHeaderTopMargin() + deltaY / 2;
		setHeaderTopMargin(newTopMargin);
		return newTopMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// Parks the header fully shown while refreshing.
		setHeaderTopMargin(0);
		mHeaderTextView.setText("正在刷新...");
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Keeps the content pushed up so the footer stays visible while loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterTextView.setText("正在加载...");
		mFooterProgressBar.setVisibility(View.VISIBLE);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onHeaderRefreshComplete() {
		// Must be called by the owner after each refresh; until then no drag is intercepted.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderTextView.setText("下拉刷新");
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 加载结束，收起底部
	 */
	public void onFooterRefreshComplete() {
		// Hides the footer by returning the margin to its resting value; the header text is
		// untouched.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterTextView.setText("上拉加载更多");
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterState = PULL_TO_REFRESH;
	}

	private int getHeaderTopMargin() {
		// The cast relies on the header having LinearLayout params, as set in the constructor.
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again triggers the relayout that moves the header, list and footer.
		mHeaderView.setLayoutParams(params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
