/*
 * Builds a centered, full-width order confirmation dialog and shows it from the constructor, so a
 * new instance appears at once. Callers fill the name, code, direction, type, price and quantity
 * texts through the setters, hide or show the price row, and attach listeners to the two buttons.
 * The view fields are bound once in the constructor and stay bound after dismissDialog drops the
 * dialog.
 */
package com.alnevik.phonestock.mydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;

public class BuySaleDialog {
	private Context context;
	private AlertDialog buySaleDialog;
	private TextView buysalename;//股票名称
	private TextView buysalecode;//股票代码
	private TextView buysaledirection;//买入方向、卖出方向
	private TextView buysaletype;//类型：市价、限价
	private TextView buysalelimitedprice;//限价
	private TextView buysalenum;//交易数量	
	private RelativeLayout price_rl;
	private Button buysale_cancel;
	private Button buysale_sure;

	public BuySaleDialog(Context context) {
		this.context = context;
		buySaleDialog = new AlertDialog.Builder(context).create();
		buySaleDialog.setCanceledOnTouchOutside(true);
		// Showing first means the layout set next replaces the content the AlertDialog installs
		// when shown, and the lookups below then find views in that layout.
		buySaleDialog.show();
		Window dialogWindow = buySaleDialog.getWindow();
		dialogWindow.setContentView(R.layout.buysaledialog);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// Height follows the layout while width spans the screen; setAttributes is what applies
		// these edits to the window.
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
		
		buysalename = (TextView) dialogWindow.findViewById(R.id.buysalename);
		buysalecode = (TextView) dialogWindow.findViewById(R.id.buysalecode);
		buysaledirection = (TextView) dialogWindow.findViewById(R.id.buysaledirection);
		buysaletype = (TextView) dialogWindow.findViewById(R.id.buysaletype);
		buysalelimitedprice = (TextView) dialogWindow.findViewById(R.id.buysalelimitedprice);
		buysalenum = (TextView) dialogWindow.findViewById(R.id.buysalenum);
		price_rl=(RelativeLayout)dialogWindow.findViewById(R.id.price_rl);

		
		buysale_cancel = (Button) dialogWindow.findViewById(R.id.afterbuysale_cancel);
		buysale_sure = (Button) dialogWindow.findViewById(R.id.afterbuysale_sure);
	}

	// 销毁Dialog 把Dialog 赋值为空
	public void dismissDialog() {
		// The null check makes a second call do nothing; once the field is null, isShowing returns
		// false and showDialog cannot bring the dialog back, so a new instance is needed.
		if (buySaleDialog != null) {
			buySaleDialog.dismiss();
			buySaleDialog.cancel();
			buySaleDialog = null;
		}
	}

	// 判断是否正在显示
	public boolean isShowing() {
		return buySaleDialog != null && buySaleDialog.isShowing();
	}

	// 显示Dialog
	public void showDialog() {
		if(buySaleDialog!=null)
		{
			if (!buySaleDialog.isShowing()) {
				buySaleDialog.show();
			}
		}
	}
  public void setBuysalename(String buysalename)
  {
	  this.buysalename.setText(buysalename);
  }
	public void setBuysalecode(String buysalecode) {
		this.buysalecode.setText(buysalecode);
	}
	public void setBuysaledirection(String buysaledirection) {
		this.buysaledirection.setText(buysaledirection);
	}
	/**
	 * Unlike the String overload below, this toggles the whole price row; GONE also frees its
	 * space so the rows below move up.
	 */
	public void setbuysalelimitedprice(boolean visible)
	{
		if(visible){
			price_rl.setVisibility(View.VISIBLE);
		}else{
			price_rl.setVisibility(View.GONE);
		}
	}
	public void setBuysaleNum(String buysalenum) {
		this.buysalenum.setText(buysalenum);
	}
	public void setBuysaletype(String buysaletype) {
		this.buysaletype.setText(buysaletype);
	}
	public void setBuysalelimitedprice(String buysalelimitedprice) {
		this.buysalelimitedprice.setText(buysalelimitedprice);
	}
	// 取消按钮点击事件
	public void setCancelBtClickLister(View.OnClickListener cancelListener) {
		// Nothing here closes the dialog on a click; the listener must call dismissDialog itself
		// if the dialog should close.
		buysale_cancel.setOnClickListener(cancelListener);
	}
	// 确定按钮点击事件
	public void setSureBtClickLister(View.OnClickListener sureListener) {
		buysale_sure.setOnClickListener(sureListener);
	}
}
