/*
 * Only stores the context passed to its constructor; it has no other behaviour.
 */
package com.alnevik.phonestock.owns;

import android.content.Context;

/**
 * 提示信息
 */
public class ToastAction {
	private Context context;

	public ToastAction(Context context) {
		this.context = context;
	}
}
