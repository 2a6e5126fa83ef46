/*
 * Holds one group of the live list: a label that the expandable adapter shows as the group header,
 * and the entries under it.
 */
package com.alnevik.phonestock.news;

import java.util.List;

/**
 * 直播的一组：一天的日期和当天的条目
 */
public class OneStatusEntity {

	private String statusName;
	/**
	 * The adapter counts and indexes this list directly, so it must be set before the entity is
	 * shown.
	 */
	private List<TwoStatusEntity> twoList;

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public List<TwoStatusEntity> getTwoList() {
		return twoList;
	}

	public void setTwoList(List<TwoStatusEntity> twoList) {
		this.twoList = twoList;
	}
}
