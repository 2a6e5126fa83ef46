/*
 * Builds an untitled dialog in code: a vertically centered row holding an indeterminate
 * ProgressBar followed by a TextView with the given message.
 */
package com.alnevik.phonestock.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载进度框：转圈加提示文字
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String msg) {
		super(context);
		// Must come before setContentView, because the platform throws if a window feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// The padding is 32 pixels on each side, not dp, so its size on screen depends on the
		// display density.
		layout.setPadding(32, 32, 32, 32);
		layout.addView(new ProgressBar(context));
		TextView message = new TextView(context);
		message.setText(msg);
		layout.addView(message);
		setContentView(layout);
	}
}
