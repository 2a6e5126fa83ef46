/*
 * Binds a list of JSON order records to rows of the order_buysale_item layout. Each row shows the
 * time, an average price worked out from "ps" and "fnum", the "fnum" count, a status, the "oid"
 * value and the "mg" amount. setHeyue picks the formatter for the average price; until it runs,
 * the fixed two-decimal format is used. The first row is drawn in orange and every other row in
 * white.
 */
package com.alnevik.phonestock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.AdapterUtils;
import com.alnevik.phonestock.utils.FloatUtils;
import com.alnevik.phonestock.utils.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 买卖盘列表 adapter
 */
public class BuySaleListviewAdapter extends BaseAdapter {

	private Context context;
	private List<JSONObject> buySaleList;
	/**
	 * Fallback price format and the format of the amount column: 2.5 prints as "2.50" and 0.0 as
	 * "0.00".
	 */
	private DecimalFormat df2 = new DecimalFormat("#0.00");
	private DecimalFormat df3 = new DecimalFormat("#0.00000");
	/**
	 * Null until setHeyue runs; getView checks for null and falls back to df2.
	 */
	private PriceFormat df;
	private String heyue;
	private TextView buysale_ordernum;
	private TextView buysale_ordefnum;
	private TextView buysale_orderps;
	private TextView buysale_ordermg;
	private TextView buysale_orderstate;
	private TextView buysale_ordertime;
	private LinearLayout buysale_ll;

	public BuySaleListviewAdapter(Context context) {
		this.context = context;
		buySaleList = new ArrayList<JSONObject>();
	}

	public void setData(List<JSONObject> buySaleList) {
		this.buySaleList = buySaleList;
	}

	@Override
	public int getCount() {
		return buySaleList.size();
	}

	/**
	 * The display name is checked before the code. A name containing "现货" is passed to PriceFormat
	 * itself, a name containing "美元兑日元" uses the "SI" format, and any other name, including null,
	 * formats by the heyue code.
	 */
	public void setHeyue(String heyue, String name) {
		this.heyue = heyue;
		if (name != null && name.contains("现货")) {
			df = new PriceFormat(name);
		} else if (name != null && name.contains("美元兑日元")) {
			df = new PriceFormat("SI");
		} else {
			df = new PriceFormat(heyue);
		}

	}

	@Override
	public Object getItem(int position) {
		return buySaleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.order_buysale_item, null);
		}
		// Any exception while binding, such as a value that is not a String, is logged, and the
		// row is returned with only the fields set before the failure.
		try {
			buysale_ordernum = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_ordernum);
			buysale_ordefnum = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_ordefnum);
			buysale_orderps = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_orderps);
			buysale_ordermg = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_ordermg);
			buysale_orderstate = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_orderstate);
			buysale_ordertime = (TextView) AdapterUtils.getAdapterView(convertView,
					R.id.buysale_ordertime);

			// Colours are set on every bind, not only on inflation, because a recycled view from
			// another position would otherwise keep its old colour.
			if (position == 0) {
				buysale_ordernum.setTextColor(context.getResources()
						.getColor(R.color.orange));
				buysale_ordefnum.setTextColor(context.getResources()
						.getColor(R.color.orange));
				buysale_orderps.setTextColor(context.getResources().getColor(
						R.color.orange));
				buysale_ordermg.setTextColor(context.getResources().getColor(
						R.color.orange));
				buysale_orderstate.setTextColor(context.getResources().getColor(
						R.color.orange));
				buysale_ordertime.setTextColor(context.getResources().getColor(
						R.color.orange));
			} else {
				buysale_ordernum.setTextColor(context.getResources()
						.getColor(R.color.white));
				buysale_ordefnum.setTextColor(context.getResources()
						.getColor(R.color.white));
				buysale_orderps.setTextColor(context.getResources().getColor(
						R.color.white));
				buysale_ordermg.setTextColor(context.getResources().getColor(
						R.color.white));
				buysale_orderstate.setTextColor(context.getResources().getColor(
						R.color.white));
				buysale_ordertime.setTextColor(context.getResources().getColor(
						R.color.white));
			}

			// 委托时间
			buysale_ordertime.setText((String) buySaleList.get(position).get(
					"time"));
			// Both values must be present to compute an average; otherwise the price shows a
			// formatted zero and the count "0".
			if (buySaleList.get(position).has("fnum")
					&& buySaleList.get(position).has("ps")) {
				// Integer.valueOf and Float.valueOf throw on text that is not a number, which
				// sends control to the catch below.
				int fnum = Integer.valueOf((String) buySaleList.get(position)
						.get("fnum"));
				float ps = Float.valueOf((String) buySaleList.get(position)
						.get("ps"));
				if (fnum != 0) {
					// FloatUtils.div is given ps and fnum, and its result is shown as the average
					// price. The fnum check above keeps a zero count away from this call.
					float junjia = (float) FloatUtils.div(ps, fnum);
					if (df != null) {
						buysale_orderps.setText(df.format(junjia));
						// 委托次数
						buysale_ordefnum.setText((String) buySaleList.get(
								position).get("fnum"));
					} else {
						buysale_orderps.setText(df2.format(junjia));
						// 委托次数
						buysale_ordefnum.setText((String) buySaleList.get(
								position).get("fnum"));
					}
				} else {
					buysale_orderps.setText(df != null ? df.format(0.0F) : df2.format(0.0F));
					buysale_ordefnum.setText("0");
				}

			} else {
				buysale_orderps.setText(df != null ? df.format(0.0F) : df2.format(0.0F));
				buysale_ordefnum.setText("0");
			}

			// 委托状态
			if (buySaleList.get(position).has("listSt")
					&& (String) buySaleList.get(position).get("listSt") != null
					&& !((String) buySaleList.get(position).get("listSt"))
							.equals("null")
					&& !((String) buySaleList.get(position).get("listSt"))
							.equals("")) {
				// Reached only when "listSt" is present and is neither null, the text "null" nor
				// empty. Otherwise the status text is left as it was.
				String listSt = (String) buySaleList.get(position)
						.get("listSt");
				// Only these two statuses get a colour of their own. Any other status keeps the
				// orange or white set above.
				if ("已提交".equals(listSt)) {
					buysale_orderstate.setTextColor(context.getResources()
							.getColor(R.color.green));
				}
				if ("已成交".equals(listSt)) {
					buysale_orderstate.setTextColor(Color.RED);
				}
				buysale_orderstate.setText(listSt);
			}
			// 委托编号
			buysale_ordernum.setText((String) buySaleList.get(position).get(
					"oid"));
			// 金额
			if (buySaleList.get(position).has("mg")) {
				// The amount is parsed as a float and shown with two decimals, so "12.5" becomes
				// "12.50". A missing amount shows "0.00".
				buysale_ordermg
						.setText(df2.format(Float.valueOf((String) buySaleList
								.get(position).get("mg"))));
			} else {
				buysale_ordermg.setText(df2.format(0.0));
			}

		} catch (Exception e) {
			LogUtils.e("zzzzz");
		}
		return convertView;
	}
}
