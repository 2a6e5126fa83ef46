package com.alnevik.phonestock.ownaddress;

/**
 * 滚轮点击监听器接口。
 */
public interface OnWheelClickedListener {
	
	/**
	 * 调用时单击项目。
	 * @param wheel wheel view
	 * @param itemIndex 项索引
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
