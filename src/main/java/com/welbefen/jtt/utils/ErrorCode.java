/*
 * Maps error code strings to constants; value() gives the string.
 */
package com.welbefen.jtt.utils;

public enum ErrorCode {
	SESSION_EXPIRE("1001"); // 会话过期，需要重新登陆

	private String value;

	public String value() {
		return value;
	}

	private ErrorCode(String s) {
		value = s;
	}
}
