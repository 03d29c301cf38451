/*
 * Reads and writes strings and booleans in one private preferences file named jtt.
 */
package com.welbefen.jtt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的配置信息，保存在同一个 SharedPreferences 文件中
 */
public class SharedPref {
	private static final String PREF_NAME = "jtt";

	private SharedPreferences sp;

	public SharedPref(Context context) {
		sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void setString(String key, String value) {
		// commit writes to storage before returning, so each setter blocks its thread but the
		// value is saved when it returns.
		sp.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
