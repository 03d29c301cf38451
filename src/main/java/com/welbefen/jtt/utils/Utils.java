/*
 * Static helpers for the version name, a network check, password and phone format checks, dp to
 * pixel conversion and cleanup of null text.
 */
package com.welbefen.jtt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isNetworkAvaliable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 密码只能由数字、字母及下划线组成长度为6-16位
	public static boolean isPasswordAvaliable(String password) {
		return password != null && password.matches("[0-9A-Za-z_]{6,16}");
	}

	// 11位手机号码
	public static boolean isPhoneNumber(String phone) {
		// The whole string must match, so 13812345678 passes but spaces, dashes or a +86 prefix
		// fail.
		return phone != null && phone.matches("1[3-9][0-9]{9}");
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5, then 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static String convertNullToString(String s) {
		// The literal text null is treated like a null reference and becomes empty.
		return s == null || "null".equals(s) ? "" : s;
	}
}
