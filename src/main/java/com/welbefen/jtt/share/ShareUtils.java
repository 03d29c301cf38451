/*
 * Shares plain text through the system chooser: the title is the subject, and the content plus URL
 * is the text.
 */
package com.welbefen.jtt.share;

import android.app.Activity;
import android.content.Intent;

/**
 * 分享，通过系统的分享选择器
 */
public class ShareUtils {
	private Activity mActivity;

	public ShareUtils(Activity activity) {
		mActivity = activity;
	}

	public void addCustomPlatforms(String imageUrl, String title, String content, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Joined with one space; a null content or url appears in the text as the word null.
		intent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
		mActivity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
