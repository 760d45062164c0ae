/*
 * Adapts a list of Object arrays for a ListView. Each row shows the array's element at index 1,
 * and the single selected row gets a blue background and white text. The list is held by
 * reference, so the caller's later changes to it appear after notifyDataSetChanged.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 季列表适配器, 显示每项的名称(下标1), 选中项换背景和字色
 */
public class SeasonListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Object[]> list;
	/**
	 * -1 matches no position, so no row is highlighted at first.
	 */
	private int selectItem = -1;

	public SeasonListAdapter(Context context, ArrayList<Object[]> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * The view is not refreshed here. The caller must call notifyDataSetChanged for the highlight
	 * to move.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.season_list_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.season_name);
		// String.valueOf shows "null" for a null element instead of throwing.
		name.setText(String.valueOf(list.get(position)[1]));
		if (position == selectItem) {
			convertView.setBackgroundColor(Color.parseColor("#FF3A8EE6"));
			name.setTextColor(Color.WHITE);
		} else {
			// Recycled rows keep their earlier colours, so both colours must be reset here.
			convertView.setBackgroundColor(Color.TRANSPARENT);
			name.setTextColor(Color.parseColor("#FF333333"));
		}
		return convertView;
	}
}
