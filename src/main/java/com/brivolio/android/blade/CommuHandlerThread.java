package com.brivolio.android.blade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Runs CommuHandler.sendRequest and posts the body, or null, to the handler as message 1 under the
 * key "init".
 */
public class CommuHandlerThread implements Runnable {
	private String url = null;
	private String result = null;
	private Handler handler = null;

	public CommuHandlerThread(final String requestUrl, final Handler resultHandler) {
		url = requestUrl;
		handler = resultHandler;
	}

	@Override
	public void run() {
		try {

			final Message msg = new Message();

			result = CommuHandler.sendRequest(url);

			msg.what = 1;

			final Bundle b = new Bundle();
			b.putString("init", result);
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (final Exception e) {
		}
	}

}
