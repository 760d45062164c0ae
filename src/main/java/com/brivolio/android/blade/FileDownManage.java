/*
 * Chooses which queued video to download and hands it to the shared FileDownLoader. start spawns a
 * thread that waits 2 seconds, checks the network and the "network_setting" preference, then reads
 * video_cache rows with status above 2 through DBOpenHelper. A status 4 row is resumed unless a
 * loader is already running; otherwise the first row is promoted to 4 and started. stop saves the
 * loader's progress and sets its pause flag before dropping the references, and reStart runs stop
 * and then start on the singleton.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * 下载管理类，利用了单例的思想
 * 控制下载的开始，数据库更新，和任务的下载   
 */
public class FileDownManage {
	private Context context;
	protected FileDownLoader loader;
	protected Thread thread;
	/**
	 * A single manager per process; getInstance keeps the first Context it receives.
	 */
	private static FileDownManage instance;
	private FileDownManage(Context context) {
		this.context=context;
	}
	/**
	 * 拿到单例
	 */
	public static FileDownManage getInstance(Context context) {
		if(instance==null){
			instance=new FileDownManage(context);
		}
		return instance;
	}
	/**
	 * start方法开始下载队列中的任务
	 */
	public void start() {
		 thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int netStat = UtilTools.checkNetworkInfo(context);
				if(netStat != 0){
					SharedPreferences preferences = context.getSharedPreferences(
							"setting", Context.MODE_PRIVATE);
					boolean is3g = preferences.getBoolean("network_setting", false);
					// A network state of 2 ends the run unless the network_setting preference is
					// true.
					if(netStat == 2 && !is3g){
						return;
					}
					ArrayList<Map<String, Object>> result = 
							DBOpenHelper.getInstance(context).getCacheItem(" where status>2");
					int vid = 0;
					int fsize = 0;
					String addr ="";
					if(result.size() > 0){
						for(int i = 0, j = result.size(); i<j; i++){
							Map<String, Object> map  = result.get(i);
							// Only a status 4 row can be resumed here; status 3 rows are left for
							// the fallback below.
							if((Integer)map.get("status") != 4){
								continue;
							}
							// A running loader means a download is already active, so the whole
							// run returns without starting another.
							if(loader != null && loader.isRunning()){//正在下载就返回
								Log.e("hasrunning", "return");
								return;
							}
							vid = (Integer) map.get("vid");
							addr = map.get("addr").toString();
							fsize = (Integer) map.get("fsize");
							break;
						}
						//当前无下载中的任务，取第一个任务并标为下载中
						if(vid == 0){
							vid = (Integer) result.get(0).get("vid");
							addr = result.get(0).get("addr").toString();
							fsize = (Integer) result.get(0).get("fsize");
							DBOpenHelper.getInstance(context).updateStatus(vid, 4);
						}
					}
					// Nothing starts when no row was found or its address is empty.
					if(vid != 0 && !"".equals(addr)){
						if(loader == null){
							loader = FileDownLoader.getInstance(context);
						}else{
							Log.e("loader", "loader is not null");
						}
						loader.initParams(addr, vid);
						FileDownLoader.getInstance(context).startDownload(fsize);
					}
				}
			}
		});
		thread.start();
	 }
	protected void stop() {
		if(loader!=null){
			loader.saveProgress();
			loader.pause=true;
			loader=null;
		}
		if(thread!=null){
			thread=null;
		}
	}
	/**
	 * 重新开始
	 */
	protected void reStart() {
		// stop runs first, so the current loader's progress is saved and it is paused before start
		// picks a row again.
		instance.stop();
		instance.start();
	}
}
