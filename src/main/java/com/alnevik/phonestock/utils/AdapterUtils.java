/*
 * Finds a child view by id inside a list row's view.
 */
package com.alnevik.phonestock.utils;

import android.view.View;

/**
 * 适配器工具：在列表行中查找子控件
 */
public class AdapterUtils {

	public static View getAdapterView(View convertView, int id) {
		return convertView.findViewById(id);
	}
}
