/*
 * Polls a push endpoint every ten minutes while it runs and shows a notification for each new
 * item. onCreate posts pollTask to the service's Handler. pollTask reschedules itself and then,
 * when the "push_setting" preference is true (it defaults to true), calls getNoti, which fetches
 * on a new thread. An item is shown only when its id is greater than the "lastPushiId" stored in
 * the "lastNoti" preferences; that id is then saved, so each id appears at most once. onDestroy
 * cancels the pending poll, and LocalBinder gives bound clients the service instance.
 */
package com.brivolio.android.blade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NoticeService extends Service {

	private static final Integer interval = 10 * 60 * 1000;// 10mins
	private IBinder binder = new LocalBinder();
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		handler.postDelayed(pollTask, interval);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, and onCreate then
		// restarts polling.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(pollTask);
		super.onDestroy();
	}

	private Runnable pollTask = new Runnable() {
		public void run() {
			// Rescheduling before the check keeps the ten-minute cycle running even while push is
			// turned off.
			handler.postDelayed(pollTask, interval);
			boolean isShowPushMsg = getSharedPreferences("setting", MODE_PRIVATE)
					.getBoolean("push_setting", true);
			if (isShowPushMsg) {
				getNoti();
			}
		}
	};

	private void getNoti() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					URL url = new URL(UtilTools.getRealAddr(getString(R.string.push_url),getApplicationContext()));
					conn = (HttpURLConnection) url.openConnection();
					// The connect timeout is 5 seconds, and only an HTTP 200 response is parsed.
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

						in = conn.getInputStream();
						String res = new String(UtilTools.read(in));
						JSONObject jsonObj = new JSONObject(res);

						if (jsonObj.getInt("error_code") == 0) {

							// The "result" field holds a JSON string, so it is parsed a second
							// time.
							JSONObject conObj = new JSONObject(jsonObj
									.getString("result"));
							int notiId = conObj.getInt("id");
							String notiTitle = conObj.getString("title");
							String notiContent = conObj.getString("content");
							int lastNotiId = getSharedPreferences("lastNoti", MODE_PRIVATE)
									.getInt("lastPushiId", 0);
							// For example, if the stored id is 7 and the server returns 8, the
							// item is shown and 8 is saved; a later 8 is skipped. The default of 0
							// lets any first positive id through.
							if (notiId > lastNotiId) {

								addNotification(notiTitle, notiContent);
								getSharedPreferences("lastNoti", MODE_PRIVATE).edit()
										.putInt("lastPushiId", notiId)
										.commit();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		})	.start();
	}

	@SuppressWarnings("deprecation")
	private void addNotification(String title, String content) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = title;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		RemoteViews remoteView = new RemoteViews(getPackageName(),
				R.layout.inflate_notification);
		remoteView.setTextViewText(R.id.title, title);
		remoteView.setTextViewText(R.id.title_info, content);
		notification.contentView = remoteView;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_ONE_SHOT);
		notification.contentIntent = pendingIntent;
		// The icon resource id is reused as the notification id, so each new notice replaces the
		// previous one.
		manager.notify(R.drawable.ic_launcher, notification);
	}

	public class LocalBinder extends Binder {
		NoticeService getService() {
			return NoticeService.this;
		}
	}
}
