/*
 * Fetches one URL into the file at path when run, and does nothing if that file already exists.
 * The URL is first decoded as UTF-8, then opened with a 5-second connect timeout, and the body is
 * copied in 2 KB reads only on an HTTP 200 response.
 */
package com.brivolio.android.blade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class DownImageUtil implements Runnable {

	private String url;
	private String path;

	public DownImageUtil(String url, String path) {
		this.url = url;
		this.path = path;
	}

	@Override
	public void run() {
		if (!new File(path).exists()) {
			try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(5000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					// The file is created only after a 200 response, so any other code leaves no
					// file and a later run tries again.
					fos = new FileOutputStream(path);
					byte[] buffer = new byte[2048];
					while (true) {
						int len = is.read(buffer);
						if (-1 == len) {
							break;
						}
						fos.write(buffer, 0, len);
					}
					fos.flush();
					is.close();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A broken download leaves no file, so the next run tries again.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e1) {
					}
					new File(path).delete();
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
