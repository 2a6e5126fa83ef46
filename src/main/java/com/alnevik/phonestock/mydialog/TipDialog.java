/*
 * Shows a centered dialog with a fixed message and one confirm button as soon as it is
 * constructed. show and cancel reveal or hide that same dialog, which is kept for reuse, and
 * setSure hands the button click to the caller.
 */
package com.alnevik.phonestock.mydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alnevik.phonestock.R;

public class TipDialog{
	private Context context;
	private Dialog tipDialog;
	private Button dialog_sure;
	private TextView dialog_msg;
	
	public TipDialog(Context context) {
		this.context=context;
		
		tipDialog=new AlertDialog.Builder(context).create();
		tipDialog.setCanceledOnTouchOutside(true);
		// Shown first so the layout set next replaces the AlertDialog's own content.
		tipDialog.show();
		Window dialogWindow=tipDialog.getWindow();
		dialogWindow.setContentView(R.layout.dialog_tip);
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog_sure=(Button) dialogWindow.findViewById(R.id.dialog_sure);
		dialog_msg=(TextView) dialogWindow.findViewById(R.id.dialog_msg);
		dialog_msg.setText("流动性<0时，系统会自动平掉部分仓位，以保证流动性>0");
	}
	
	public void show() {
		if(tipDialog!=null){
			if(!tipDialog.isShowing()){
				tipDialog.show();
			}
		}
	}
	
	public void cancel() {
		if(tipDialog!=null){
			// This only dismisses and tipDialog stays set, so a later show() displays the same
			// dialog again.
			if(tipDialog.isShowing()){
				tipDialog.dismiss();
			}
		}
	}
	
	public void setSure(View.OnClickListener sureListener) {
		dialog_sure.setOnClickListener(sureListener);
	}
}
