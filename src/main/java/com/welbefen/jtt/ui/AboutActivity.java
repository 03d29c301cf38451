/*
 * Shows the about screen: the title bar is set, the version text is filled from
 * Utils.getVersionName, and the top-left button becomes a return button.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.Utils;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle("关于我们");
		initView();
		initTopButton();
	}
	
	private void initView() {
		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText("Ver "+Utils.getVersionName(this));
	}
	
	private void initTopButton() {
		Button button1 = (Button)findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Result code 9 is what this screen reports to its caller when closed through the
				// button.
				setResult(9);
				AboutActivity.this.finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
}
