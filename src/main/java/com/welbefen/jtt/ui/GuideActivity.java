/*
 * Shows the guide layout; startApp opens the login screen and finishes this activity, so Back does
 * not return to the guide.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welbefen.jtt.R;

/**
 * 首次运行（或新版本）的引导页
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
	}

	public void startApp(View v) {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
