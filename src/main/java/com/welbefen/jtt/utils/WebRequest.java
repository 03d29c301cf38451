/*
 * Small HTTP helper whose GET and POST both go through send. send returns the response body only
 * for a 200 reply, and null for any other status or any exception.
 */
package com.welbefen.jtt.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest {
	private static final int CONNECT_TIMEOUT = 15000;

	public static String sendGet(String url) {
		// Uses a 15-second read timeout, equal to the connect timeout.
		return sendGet(url, 15000);
	}

	/** 返回应答内容，任何失败都返回 null */
	public static String sendGet(String url, int readTimeOut) {
		return send(encodeQuery(url), null, readTimeOut);
	}

	/** 把 url 的查询参数以表单提交（密码等不出现在请求地址里），返回应答内容，任何失败都返回 null */
	public static String sendPost(String url) {
		// The URL must contain '?': without one, indexOf gives -1 and substring throws here,
		// before send's try block.
		int query = url.indexOf('?');
		return send(url.substring(0, query), url.substring(query + 1), CONNECT_TIMEOUT);
	}

	private static String send(String url, String form, int readTimeOut) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(readTimeOut);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// The form is sent as UTF-8 bytes, and the reply is decoded as UTF-8 too.
				out.write(form.getBytes("utf-8"));
				out.close();
			}
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static String readBody(HttpURLConnection conn) throws Exception {
		// Non-200 statuses give null, the same value failures give.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("utf-8");
	}

	// 请求参数中的 JSON 字符需要转义，和 Android 的 HTTP 客户端一样
	private static String encodeQuery(String url) {
		// Escapes only these six characters, so {"a":1} becomes %7B%22a%22:1%7D.
		return url.replace("{", "%7B").replace("}", "%7D").replace("\"", "%22")
				.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20");
	}
}
