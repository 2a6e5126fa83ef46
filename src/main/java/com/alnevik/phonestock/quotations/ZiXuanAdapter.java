/*
 * Binds a map of quote records, keyed by list position, to ListView rows showing a market icon, a
 * name, a formatted price and a percentage change. getView inflates a row or reuses one, caches
 * its child views in a ViewHolder tag and passes both to updateData. updateItem reuses the same
 * path to refresh one visible row in place. When a row that already shows the same name gets a
 * higher or lower price, its background flashes red or green and fades back. Rows with no positive
 * last price show "--" in gray.
 */
package com.alnevik.phonestock.quotations;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.util.PriceFormat;
import com.alnevik.phonestock.utils.LogUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ZiXuanAdapter extends BaseAdapter {
	// The change is parsed back from this text, so it is written with a "." whatever the device's locale.
	static DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * getView, getItem and updateItem look this up by list position, so keys are expected to run
	 * from 0 to size-1 in display order. The caller's map is kept by reference, so clearAdapter
	 * and addDatas change that same map.
	 */
	private LinkedHashMap<Integer, Datas> data;
	private LayoutInflater inflater;
	private Context context;
	private ListView listView;
	/**
	 * Red marks a rise in the change text, green a fall and gray the no-price state.
	 */
	private int red = Color.parseColor("#FF0000");
	private int green = Color.parseColor("#66dd84");
	private int gray = Color.parseColor("#c1c1c1");
	private TextView mgreen,mred;
	private String DataAdapterName;

	public ZiXuanAdapter(Context c, ListView listView,
			LinkedHashMap<Integer, Datas> data) {
		context = c;
		inflater = LayoutInflater.from(c);
		this.data = data;
		this.listView = listView;
	}

	public String getDataAdapterName() {
		return DataAdapterName;
	}

	public void setDataAdapterName(String dataAdapterName) {
		DataAdapterName = dataAdapterName;
	}

	/**
	 * A position with no key gives a null record, and updateData then leaves the row's views as
	 * they were. Any exception during binding is printed and the view is returned as it stands.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;

		try {
			Datas itemdata = data.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quotation_item, null);
				viewholder = new ViewHolder();
				viewholder.name = (TextView) convertView
						.findViewById(R.id.quotation_name_item);
				viewholder.price = (TextView) convertView
						.findViewById(R.id.quotation_price_item);
				viewholder.rateChange = (TextView) convertView
						.findViewById(R.id.quotation_num_item);
				viewholder.imageview = (ImageView) convertView
						.findViewById(R.id.quotation_imageview);
				viewholder.myReLayout = (LinearLayout) convertView
						.findViewById(R.id.quotation_price_relat);
				viewholder.mySign = (TextView) convertView
						.findViewById(R.id.quotation_sign);

				// Holds only the position the row was first inflated for; recycled rows keep that
				// value.
				viewholder.index = position;
				convertView.setTag(viewholder);
			} else {

				viewholder = (ViewHolder) convertView.getTag();
			}
			LogUtils.e("gaoxiaolin","name333="+itemdata.getAgreementName()+"////price333="+itemdata.getLastPrice());
            updateData(viewholder, itemdata);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Runs under the adapter's lock, so a full rebind from getView and a single-row refresh from
	 * updateItem don't interleave on the same views. Null records are skipped entirely.
	 */
	private void updateData(final ViewHolder viewholder, final Datas itemdata) {
		boolean isChange = false;
		if (null != itemdata) {
			synchronized (this) {
				viewholder.mySign.setText(itemdata.getAgreementNum());
				viewholder.mySign.setTextColor(Color.WHITE);
				// The agreement key picks the market icon. For "CSM" the aType picks between the
				// "sz" and "sh" icons, and any other type also gets "sh". Unknown keys fall back
				// to the "fx" icon.
				if("CL".equals(itemdata.getAgreementKey())){
					viewholder.imageview.setImageResource(R.drawable.cl);
					
				}  else if("GC".equals(itemdata.getAgreementKey())){
					viewholder.imageview.setImageResource(R.drawable.gc);
				} else if("ASM".equals(itemdata.getAgreementKey())){
					viewholder.imageview.setImageResource(R.drawable.us);
				} else if("FEC".equals(itemdata.getAgreementKey())){
					viewholder.imageview.setImageResource(R.drawable.fx);
				} else if("SI".equals(itemdata.getAgreementKey())){
					viewholder.imageview.setImageResource(R.drawable.si);
				}else if("CSM".equals(itemdata.getAgreementKey())) {
					if("sz".equals(itemdata.getaType())){//深交所
						viewholder.imageview.setImageResource(R.drawable.sz);
					}else if("sh".equals(itemdata.getaType())){//上交所
						viewholder.imageview.setImageResource(R.drawable.sh);
					}else{
						viewholder.imageview.setImageResource(R.drawable.sh);
					}
				}else{ 
					viewholder.imageview.setImageResource(R.drawable.fx);
				}
				
				 // Shortens the longer phrase to its first two characters. The name turns red when
				 // that phrase appears after the first character, and white otherwise.
				 String agreementName=itemdata.getAgreementName().replace("主力合约", "主力");
				 if (agreementName.indexOf("主力")>0)
				 {
					 viewholder.name.setTextColor(Color.RED);
				 }
				 else
				 {
					 viewholder.name.setTextColor(Color.WHITE);
				 }

				 // True only when the row already shows this name, meaning a price update for the
				 // same instrument rather than a recycled row now bound to another one. Only then
				 // does the flash run.
				 if (null != agreementName && agreementName.equals(viewholder.name.getText()))
                     isChange = true;

				LogUtils.e("gaoxiaolin","name555555="+viewholder.name.getText());
				viewholder.name.setText(agreementName);
				LogUtils.e("gaoxiaolin","name555555="+agreementName);
				if (itemdata.getLastPrice() > 0) {

					// Read before the new price is written so the flash can compare against it.
					// The "--" placeholder counts as zero, and a zero old price suppresses the
					// flash.
					String oldPrice = viewholder.price.getText().toString();
					if ("--".equals(oldPrice))
						oldPrice = "0.0";
					
					// These two symbols are formatted by their own names; every other item uses
					// its parent agreement key to choose the format.
					if("XAGUSD".equals(itemdata.getAgreementNum())){
						viewholder.price
						.setText(PriceFormat.format("XAGUSD", itemdata.getLastPrice()));
					}else if("XAUUSD".equals(itemdata.getAgreementNum())){
						viewholder.price
						.setText(PriceFormat.format("XAUUSD", itemdata.getLastPrice()));
					}else{
						viewholder.price
								.setText(PriceFormat.format(itemdata
										.getParentAgreementKey(), itemdata
										.getLastPrice()));
						LogUtils.e("gaoxiaolin","name222222="+agreementName+"///price2222222="+
							PriceFormat.format(itemdata
										.getParentAgreementKey(), itemdata
										.getLastPrice()));
					}
					
					// Long prices shrink: 8 characters give 16sp, 9 or more give 12sp, and shorter
					// text keeps the view's current size.
					if (null != viewholder.price && viewholder.price.length() > 7&& viewholder.price.length() < 9) {
						viewholder.price.setTextSize(16);
					} else if (null != viewholder.price && viewholder.price.length() > 8) {
						viewholder.price.setTextSize(12);
					}
					
					String newPrice = itemdata.getLastPrice() + "";
					
					String rateChange = getRateChange(itemdata);
					
					// The colour follows the sign in the text: "+5.00%" is red, "-5.00%" green,
					// and "0.00%" or "--" white.
					if (!("--".equals(rateChange))&&rateChange.indexOf("+") >= 0) {
						viewholder.rateChange.setTextColor(red);
					} else if (!("--".equals(rateChange))&&rateChange.indexOf("-") >= 0) {
						viewholder.rateChange.setTextColor(green);
					} else {
						viewholder.rateChange.setTextColor(Color.WHITE);
					}
					
					viewholder.rateChange.setText(rateChange);
					
					if(isChange){
						if (Float.parseFloat(newPrice) > Float
								.parseFloat(oldPrice)
								&& Float.parseFloat(oldPrice) != 0) {// 涨，背景色变换
	
							// ArgbEvaluator animates the int per colour channel. The background
							// fades from red to the dull colour over 500 ms instead of stepping
							// through raw integer values.
							ValueAnimator colorAnim = ObjectAnimator
									.ofInt(viewholder.myReLayout,
											"backgroundColor",
											new int[] { Color.parseColor("#FF0000"),
													context.getResources().getColor(
															R.color.dull) });
							colorAnim.setDuration(500);
							colorAnim.setEvaluator(new ArgbEvaluator());
							colorAnim.setRepeatCount(0);
							colorAnim.start();
	
						} else if (Float.parseFloat(newPrice) < Float
								.parseFloat(oldPrice)
								&& Float.parseFloat(oldPrice) != 0) {// 跌，背景色变换
							ValueAnimator colorAnim = ObjectAnimator
									.ofInt(viewholder.myReLayout,
											"backgroundColor",
											new int[] { Color.parseColor("#66dd84"),
													context.getResources().getColor(
															R.color.dull) });
							colorAnim.setDuration(500);
							colorAnim.setEvaluator(new ArgbEvaluator());
							colorAnim.setRepeatCount(0);
							colorAnim.start();
	
						}
					}
				} else {

					// Writes "--" back to the record's rate change as well as to the view.
					itemdata.setRateChange("--");

					viewholder.rateChange.setTextColor(gray);
					viewholder.price.setText("--");
					viewholder.rateChange.setText("--");
				}
			}
		}
	}

	/**
	 * Computes the percentage change from yesterday's close, with two decimals and a leading "+"
	 * only when the rounded value is above zero. For example, last 105 and close 100 give 5.00, so
	 * "+5.00%"; last 95 gives "-5.00%". If either price is not positive the result is "--", and
	 * any exception yields "0.00%".
	 */
	public static String getRateChange(Datas itemdata) {
		String rateChange = "--";
		try {
			// 涨跌幅=(最新价-昨收)/昨收；
			if (itemdata.getYesterdayClosingPrice() > 0
					&& itemdata.getLastPrice() > 0) {
				float change = (itemdata.getLastPrice() - itemdata
						.getYesterdayClosingPrice())
						/ itemdata.getYesterdayClosingPrice() * 100;
				String changeStr = df.format(change);
				// Testing the formatted string instead of the raw float keeps a tiny rise that
				// rounds to 0.00 from getting a "+".
				if (Float.parseFloat(changeStr) > 0) {
					rateChange = "+" + changeStr + "%";
				} else {
					rateChange = changeStr + "%";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			rateChange = "0.00%";
		}

		return rateChange;
	}

	public void clearAdapter() {
		if (null != data) {
			data.clear();
		}

	}

	/**
	 * 更新某个节点的值
	 * @param order 序号
	 */
	public void updateItem(int order) {
		// Turns a data position into a child index among the visible rows: order 12 with first
		// visible 10 gives child 2. Rows above the screen are only logged; rows below it get a
		// null child and are skipped.
		int firstVisiblePosition = listView.getFirstVisiblePosition(); // 获得listview第一个可见位置
		if (order - firstVisiblePosition >= 0) {
			View view = listView.getChildAt(order - firstVisiblePosition);
			if (view != null) {
				ViewHolder vh = (ViewHolder) view.getTag();
				if (vh != null) {
					Datas d = this.data.get(order);
					updateData(vh, d);
				}
			}
		}
		else {
			LogUtils.e("gaoxiaolin","order="+(order - firstVisiblePosition));
		}
	}

	public void setData(LinkedHashMap<Integer, Datas> data) {
		this.data = data;
	}

	/**
	 * 添加数据
	 * 
	 * @param binderIndex
	 * @param datas
	 */
	public void addDatas(int binderIndex, Datas datas) {
		// Creates the map on first use, so records can be added before any map is set.
		if (null == this.data)
			this.data = new LinkedHashMap<Integer, Datas>();
		data.put(binderIndex, datas);
	}

	/**
	 * 得到数据
	 * 
	 * @param binderIndex
	 */
	public Datas getDatas(int binderIndex) {
		if (null != data)
			return this.data.get(binderIndex);
		return null;
	}

	@Override
	public int getCount() {
		if (null != data)
			return data.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (null != data)
			return data.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views in its tag so rebinding avoids repeated findViewById lookups.
	 */
	public class ViewHolder {
		TextView name;
		TextView price;
		TextView rateChange;
		ImageView imageView1;
		int index;
		LinearLayout myReLayout;
		float thisPrice, yesterdayPrice;
		ImageView imageview;
		TextView mySign;
	}

	public LinkedHashMap<Integer, Datas> getData() {
		return data;
	}
}
