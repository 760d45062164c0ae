/*
 * Queues one video for offline caching on a worker thread. The thread checks the network, the
 * address and free storage, asks FileDownLoader for the file size, saves the item, starts
 * DownloadService and broadcasts a refresh. Each outcome is reported to MainActivity.appHandler as
 * a numeric message.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 将视频添加缓存的实用类
 * 
 */
public class AddCacheUtil {
	private Context context;
	private String addr;
	private int vid;
	private int sid;
	private String seasonName;
	private String title;

	public AddCacheUtil(Context context, int vid, String title, int sid,
			String seasonName, String addr) {
		this.context = context;
		this.vid = vid;
		this.addr = addr;
		this.sid = sid;
		this.seasonName = seasonName;
		this.title = title;
	}

	public void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Message codes used below: 0 for no network, 1 for an empty address, 4 for low
				// space, 3 for a saved item, 2 for an empty address after decoding; each early
				// exit ends the thread.
				int state = UtilTools.checkNetworkInfo(context);
				// 0表示无网络
				if (state == 0) {
					MainActivity.appHandler.sendEmptyMessage(0);
					return;
				} else if ("".equals(addr)) {
					MainActivity.appHandler.sendEmptyMessage(1);
					return;
				} else {
					try {
						// If decoding fails, addr keeps its encoded form and the work continues.
						addr = URLDecoder.decode(addr, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// 可用空间不足
					long freeSpace = UtilTools.getCanUsedSpace(context);
					// The threshold is 50,000,000 bytes; for example 49,999,999 free bytes posts
					// message 4 and stops.
					if (freeSpace < 50000000) {
						MainActivity.appHandler.sendEmptyMessage(4);
						return;
					}
				}
				FileDownLoader fileLoader = FileDownLoader.getInstance(context);
				if (!addr.equals("")) {

					SharedPreferences setting = context
							.getSharedPreferences("setting", Context.MODE_PRIVATE);
					boolean is3g = setting.getBoolean("network_setting", false);

					int type = UtilTools.getVideoType(addr);
					Log.e("vid", vid + "vid");
					int fileSize = fileLoader.obtainFileSize(addr, vid, type);
					// A size of zero or less is only logged, so nothing is saved and appHandler
					// gets no message.
					if (fileSize > 0) {
						// saveItem gets 2 only when state is 2 and the "network_setting"
						// preference is false; every other combination passes 3.
						if (state == 2 && !is3g)
							fileLoader.saveItem(vid, title, sid, seasonName,
									addr, 2, fileSize, type);
						else {
							fileLoader
									.saveItem(vid, title, sid, seasonName,
											addr, 3, fileSize, type);
						}
						MainActivity.appHandler.sendEmptyMessage(3);
						// 启动后台下载服务，并发送广播
						Intent intent_startDownload = new Intent(context,
								DownloadService.class);
						context.startService(intent_startDownload);
						Intent intent = new Intent(
								"com.brivolio.android.lol.CacheActivity");
						intent.putExtra("what", 1);
						context.sendBroadcast(intent);
					} else {
						Log.e("add", "fsize 获取失败");
					}
				} else {
					// 提示视频地址不存在
					MainActivity.appHandler.sendEmptyMessage(2);
				}

			}
		}).start();

	}
}
