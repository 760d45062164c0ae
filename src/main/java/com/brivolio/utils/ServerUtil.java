/*
 * Two HTTP helpers returning response text: a GET over HttpURLConnection that first checks
 * connectivity through UtilTools and reads the body with UtilTools.read, and a UTF-8 form POST
 * over the Apache client. The GET catches every error and reports it as an empty string, while the
 * POST lets errors reach its caller.
 */
package com.brivolio.utils;

import android.content.Context;

import com.brivolio.android.blade.UtilTools;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 网络请求
 */
public class ServerUtil {

	/**
	 * GET 请求, 无网络返回 "no_network", 失败返回 ""
	 */
	public static String httpGet(String url, Context context) {
		if (UtilTools.checkNetworkInfo(context) == 0) {
			return "no_network";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect timeout 5 s and read timeout 10 s, so a dead host ends in the empty result
			// rather than a stalled thread.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Any status other than 200 falls through to the empty result without reading a body.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					return new String(UtilTools.read(in), "UTF-8");
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}

	/**
	 * POST 表单, 返回去掉首尾空白的内容
	 */
	public static String connectServer(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity(), "UTF-8").trim();
		} finally {
			// The client's connections are shut down whether execute or reading the body succeeded
			// or threw.
			client.getConnectionManager().shutdown();
		}
	}
}
