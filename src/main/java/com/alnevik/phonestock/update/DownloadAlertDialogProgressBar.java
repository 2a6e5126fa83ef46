/*
 * Shows a download progress dialog that cannot be cancelled, as soon as it is constructed;
 * setProgressPercent moves the bar and writes the same number followed by % beside it.
 */
package com.alnevik.phonestock.update;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnevik.phonestock.R;

/**
 * 下载进度对话框
 */
public class DownloadAlertDialogProgressBar extends Dialog {
	private ProgressBar progressBar;
	private TextView percent;

	public DownloadAlertDialogProgressBar(Context context) {
		super(context, R.style.mydialog);
		setContentView(R.layout.download_progress_dialog);
		progressBar = (ProgressBar) findViewById(R.id.download_progressbar);
		percent = (TextView) findViewById(R.id.download_percent);
		setCancelable(false);
		show();
	}

	public void setProgressPercent(int progress) {
		progressBar.setProgress(progress);
		// The number is written as given: 42 shows 42%. ProgressBar clamps the bar to its own
		// range, but the text is not clamped.
		percent.setText(progress + "%");
	}
}
