/*
 * Supplies rows for a news list from a list of string maps. Row 0 shows the banner layout with its
 * image and long title from "titleImg" and "titleT"; every other row shows the regular item
 * layout. Each row's item views are filled from "title", "news_time", "source" and "img", with
 * images loaded through a shared ImageLoader instance.
 */
package com.alnevik.phonestock.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsImportantAdapter extends BaseAdapter {

	/**
	 * These view fields are reassigned on every getView call, so between calls they refer only to
	 * the last row bound.
	 */
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> data;
	private LinearLayout bannerLy;//轮播
	private LinearLayout newsItemLy; //新闻item
	
	private ImageView banerImg;
	private TextView title_long;
	private TextView title;
	private TextView news_time;
	private TextView news_source;
	private ImageView news_img;
	
	Context context;
	public ImageLoader imageLoader;

	public NewsImportantAdapter(Context context, ArrayList<HashMap<String, String>> d) {
		data = d;
		this.context=context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.FIFO);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is and only rebound below.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.news_important_adapter, null);// 引入layout，未加载数据
		}
		
		title = (TextView) vi.findViewById(R.id.news_yaowen_title);
		news_time = (TextView) vi.findViewById(R.id.news_yaowen_news_time);
		news_img = (ImageView) vi.findViewById(R.id.news_yaowen_img);
		bannerLy=(LinearLayout)vi.findViewById(R.id.news_news_linear_title);
		newsItemLy=(LinearLayout)vi.findViewById(R.id.news_yaowen_linera_3);
		
		banerImg=(ImageView)vi.findViewById(R.id.news_news_tv_t);
		title_long=(TextView)vi.findViewById(R.id.news_news_baner_tv);
		
		Map<String, String> item = data.get(position);		
		// Both layouts live in each row, and visibility is set both ways because a recycled view
		// may come from the other kind of row.
		if(position==0){
			newsItemLy.setVisibility(View.GONE);
			bannerLy.setVisibility(View.VISIBLE);
			imageLoader.loadImage(item.get("titleImg"),banerImg,true);
			title_long.setText(item.get("titleT"));
		}else{
			bannerLy.setVisibility(View.GONE);
			newsItemLy.setVisibility(View.VISIBLE);
		}
		title.setText(item.get("title"));
		// Time and source are joined by two spaces, so "09:30" and "src" give "09:30  src"; a
		// missing key shows as "null".
		news_time.setText(item.get("news_time")+"  "+item.get("source"));
		imageLoader.loadImage(item.get("img"),news_img,true);
		
		return vi;
	}

	/**
	 * 清空存入Adapter所有数据集合
	 */
	public void clear() {
		// This is the list passed to the constructor, so the caller's list is emptied too; no
		// change is notified here.
		if (data != null) {
			data.clear();
		}
	}

}
