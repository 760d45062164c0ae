/*
 * Fetches the version-check URL on the calling thread, parses the JSON reply and reports to the
 * handler whether result.version is newer than the current version. A non-200 response, an
 * error_code other than 0, or any exception sends no message. The connection is disconnected in
 * the finally block on every path.
 */
package com.brivolio.android.blade;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查版本更新: 有新版本发 what=0, 否则 what=1, obj 为服务器版本; 出错不发消息
 */
public class UpdateRunnable implements Runnable {
	private String url;
	private String currentVersion;
	private Handler handler;

	public UpdateRunnable(String url, String currentVersion, Handler handler) {
		this.url = url;
		this.currentVersion = currentVersion;
		this.handler = handler;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// A non-OK response ends quietly, and the outer finally still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			InputStream in = conn.getInputStream();
			String res;
			try {
				res = new String(UtilTools.read(in), "UTF-8");
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(res);
			if (json.getInt("error_code") != 0) {
				return;
			}
			String version = json.getJSONObject("result").getString("version");
			// what is 0 when the server version is newer and 1 otherwise. The server version goes
			// in obj either way.
			Message msg = handler.obtainMessage(isNewer(version, currentVersion) ? 0 : 1, version);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 逐段比较 "1.2.3" 形式的版本号
	 */
	private static boolean isNewer(String server, String current) {
		String[] s = server.trim().split("\\.");
		String[] c = current.trim().split("\\.");
		// Parts are compared as integers from the left, and a missing part counts as 0. "1.10"
		// against "1.9" gives 10 > 9, so true. "1.2" against "1.2.0" is equal throughout, so
		// false.
		for (int i = 0; i < Math.max(s.length, c.length); i++) {
			int a = i < s.length ? toInt(s[i]) : 0;
			int b = i < c.length ? toInt(c[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	private static int toInt(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// A non-numeric part such as "2b" counts as 0.
			return 0;
		}
	}
}
