/*
 * Sends HTTP GET requests through one shared Apache HttpClient and hands back the response body as
 * a single trimmed string. The client is built lazily on first use under a class lock and then
 * reused by every call. Its pooled connection manager serves plain http on port 80, and three
 * timeouts apply: 1 s to get a pooled connection, 5 s to connect and 20 s of read silence.
 */
package com.brivolio.android.blade;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class CommuHandler {
	private static int get_conn_time = 1000;
	private static int http_conn_time = 5000;
	private static int http_req_time = 20000;
	private static HttpClient my_http_client = null;

	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two clients.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (null == my_http_client) {
			HttpParams http_params = new BasicHttpParams();
			HttpProtocolParams.setVersion(http_params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(http_params, "UTF-8"); // setting to read UTF-8
			HttpProtocolParams.setUseExpectContinue(http_params, true);
			ConnManagerParams.setTimeout(http_params, CommuHandler.get_conn_time); // setting the time to wait for a ConnClientConnectionRequestTimeout
			HttpConnectionParams.setConnectionTimeout(http_params, CommuHandler.http_conn_time); // setting the time is the socket connection timeout
			HttpConnectionParams.setSoTimeout(http_params, CommuHandler.http_req_time); // setting the time is about getting a connection return data after there is no data longer wait

			SchemeRegistry sch_reg = new SchemeRegistry();
			sch_reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ClientConnectionManager conn_mgr = new ThreadSafeClientConnManager(http_params, sch_reg);
			CommuHandler.my_http_client = new DefaultHttpClient(conn_mgr, http_params);
		}
		return CommuHandler.my_http_client;
	}

	/* Sends a GET request to the given URL and returns the trimmed response body, or null on failure */
	public static String sendRequest(final String requestUrl) throws ConnectTimeoutException, SocketTimeoutException {
		String str_response = null;
		// Every space is removed, not encoded, so "a b" in a query becomes "ab".
		final String uriAPI = requestUrl.replaceAll(" ", "");

		final HttpClient http_client = CommuHandler.getHttpClient();
		StringBuilder sb_response = new StringBuilder();

		HttpGet http_request = null;
		try {
			http_request = new HttpGet(uriAPI);
			final HttpResponse http_response = http_client.execute(http_request);
			// Any status other than 200 returns null, so callers cannot tell a server error from a
			// network failure.
			if (http_response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				System.out.println("Error Response" + http_response.getStatusLine().toString());
				http_request.abort();
				return str_response;
			}

			String str_line = "";
			final BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(http_response.getEntity()
					.getContent(), "UTF-8"), 16384);
			str_line = buffered_reader.readLine();
			// Lines are appended without separators, so "a\nb" comes back as "ab"; this suits
			// single-line bodies such as JSON.
			while (null != str_line) {
				sb_response.append(str_line);
				str_line = buffered_reader.readLine();
			}
		} catch (final Exception e) {
			if (http_request != null) {
				http_request.abort();
			}
			return str_response;
		}

		// Aborting releases the pooled connection so later requests can use it.
		http_request.abort();
		str_response = sb_response.toString().trim();
		return str_response;
	}
}
