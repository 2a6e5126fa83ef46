package com.alnevik.phonestock.selectdateview;

/**
 * Reports a click by item index, the same index the adapters use.
 */
@SuppressWarnings("all")
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
