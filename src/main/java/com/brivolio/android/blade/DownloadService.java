/*
 * Service whose every start asks the FileDownManage instance for the application context to start.
 * Binding is not supported, because onBind returns null.
 */
package com.brivolio.android.blade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台下载服务, 每次启动都让 FileDownManage 开始队列中的任务
 */
public class DownloadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FileDownManage.getInstance(getApplicationContext()).start();
		// If the process is killed, the system does not recreate the service until it is started
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
