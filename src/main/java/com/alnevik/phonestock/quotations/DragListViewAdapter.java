package com.alnevik.phonestock.quotations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for DragListView. mDragDatas is the very list the caller hands in, so a move or a pin
 * changes the caller's list too. Rows are drawn by getItemView.
 */
public abstract class DragListViewAdapter<T> extends BaseAdapter {

	protected List<T> mDragDatas;

	public DragListViewAdapter(Context context, List<T> dataList) {
		this.mDragDatas = dataList;
	}

	@Override
	public int getCount() {
		return (mDragDatas != null) ? mDragDatas.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return mDragDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * 拖动的行放下时，把数据从from移到to
	 */
	public void moveItem(int from, int to) {
		if (from != to) {
			mDragDatas.add(to, mDragDatas.remove(from));
			notifyDataSetChanged();
		}
	}
}
