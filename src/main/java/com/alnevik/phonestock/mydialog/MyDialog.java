/*
 * Shows a themed dialog built from a fixed layout with three buttons, and hands every button
 * click, unchanged, to the listener given at construction; the dialog itself takes no action on a
 * click.
 */
package com.alnevik.phonestock.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alnevik.phonestock.R;

/**
 * 登录遇到问题：测速、模拟盘、取消
 */
public class MyDialog extends Dialog implements View.OnClickListener {

	public interface LeaveMyDialogListener {
		void onClick(View view);
	}

	/**
	 * Must be non-null: onClick calls it directly for each of the three buttons.
	 */
	private LeaveMyDialogListener listener;

	public MyDialog(Context context, int theme, LeaveMyDialogListener listener) {
		super(context, theme);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content is set in onCreate, so the button lookups work only once the dialog is being
		// created for display.
		setContentView(R.layout.login_denglu_kunnan);
		findViewById(R.id.login_denglukunnan_bt_cesu).setOnClickListener(this);
		findViewById(R.id.login_denglukunnan_bt_monipan).setOnClickListener(this);
		findViewById(R.id.login_denglukunnan_bt_quxiao).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}
}
