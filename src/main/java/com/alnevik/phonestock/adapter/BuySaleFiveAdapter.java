/*
 * Binds a list of string maps to rows of the buysalefiveitem layout, one row per map, showing each
 * map's "price" and "volume" values. The caller supplies the list through setData, and the list
 * view reads rows back through getCount and getView.
 */
package com.alnevik.phonestock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.utils.AdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 买卖盘五档
 */
public class BuySaleFiveAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> buysaleData;
	private TextView typeTextview;
	private TextView priceTextview;
	private TextView volumeTextview;

	public BuySaleFiveAdapter(Context context) {
		this.context = context;
		// Starts with an empty list so getCount returns 0 until setData supplies rows.
		buysaleData = new ArrayList<HashMap<String, String>>();
	}

	public void setData(List<HashMap<String, String>> buysaleData) {
		// Keeps the caller's list itself and calls no notifyDataSetChanged, so the list redraws
		// only when the caller triggers a refresh. A null list makes getCount throw.
		this.buysaleData = buysaleData;

	}

	@Override
	public int getCount() {
		return buysaleData.size();
	}

	@Override
	public Object getItem(int position) {
		return buysaleData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
           convertView= LayoutInflater.from(context).inflate(R.layout.buysalefiveitem, null);
		}
		// Views are looked up on every bind, so these fields only hold the views of the row bound
		// last.
		typeTextview=(TextView)AdapterUtils.getAdapterView(convertView, R.id.typetextview);
		priceTextview=(TextView)AdapterUtils.getAdapterView(convertView, R.id.pricetextview);
		volumeTextview=(TextView)AdapterUtils.getAdapterView(convertView, R.id.volumetextview);

		priceTextview.setText(buysaleData.get(position).get("price"));
		volumeTextview.setText(buysaleData.get(position).get("volume"));
		return convertView;
	}

}
