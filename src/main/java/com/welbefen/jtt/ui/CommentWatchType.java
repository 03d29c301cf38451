/*
 * Lets the user choose who can see a comment, either the "all" or the "self" string resource, and
 * returns the choice. The current choice starts from the "value" extra, is changed by selectType
 * through the clicked view's tag, and is shown by toggling two check images. Both the back key and
 * the return button send it back as the "value" extra with RESULT_OK.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welbefen.jtt.R;

/**
 * 发表评价“谁可以看”类型
 * 
 *
 */
public class CommentWatchType extends BaseActivity{
	
	private String value;
	private ImageView imgOpen;
	private ImageView imgSelf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_watch_type);
		setTitle("谁可以看");
		// The launching intent must carry extras, otherwise getExtras() returns null and this line
		// throws.
		value = getIntent().getExtras().getString("value");
		imgOpen = (ImageView)findViewById(R.id.imgOpen);
		imgSelf = (ImageView)findViewById(R.id.imgSelf);
		// Any value other than the exact "all" string, including null, shows the "self" option as
		// selected.
		if(getResources().getString(R.string.comment_watch_type_all).equals(value)){
			imgOpen.setVisibility(View.VISIBLE);
			imgSelf.setVisibility(View.INVISIBLE);
		}else{
			imgOpen.setVisibility(View.INVISIBLE);
			imgSelf.setVisibility(View.VISIBLE);
		}
		initTopButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Sets the result before the default back handling closes the screen, so the caller still
		// receives the choice.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putString("value", value);
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 初始化顶部按钮布局
	 */
	private void initTopButton() {
		Button btnReturn = (Button) findViewById(R.id.button1);
		Button btnRight = (Button)findViewById(R.id.button2);
		btnReturn.setText(getResources().getString(R.string._return));
		btnRight.setText("提交");
		// 初始化点击事件
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("value", value);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnReturn.setVisibility(View.VISIBLE);
		// Hides the submit button, so the return button and the back key are the only ways to
		// return the result.
		btnRight.setVisibility(View.GONE);
	}
	
	/**
	 * 选择类型
	 */
	public void selectType(View v){
		// Tags other than "1" and "2" leave the current value and images unchanged.
		String tag = (String)v.getTag();
		if("1".equals(tag)){
			value = getResources().getString(R.string.comment_watch_type_all);
			imgOpen.setVisibility(View.VISIBLE);
			imgSelf.setVisibility(View.INVISIBLE);
		}else if("2".equals(tag)){
			value = getResources().getString(R.string.comment_watch_type_self);
			imgOpen.setVisibility(View.INVISIBLE);
			imgSelf.setVisibility(View.VISIBLE);
		}
	}
}
