/*
 * List adapter for news rows. Each item is a HashMap whose keys title, title_long, find_time and
 * source fill the row's text views, and whose find_img URL is loaded into the row image through an
 * ImageLoader instance of FIFO type.
 */
package com.alnevik.phonestock.mainfragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;
	private TextView title, title_long;
	private TextView news_time, news_zan, news_read;
	Context context;
	public ImageLoader imageLoader;
	private ImageView news_img;
    private ImageView banerImg;//图片
	private TextView news_source;

	public FindAdapter(Context context, ArrayList<HashMap<String, String>> d) {
		data = d;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.FIFO);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// There is no view holder, so findViewById runs on every bind; the view fields only ever
		// hold the row that was bound last.
		if (convertView == null)
			vi = inflater.inflate(R.layout.find_adapter, null);
		title = (TextView) vi.findViewById(R.id.find_yaowen_title);
		title_long = (TextView) vi.findViewById(R.id.find_news_title_long);
		news_time = (TextView) vi.findViewById(R.id.find_yaowen_news_time);
		news_img = (ImageView) vi.findViewById(R.id.find_yaowen_img);
		news_source = (TextView) vi.findViewById(R.id.find_yaowen_source);
		Map<String, String> item = data.get(position);
		title.setText(item.get("title"));
		title_long.setText(item.get("title_long"));
		news_time.setText(item.get("find_time"));
		news_source.setText(item.get("source"));
		// The image loads asynchronously into this possibly recycled ImageView, with the URL of
		// the current item.
		imageLoader.loadImage(item.get("find_img"), news_img, true);// 异步加载图片
		return vi;
	}
}
