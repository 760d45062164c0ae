/*
 * Starts NoticeService for every broadcast this receiver gets, without checking the intent's
 * action or extras.
 */
package com.brivolio.android.blade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * 功能：收到广播后启动 NoticeService
 * 
 */

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NoticeService.class);
		context.startService(service);
	}

}
