/*
 * Shows a plain dialog whose whole content is the caller's layout, with the title bar removed.
 */
package com.alnevik.phonestock.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 加载中对话框，内容为传入的布局
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int layoutResId) {
        super(context);
        // Must run before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
    }
}
