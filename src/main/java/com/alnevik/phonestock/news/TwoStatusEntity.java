/*
 * Holds one entry of a group: its text and its time string, both shown as-is by the expandable
 * list's child rows.
 */
package com.alnevik.phonestock.news;

/**
 * 直播的一条：时间和内容
 */
public class TwoStatusEntity {

	private String actionName;
	/**
	 * Kept as a string and displayed without parsing.
	 */
	private String actionTime;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}
}
