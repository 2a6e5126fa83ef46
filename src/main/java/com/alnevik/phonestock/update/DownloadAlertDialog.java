/*
 * Builds the update prompt from the download_alert_dialog layout in the mydialog style, looks up
 * its title, message and two buttons once, and shows itself before the constructor returns. The
 * setters then change the texts, listeners, button visibility and cancel behavior of a dialog that
 * is already on screen.
 */
package com.alnevik.phonestock.update;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnevik.phonestock.R;

/**
 * 更新提示对话框，创建后即显示
 */
public class DownloadAlertDialog extends Dialog {
	private TextView title, message;
	private Button positive, negative;

	public DownloadAlertDialog(Context context) {
		super(context, R.style.mydialog);
		setContentView(R.layout.download_alert_dialog);
		title = (TextView) findViewById(R.id.download_title);
		message = (TextView) findViewById(R.id.download_message);
		positive = (Button) findViewById(R.id.download_positive);
		negative = (Button) findViewById(R.id.download_negative);
		show();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	/**
	 * 点击对话框外部是否关闭
	 */
	public void setCanceled(boolean canceled) {
		setCanceledOnTouchOutside(canceled);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positive.setText(text);
		positive.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negative.setText(text);
		negative.setOnClickListener(listener);
	}

	public void setNegativeButtonVisiable(boolean visible) {
		// GONE also gives the button's space back to the layout, unlike INVISIBLE.
		negative.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 屏蔽返回键
	 */
	public void setBackBotton() {
		// On the platform Dialog, setCanceledOnTouchOutside(true) turns cancelable back on.
		// Calling setCanceled(true) after this lets the back key close the dialog again.
		setCancelable(false);
	}
}
