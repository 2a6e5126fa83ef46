package com.alnevik.phonestock.ownaddress;

/**
 * 滚轮滚动的接口静听器侦听器
 */
public interface OnWheelScrollListener {
	/**
	 * 当滚轮滚动开始时调用。
	 * @param wheel wheel view
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 调用时滚轮滚动结束。
	 * @param wheel wheel view
	 */
	void onScrollingFinished(WheelView wheel);
}
