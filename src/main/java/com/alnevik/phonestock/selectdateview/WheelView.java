/*
 * Reuses the address picker's wheel unchanged under this package; only the constructor is passed
 * through.
 */
package com.alnevik.phonestock.selectdateview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 滚轮控件，与地址选择的滚轮相同
 */
public class WheelView extends com.alnevik.phonestock.ownaddress.WheelView {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
