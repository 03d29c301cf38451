/*
 * Feedback activity whose onCreate only calls the base class and sets no layout.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;

/**
 * 用户意见反馈界面
 * 
 *
 */
public class FeedBackActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	
	}
}
