package com.alnevik.phonestock.ownaddress;

/**
 * 滚轮视图数据的适配器接口。
 */
public interface WheelAdapter {
	
	/**
	 * 根据项目索引获得项目。
	 * @param index the item index
	 * @return wheel item text
	 */
	String getItem(int index);
	
	/**
	 * 项目数量。
	 * @return item counts
	 */
	int getItemsCount();
	
	/**
	 * Returns maximum item length. 
	 * It is used to determine the width of wheel. If -1 is returned there will be used the default wheel width. 
	 * @return the maximum length of item text or -1
	 */
	int getMaximumLength();
}
