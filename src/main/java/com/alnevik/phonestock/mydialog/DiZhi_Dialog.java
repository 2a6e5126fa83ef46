/*
 * A region picker with three linked wheels for province, city and district, filled from the raw
 * JSON resource region. Changing the province rebuilds the city and district wheels, changing the
 * city rebuilds the district wheel, and tapping an item makes it current. Confirm joins the three
 * names with no separator into the "back" extra and returns RESULT_OK. Cancel finishes without a
 * result, and so does confirm if building the result throws, because the error is only printed.
 */
package com.alnevik.phonestock.mydialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.ownaddress.OnWheelChangedListener;
import com.alnevik.phonestock.ownaddress.OnWheelClickedListener;
import com.alnevik.phonestock.ownaddress.WheelView;
import com.alnevik.phonestock.ownaddress.WheelViewAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;

/**
 * 选择地区：省、市、区三个滚轮，确定后以"back"返回所选地区
 */
public class DiZhi_Dialog extends BaseActivity implements OnWheelChangedListener, OnWheelClickedListener {
	private WheelView sheng, shi, qu;
	/** 地区数据：[{"name":省,"city":[{"name":市,"area":[区…]}]}] */
	private JSONArray provinces;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dizhi_dialog);
		sheng = (WheelView) findViewById(R.id.dizhi_sheng);
		shi = (WheelView) findViewById(R.id.dizhi_shi);
		qu = (WheelView) findViewById(R.id.dizhi_qu);
		findViewById(R.id.dizhi_queding).setOnClickListener(this);
		findViewById(R.id.dizhi_quxiao).setOnClickListener(this);
		try {
			InputStream in = getResources().openRawResource(R.raw.region);
			// A \A delimiter makes Scanner return the whole stream as one token; an empty resource
			// makes next() throw, and that is caught below.
			provinces = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < provinces.length(); i++) {
				names.add(provinces.getJSONObject(i).getString("name"));
			}
			sheng.setViewAdapter(new RegionAdapter(this, names));
			// Filling the cities cascades into the districts, so all three wheels are filled from
			// the wheels' current items.
			updateCities();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Listeners are attached after the first fill, and also when loading failed.
		for (WheelView wheel : new WheelView[]{sheng, shi, qu}) {
			wheel.addChangingListener(this);
			wheel.addClickingListener(this);
		}
	}

	private void updateCities() throws Exception {
		JSONArray cities = provinces.getJSONObject(sheng.getCurrentItem()).getJSONArray("city");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cities.length(); i++) {
			names.add(cities.getJSONObject(i).getString("name"));
		}
		shi.setViewAdapter(new RegionAdapter(this, names));
		updateAreas();
	}

	private void updateAreas() throws Exception {
		// The district names are plain strings at provinces[p].city[c].area.
		JSONArray areas = provinces.getJSONObject(sheng.getCurrentItem()).getJSONArray("city")
				.getJSONObject(shi.getCurrentItem()).getJSONArray("area");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < areas.length(); i++) {
			names.add(areas.getString(i));
		}
		qu.setViewAdapter(new RegionAdapter(this, names));
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		try {
			if (wheel == sheng) {
				updateCities();
			} else if (wheel == shi) {
				updateAreas();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		wheel.setCurrentItem(itemIndex);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dizhi_queding:
				try {
					// The names are read at the wheels' current indexes, and an index outside the
					// data throws a JSONException that is caught below. For example, A, B and C
					// give "ABC".
					String province = provinces.getJSONObject(sheng.getCurrentItem()).getString("name");
					String city = provinces.getJSONObject(sheng.getCurrentItem()).getJSONArray("city")
							.getJSONObject(shi.getCurrentItem()).getString("name");
					String area = provinces.getJSONObject(sheng.getCurrentItem()).getJSONArray("city")
							.getJSONObject(shi.getCurrentItem()).getJSONArray("area").getString(qu.getCurrentItem());
					Intent intent = new Intent();
					intent.putExtra("back", province + city + area);
					setResult(RESULT_OK, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The screen finishes whether or not setResult ran.
				finish();
				break;
			case R.id.dizhi_quxiao:
				finish();
				break;
		}
	}

	/**
	 * 滚轮的文字项
	 */
	private static class RegionAdapter extends ArrayAdapter<String> implements WheelViewAdapter {
		RegionAdapter(Context context, List<String> names) {
			super(context, R.layout.dizhi_item, names);
		}

		@Override
		public int getItemsCount() {
			// The count is the size of the names list passed in.
			return getCount();
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return getView(index, convertView, parent);
		}

		@Override
		public View getEmptyItem(View convertView, ViewGroup parent) {
			return null;
		}
	}
}
