/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), a statistics service that is not part
 * of this build: the session calls are accepted and do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	/**
	 * The Umeng SDK records session start and end here for its statistics. This stub records
	 * nothing.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
