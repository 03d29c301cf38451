package com.welbefen.jtt.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest {
	private static final int CONNECT_TIMEOUT = 15000;

	public static String sendGet(String url) {
		return sendGet(url, 15000);
	}

	/** 返回应答内容，任何失败都返回 null */
	public static String sendGet(String url, int readTimeOut) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encodeQuery(url)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(readTimeOut);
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
		return url.replace("{", "%7B").replace("}", "%7D").replace("\"", "%22")
				.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20");
	}
}
