/*
 * Shows a caller-supplied view in a dialog styled with R.style.CodeDialog. The dialog is sized to
 * the host activity's display. onCreate needs both activity and view, and only the Activity/View
 * constructor sets them.
 */
package com.alnevik.phonestock.paycode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.alnevik.phonestock.R;

public class DialogPayCode extends Dialog {

    public DialogPayCode(Context context) {
        this(context, 0);
    }

    public DialogPayCode(Context context, int theme) {
        super(context, theme);
    }

    private Activity activity;
    private View view;
    public DialogPayCode(Activity activity, View view){
        super(activity, R.style.CodeDialog);
        this.activity = activity;
        this.view = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        setCanceledOnTouchOutside(true);

        // The display metrics come from the activity's window manager, because a plain Context
        // does not expose getWindowManager.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = screenWidth;
        // The width fills the screen and the height is the screen height less 60 pixels. For
        // example, a 1080x1920 display gives a 1080x1860 window.
        params.height = screenHeight - 60;
        getWindow().setAttributes(params);
    }
}
