/*
 * List adapter that draws each Server as a row with its name, its ping delay and a tick whose
 * drawable follows the server's check state. It keeps the caller's own list, so changes made to
 * those Server objects show once notifyDataSetChanged is called. clearCeSuAdapter empties that
 * same list.
 */
package com.alnevik.phonestock.login;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;

import java.util.List;

/**
 * 服务器测速列表适配器
 */
public class CeSuAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<Server> data;
	Context context;

	public CeSuAdapter(Context context, List<Server> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
         this.context=context;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Server getItem(int position) {
		return data.get(position);
	}

	public List<Server> getData() {
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderCeSu viewHolder;
		// A new row is inflated only when there is no recycled view; its text views are found once
		// and cached in a ViewHolderCeSu tag that recycled rows reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.login_cesu_adapter, null);
			viewHolder = new ViewHolderCeSu();
			viewHolder.nameTv = (TextView) convertView
					.findViewById(R.id.cesu_tv_1);
			viewHolder.delayTv = (TextView) convertView
					.findViewById(R.id.cesu_tv_2);
			viewHolder.selectTv = (TextView) convertView
					.findViewById(R.id.cesu_tv_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderCeSu) convertView.getTag();
		}
		Server server = getItem(position);
		// The tick is drawn from the model on every bind, so a recycled row never keeps a previous
		// server's selection.
		if (server.isCheckState()) {
			viewHolder.selectTv
					.setBackgroundResource(R.drawable.ic_zixuan_select);
		} else {
			viewHolder.selectTv
					.setBackgroundResource(R.drawable.ic_zixuan_select_normal);
		}
		viewHolder.nameTv.setText(server.getName());
		// An empty delay means no reply line was parsed, so a grey failure label replaces the
		// number; a null delay would throw here, since length() is called on it.
		if (server.getDelay().length() == 0) {
			viewHolder.delayTv.setText("测速失败");
			viewHolder.delayTv.setTextColor(Color.parseColor("#808080"));
		} else {
			viewHolder.delayTv.setTextColor(Color.parseColor("#eac702"));
			viewHolder.delayTv.setText(server.getDelay());
		}
		return convertView;
	}
	
	
	public void clearCeSuAdapter(){
		if(data!=null){
			data.clear();
		}
	}
 
	class ViewHolderCeSu {
		ListView listView;
		TextView nameTv, delayTv, selectTv, checkTv;

	}
}
