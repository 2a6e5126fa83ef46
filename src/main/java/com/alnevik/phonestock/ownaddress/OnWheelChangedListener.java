package com.alnevik.phonestock.ownaddress;

/**
 *  滚轮状态改变监听时间
 */
public interface OnWheelChangedListener {
	
	/**
	 * 当前的项目更改时调用。
	 * @param wheel 滚轮views
	 * @param oldValue 改变项目的旧值。
	 * @param newValue 改变项目的新的价值。
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
