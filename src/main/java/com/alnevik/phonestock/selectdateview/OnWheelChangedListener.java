package com.alnevik.phonestock.selectdateview;

/**
 * Both indices are passed, so a listener needs no stored state to tell what changed.
 */
@SuppressWarnings("all")
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * @param wheel the wheel view whose state has changed
	 * @param oldValue the previous value of wheel view
	 * @param newValue the current value of wheel view
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
