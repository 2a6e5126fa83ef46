/*
 * Feeds an ExpandableListView from a list of groups, each with its own child entries: group rows
 * show the group's label, and child rows show an entry's time and text. Counts, items and views
 * are read straight from the shared list on each call, so changes to that list show up only when
 * the list redraws. Whenever the first group's row is bound, its label is also sent to the given
 * Handler in the message's data bundle under the key "date".
 */
package com.alnevik.phonestock.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alnevik.phonestock.R;

import java.util.List;

/**
 * 直播列表：每组一天，组内为当天按时间的条目
 */
public class StatusExpandAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private Handler handler;
	private List<OneStatusEntity> oneList;

	public StatusExpandAdapter(Context context, Handler handler, List<OneStatusEntity> oneList) {
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.oneList = oneList;
	}

	@Override
	public int getGroupCount() {
		return oneList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return oneList.get(groupPosition).getTwoList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return oneList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return oneList.get(groupPosition).getTwoList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, matching hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; the group layout is inflated only for a new
		// row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.news_zhibo_group, parent, false);
		}
		String date = oneList.get(groupPosition).getStatusName();
		((TextView) convertView.findViewById(R.id.news_zhibo_group_tv)).setText(date);
		// 列表顶部的第一组日期同时显示在上方的日期栏
		if (groupPosition == 0) {
			// Runs each time group 0 is bound, including on scrolling back and on expand or
			// collapse, so the handler can receive the same date many times.
			Message msg = handler.obtainMessage();
			msg.getData().putString("date", date);
			handler.sendMessage(msg);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.news_zhibo_item, parent, false);
		}
		// Both fields are shown as they are, with no formatting.
		TwoStatusEntity item = oneList.get(groupPosition).getTwoList().get(childPosition);
		((TextView) convertView.findViewById(R.id.news_zhibo_item_time)).setText(item.getActionTime());
		((TextView) convertView.findViewById(R.id.news_zhibo_item_content)).setText(item.getActionName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows cannot be selected or clicked.
		return false;
	}
}
