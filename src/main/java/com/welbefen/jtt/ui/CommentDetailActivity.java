/*
 * Activity whose onCreate only calls the base class and sets no layout.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;

public class CommentDetailActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
