/*
 * Shows one order's details, all read from string extras of the starting intent. initView finds
 * the views and wires the back and cancel buttons once; onStart, on each start, turns codes into
 * labels and formats prices, fees and profit into them. getOrderState must run before
 * caculateYingKui, because profit appears only when the state is "已成交", and kaicangState must run
 * before the close-count check, since both pass results through fields. The cancel button
 * broadcasts "Refresh_Daichengjiao_order" with the order code and closes the screen.
 */
package com.alnevik.phonestock.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.FloatUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**订单详情
 */
public class OrderInfoActivity  extends Activity {
	
	private TextView order_info_name_value,order_info_buysale_value,order_info_code_value,order_info_type_value,
	order_info_weituonumber_value,order_info_chengjiaonumber_value,order_info_xianjiaprice_value,order_info_time_value,
	order_info_chengjiaoprice_value,order_info_shouxufei_value,order_info_orderstate_value,order_info_pingcangnum_value,
	order_info_yingkui_value,order_info_openstate_value;
	/**
	 * df formats prices for the order's product; dfpf, built with no argument, formats the fee.
	 */
	private PriceFormat df,dfpf;
	private DecimalFormat df2=new DecimalFormat("#0.00000");
	private String cid = "";

	private String order_info_name_code = "";
	private Button cancel_order_bt;
	/**
	 * Formats profit as a whole number; HALF_UP is set in onStart, so 12.5 becomes "13".
	 */
	private DecimalFormat df3 = new DecimalFormat("#0");
	/**
	 * Written by kaicangState(); "--" until an open or close code is seen.
	 */
	private String kaicangState = "--";
	private int kaicangNum = 0 ;
	/**
	 * Written by getOrderState and read by caculateYingKui.
	 */
	String orderState = "--";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.activity_orderinfo);
		initView();
	}
	private void initView() {
		findViewById(R.id.companyinfo_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.companyinfo_name_tv)).setText("订单详情");
		order_info_name_value = (TextView) findViewById(R.id.order_info_name_value);
		order_info_buysale_value = (TextView) findViewById(R.id.order_info_buysale_value);
		order_info_code_value = (TextView) findViewById(R.id.order_info_code_value);
		order_info_type_value = (TextView) findViewById(R.id.order_info_type_value);
		order_info_weituonumber_value = (TextView) findViewById(R.id.order_info_weituonumber_value);
		order_info_chengjiaonumber_value = (TextView) findViewById(R.id.order_info_chengjiaonumber_value);
		order_info_xianjiaprice_value = (TextView) findViewById(R.id.order_info_xianjiaprice_value);
		order_info_time_value = (TextView) findViewById(R.id.order_info_time_value);
		order_info_chengjiaoprice_value = (TextView) findViewById(R.id.order_info_chengjiaoprice_value);
		order_info_shouxufei_value = (TextView) findViewById(R.id.order_info_shouxufei_value);
		order_info_orderstate_value = (TextView) findViewById(R.id.order_info_orderstate_value);
		order_info_pingcangnum_value = (TextView) findViewById(R.id.order_info_pingcangnum_value);
		order_info_yingkui_value = (TextView) findViewById(R.id.order_info_yingkui_value);
		order_info_openstate_value = (TextView) findViewById(R.id.order_info_openstate_value);

		cancel_order_bt = (Button)findViewById(R.id.deal_cancel_bt);

		cancel_order_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Sends the code shown on screen, taken from the order_info_code_value extra,
				// trimmed.
				intent.putExtra("cancledOid",order_info_code_value.getText().toString().trim());
				intent.setAction("Refresh_Daichengjiao_order");
				sendBroadcast(intent);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		df3.setRoundingMode(RoundingMode.HALF_UP);
		initData();
	}
	private void initData() {
		Intent intent = getIntent();
		// The button is made visible only when the extra is true; it is never hidden here.
		if(intent.getBooleanExtra("is_has_cancel",false)){
			cancel_order_bt.setVisibility(View.VISIBLE);
		}
		order_info_name_value.setText(intent.getStringExtra("order_info_name_value"));
		order_info_code_value.setText(intent.getStringExtra("order_info_code_value"));
		// "0" means buy in orange; any other value, missing included, means sell in teal.
		if("0".equals(intent.getStringExtra("order_info_buysale_value"))){
			order_info_buysale_value.setText("买入");
			order_info_buysale_value.setTextColor(Color.rgb(221, 112, 3));
		}else{
			order_info_buysale_value.setText("卖出");
			order_info_buysale_value.setTextColor(Color.rgb(0, 202, 201));
		}
		// Type codes other than "0", "1" and "2" leave the view's text unchanged.
		if("0".equals(intent.getStringExtra("order_info_type_value"))){
			order_info_type_value.setText("市价");
		}else if("1".equals(intent.getStringExtra("order_info_type_value"))){
			order_info_type_value.setText("限价单");
		}else if("2".equals(intent.getStringExtra("order_info_type_value"))){
			order_info_type_value.setText("止损单");
		}

		order_info_name_code = intent.getStringExtra("order_info_name_code");
		// The name extra must be present, since contains is called on it without a null check. A
		// name with "现货" is itself passed to the format, one with "美元兑日元" uses "SI", and any other
		// uses the product code.
		if(intent.getStringExtra("order_info_name_value").contains("现货")){
			df = new PriceFormat(intent.getStringExtra("order_info_name_value"));
		}
		else if(intent.getStringExtra("order_info_name_value").contains("美元兑日元")){
			df = new PriceFormat("SI");
		}else{
            df = new PriceFormat(intent.getStringExtra("order_info_name_code"));
        }
		dfpf = new PriceFormat();// 手续费格式
		// The filled-count extra must hold an integer, or valueOf throws.
		int order_num = Integer.valueOf(intent.getStringExtra("order_info_chengjiaonumber_value"));
		//委托数量
        order_info_weituonumber_value.setText(intent.getStringExtra("order_info_weituonumber_value"));
		//成交数量
        order_info_chengjiaonumber_value.setText(intent.getStringExtra("order_info_chengjiaonumber_value"));
		//委托价格
        order_info_xianjiaprice_value.setText(df.format(Float.valueOf(intent.getStringExtra("order_info_xianjiaprice_value"))));
		//成交时间
        order_info_time_value.setText(intent.getStringExtra("order_info_time_value"));
		//成交均价
		if(order_num >0){
			float sumPrice = Float.valueOf(intent.getStringExtra("order_info_chengjiaoprice_value"));
			float chengjiaojunjia = (float)FloatUtils.div(sumPrice,order_num);
			order_info_chengjiaoprice_value.setText(df.format(chengjiaojunjia));
		}else{
			order_info_chengjiaoprice_value.setText(df.format(Float.valueOf(intent.getStringExtra("order_info_chengjiaoprice_value"))));
		}

		//手续费
        order_info_shouxufei_value.setText(dfpf.format(Float.valueOf(intent.getStringExtra("order_info_shouxufei_value"))));
		//订单状态，判断之后进行设定
        order_info_orderstate_value.setText(getOrderState(intent.getStringExtra("order_info_orderstate_value")));
		//判断是否开仓，开仓是O 平仓是C
		if(!"".equals(intent.getStringExtra("order_info_openstate_value"))){
	        order_info_openstate_value.setText(kaicangState(intent.getStringExtra("order_info_openstate_value")));
		}else{
			order_info_openstate_value.setText("--");
		}
		//平仓数量，开仓时显示--
		if(kaicangState.equals("开仓") || kaicangState.equals("--")){
			order_info_pingcangnum_value.setText("--");
		}else{
			if(!"".equals(intent.getStringExtra("order_info_pingcangcount_value"))){
				order_info_pingcangnum_value.setText(intent.getStringExtra("order_info_pingcangcount_value"));
			}else{
				order_info_pingcangnum_value.setText(intent.getStringExtra("order_info_chengjiaonumber_value"));
			}
		}

		//盈亏
		if(!"".equals(intent.getStringExtra("order_info_yingkui_value"))){
			order_info_yingkui_value.setText(caculateYingKui(intent.getStringExtra("order_info_yingkui_value"),order_info_name_code));
		}else{
			order_info_yingkui_value.setText("--");
		}

	}

	/**
	 * Both letters are needed: "OP" gives 开仓, "CP" gives 平仓, "O" alone gives "--"; with null the
	 * earlier field value is returned.
	 */
	private String kaicangState(String type){
		if(type!=null){
			if(type.contains("O") && type.contains("P")){
				kaicangState = "开仓";
			}
			else if(type.contains("C") && type.contains("P")){
				kaicangState = "平仓";
			}
			else {
				kaicangState = "--";
			}
		}
		return kaicangState;
	}

	/**
	 * 盈亏的计算*/
	private String caculateYingKui(String data, String orderProductCodeName){
		int danwei = 1;
		if(orderProductCodeName !=null && orderState.equals("已成交")){//当订单状态为已成交
			switch (orderProductCodeName){
				case "SI" :
					danwei = 5000;
					break;
				case "GC" :
					danwei = 100;
					break;
				case "CL" :
					danwei = 1000;
					break;
				default:
					danwei = 1;
					break;
			}
			return df3.format(Float.valueOf(data)*danwei);
		}else{
			return "--";
		}
	}

	/**
	 * Maps the state letter to a label and sets its colour; an unknown letter leaves orderState
	 * and the colour as they were, and a null code throws in the switch.
	 */
	private String getOrderState(String stateCode) {
		switch (stateCode){
			case "I":
				orderState = "系统取消";
				order_info_orderstate_value.setTextColor(Color.parseColor("#FF0000"));
				break;
			case "F":
				orderState = "已成交";
				order_info_orderstate_value.setTextColor(Color.parseColor("#FF0000"));
				break;
			case "S":
				orderState = "已提交";
				order_info_orderstate_value.setTextColor(Color.parseColor("#66dd84"));
				break;
			case "C":
				orderState = "已取消";
				order_info_orderstate_value.setTextColor(Color.parseColor("#FF0000"));
				break;
			// "P" is shown like "S", as submitted in green.
			case "P":
				orderState = "已提交";
				order_info_orderstate_value.setTextColor(Color.parseColor("#66dd84"));
		}
		return orderState;
	}



	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press finishes the screen; held-key repeats go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
