package com.brivolio.android.blade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 网络状态监听
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * On every connectivity broadcast, asks FileDownManage to restart downloads.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (FileDownManage.getInstance(context) != null) {
			FileDownManage.getInstance(context.getApplicationContext()).reStart();
		}
	}

}
