/*
 * Binds a list of pending-order maps to rows of the orderlistview_item layout. Key "a" holds a
 * '|'-separated string. When it splits into at least three parts, part 1 is shown as the contract
 * name and part 2 chooses the icon and the price format. Otherwise the whole string, minus a
 * leading "SMART ", is shown with a default icon and format. getView points the order_state field
 * at the row's state view before calling getOrderState, which colours that view, so the two must
 * run in that order.
 */
package com.alnevik.phonestock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.AdapterUtils;

import java.util.List;
import java.util.Map;

public class DaiCengJiaoOrderAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Null until setDatas is called, so setDatas must run before the list view asks for getCount.
	 */
	private List<Map> daichengjiaoorderList;
	private PriceFormat df;
	private PriceFormat df1;
	private String orderTypeString = "";
	/**
	 * Shared between getView and getOrderState. It holds the state view of the row currently being
	 * bound.
	 */
	private TextView order_state;
	private String orderXiadanPriceString = "";

	public DaiCengJiaoOrderAdapter(Context context) {
		this.context = context;

	}

	public void setDatas(List<Map> chengjiaoorderList) {
		this.daichengjiaoorderList = chengjiaoorderList;
	}

	@Override
	public int getCount() {
		return daichengjiaoorderList.size();
	}

	@Override
	public Object getItem(int position) {
		return daichengjiaoorderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			String[] heyuecode = null;
			ViewHolder viewHolder = null;
			// A new view has its child views looked up once and kept in a ViewHolder tag. A
			// recycled view reads them back from the tag.
			if (convertView == null) {
				convertView=LayoutInflater.from(context).inflate(R.layout.orderlistview_item, parent,false);
				viewHolder = new ViewHolder();
				viewHolder.order_heyue = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_heyue);

				viewHolder.order_direction = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_direction);
				viewHolder.order_type = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_type);
				viewHolder.order_date = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_date);

				viewHolder.order_no = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_no);
				viewHolder.order_count = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_count);
				viewHolder.order_price = (TextView) AdapterUtils.getAdapterView(
						convertView, R.id.order_price);

				order_state = (TextView) AdapterUtils.getAdapterView(convertView,
						R.id.order_state);
				viewHolder.order_state = order_state;

				viewHolder.orderlistview_img = (ImageView) AdapterUtils
						.getAdapterView(convertView, R.id.orderlistview_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder=(ViewHolder) convertView.getTag();
				order_state = viewHolder.order_state;
			}
			String tempheyue = (String) daichengjiaoorderList.get(position).get(
					"a");
			// An empty "a" leaves heyuecode null and sends the row to the fallback branch below.
			if (!"".equals(tempheyue)) {
				heyuecode = tempheyue.split("\\|");
			}
			// Three parts are needed because index 2 is read. For example, "X|Name|CL" splits into
			// ["X", "Name", "CL"], shows "Name" and picks the cl icon.
			if (heyuecode != null && heyuecode.length > 2) {
			
				viewHolder.order_heyue.setText(heyuecode[1]);
				// A code not listed here leaves the icon as the layout or a previous row set it.
				if (heyuecode[2].equals("CL")) {
					viewHolder.orderlistview_img
							.setImageResource(R.drawable.cl);
				} else if (heyuecode[2].equals("GC")) {
					viewHolder.orderlistview_img
							.setImageResource(R.drawable.gc);
				} else if (heyuecode[2].equals("ASM")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.us);
				} else if (heyuecode[2].equals("SH")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.sh);
				} else if (heyuecode[2].equals("SZ")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.sz);
				} else if (heyuecode[2].equals("SI")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.si);
				} else if (heyuecode[2].equals("FEC")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.fx);
				} else if (heyuecode[2].equals("HKS")) {
					viewHolder.orderlistview_img.setImageResource(R.drawable.hk);
				}

				viewHolder.order_no.setText((String) daichengjiaoorderList
						.get(position).get("b"));
				// Direction "0" shows the buy label in orange and "1" the sell label in cyan. Any
				// other value leaves the text and colour unchanged.
				if (((String) daichengjiaoorderList.get(position).get("c"))
						.equals("0")) {
					viewHolder.order_direction.setText("买入");
					viewHolder.order_direction.setTextColor(Color.rgb(221, 112,
							3));
				} else if (((String) daichengjiaoorderList.get(position).get(
						"c")).equals("1")) {
					viewHolder.order_direction.setText("卖出");
					viewHolder.order_direction.setTextColor(Color.rgb(0, 202,
							201));
				}

				String price;
				// A name containing "现货" is formatted by the name and a name containing "美元兑日元" by
				// the "SI" format. Anything else is formatted by the code in part 2.
				if (heyuecode[1].contains("现货")) {

					df1 = new PriceFormat(heyuecode[1]);
					// The "d" value is parsed as a float before formatting. Text that is not a
					// number throws and is handled by the catch at the end.
					price = df1.format(Float.valueOf(
							(String) daichengjiaoorderList.get(position).get(
									"d")).floatValue());
				} else if (heyuecode[1].contains("美元兑日元")) {
					df1 = new PriceFormat("SI");
					price = df1.format(Float.valueOf(
							(String) daichengjiaoorderList.get(position).get(
									"d")).floatValue());
				} else {
					df = new PriceFormat(heyuecode[2]);
					price = df.format(Float.valueOf(
							(String) daichengjiaoorderList.get(position).get(
									"d")).floatValue());
				}
				viewHolder.order_price.setText(price);
				String order_count_sr = (String) daichengjiaoorderList
						.get(position).get("e");
				viewHolder.order_count.setText(order_count_sr);

				viewHolder.order_date.setText((String) daichengjiaoorderList
						.get(position).get("g"));

				orderTypeString = (String) daichengjiaoorderList.get(position)
						.get("i");
				// Type codes "0", "1" and "2" map to market, limit and stop orders. Other codes
				// leave the label unchanged.
				if (orderTypeString.equals("0")) {
					viewHolder.order_type.setText("市价单");
				} else if (orderTypeString.equals("1")) {
					viewHolder.order_type.setText("限价单");
				} else if (orderTypeString.equals("2")) {
					viewHolder.order_type.setText("止损单");
				}
				
				order_state.setText(getOrderState((String) daichengjiaoorderList.get(position).get(
						"p")));
			} else {
			
				// A leading "SMART " (six characters) is cut off, so "SMART ABC" shows as "ABC".
				if (tempheyue.startsWith("SMART ")) {
					viewHolder.order_heyue.setText(tempheyue.substring(6));
				} else {
					viewHolder.order_heyue.setText(tempheyue);
				}
				// Rows without a split contract code use the formatter built from an empty code
				// and the us icon.
				df = new PriceFormat("");
				viewHolder.orderlistview_img.setImageResource(R.drawable.us);
				viewHolder.order_no.setText((String) daichengjiaoorderList
						.get(position).get("b"));
				if (((String) daichengjiaoorderList.get(position).get("c"))
						.equals("0")) {
					viewHolder.order_direction.setText("买入");
					viewHolder.order_direction.setTextColor(Color.rgb(221, 112,
							3));
				} else if (((String) daichengjiaoorderList.get(position).get(
						"c")).equals("1")) {
					viewHolder.order_direction.setText("卖出");
					viewHolder.order_direction.setTextColor(Color.rgb(0, 202,
							201));
				}

				String price = df.format(Float.valueOf(
						(String) daichengjiaoorderList.get(position).get("d"))
						.floatValue());
				viewHolder.order_price.setText(price);
				String order_count_sr = (String) daichengjiaoorderList
						.get(position).get("e");
				viewHolder.order_count.setText(order_count_sr);

				viewHolder.order_date.setText((String) daichengjiaoorderList
						.get(position).get("g"));

				orderTypeString = (String) daichengjiaoorderList.get(position)
						.get("i");
				if (orderTypeString.equals("0")) {
					viewHolder.order_type.setText("市价单");
				} else if (orderTypeString.equals("1")) {
					viewHolder.order_type.setText("限价单");
				} else if (orderTypeString.equals("2")) {
					viewHolder.order_type.setText("止损单");
				}
					
				order_state.setText(getOrderState((String) daichengjiaoorderList.get(position).get(
						"p")));
			}
		} catch (Exception e) {
			// Any failure in binding, such as a missing key, is printed, and the row is returned
			// filled only as far as binding got.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Maps a state code to its label and colours order_state to match: "I", "F" and "C" in red,
	 * and "S" and "P" as submitted in green. An unknown code returns an empty label and keeps the
	 * old colour. A null code makes the switch throw NullPointerException, which the catch in
	 * getView handles.
	 */
	private String getOrderState(String stateCode) {
		String result = "";
		switch (stateCode) {
		case "I":
			result = "系统取消";
			order_state.setTextColor(Color.parseColor("#FF0000"));
			break;
		case "F":
			result = "已成交";
			order_state.setTextColor(Color.parseColor("#FF0000"));
			break;
		case "S":
			result = "已提交";
			order_state.setTextColor(Color.parseColor("#66dd84"));
			break;
		case "C":
			result = "已取消";
			order_state.setTextColor(Color.parseColor("#FF0000"));
			break;
		case "P":
			result = "已提交";
			order_state.setTextColor(Color.parseColor("#66dd84"));
			break;
		}
		return result;
	}

	/**
	 * Holds the child views of one row so they are looked up only when the row is inflated;
	 * getView keeps it in the row view's tag.
	 */
	public class ViewHolder {
		private TextView order_heyue;
		private TextView order_direction;
		private TextView order_type;
		TextView order_date;
		private TextView order_no;
		private TextView order_count;
		private TextView order_price;
		private ImageView orderlistview_img;
		private TextView order_state;
	}
}
