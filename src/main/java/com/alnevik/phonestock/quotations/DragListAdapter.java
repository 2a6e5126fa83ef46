/*
 * Binds a list of string maps to rows of a drag-sortable list. Each row shows a name, a code and a
 * checkbox, plus a control that moves the row to the top. Row text is read from mDragDatas,
 * inherited from DragListViewAdapter, while the pin control, getCount and getList use the data
 * list passed to the constructor.
 */
package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.SocketToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DragListAdapter extends DragListViewAdapter<Map<String, String>> {

	private ArrayList<Map<String, String>> arrayList;
	private LayoutInflater inflater;
	private ArrayList<Map<String, String>> data;
	private Context context;

	class MyViewHolder {
		TextView name;
		TextView sign;
		CheckBox checkBox;
		LinearLayout topLy;
	}

	/**
	 * The same list goes to the superclass and into data, and data keeps that reference, so
	 * getList returns the list that the pin action reorders.
	 */
	public DragListAdapter(Context context, ArrayList<Map<String, String>> list) {
		super(context, list);
		this.inflater = LayoutInflater.from(context);
		this.data = list;
		this.context = context;
	}

	@Override
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = null;
		if (convertView == null) {
			holder = new MyViewHolder();
			convertView = inflater.inflate(R.layout.drag_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.drag_list_item_text);
			holder.sign = (TextView) convertView.findViewById(R.id.drag_list_sign);
			holder.topLy = (LinearLayout) convertView.findViewById(R.id.drag_list_zhiding);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.drag_list_select);
			convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}

		// Set again on every bind, so a recycled view's listener always carries the position the
		// view now shows.
		holder.topLy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position > 0) {
					// Moves the item to index 0. After the insert every later item shifts by one,
					// so the original now sits at position + 1 and is removed there. For example,
					// pinning position 3 inserts it at 0 and then removes index 4.
					data.add(0, data.get(position));
					data.remove(position + 1);
					notifyDataSetChanged();
					new SocketToast(context).msg("置顶成功");
				} else {
					// The first row is already on top, so only a message is shown.
					new SocketToast(context).msg("已置顶");
				}
				// Blocks the thread running the click for 100 ms after each click; an interruption
				// just prints its trace.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		// Each row's map needs name, code and flag entries, and the box is checked only when flag
		// is exactly the string true.
		holder.name.setText(mDragDatas.get(position).get("name"));
		holder.sign.setText(mDragDatas.get(position).get("code"));
		holder.checkBox.setChecked(mDragDatas.get(position).get("flag").equals("true") ? true : false);
		return convertView;
	}

	@Override
	public int getCount() {
		return (data != null) ? data.size() : 0;
	}

	public List<Map<String, String>> getList() {
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

}
