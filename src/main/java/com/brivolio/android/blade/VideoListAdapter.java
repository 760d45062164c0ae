/*
 * Video rows reuse the season list adapter; the constructor just hands context and rows to it.
 */
package com.brivolio.android.blade;

import android.content.Context;

import java.util.ArrayList;

/**
 * 视频列表适配器, 与季列表相同: 显示名称(下标1), 标出选中项
 */
public class VideoListAdapter extends SeasonListAdapter {

	public VideoListAdapter(Context context, ArrayList<Object[]> list) {
		super(context, list);
	}
}
