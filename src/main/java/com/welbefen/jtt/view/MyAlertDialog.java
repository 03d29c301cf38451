/*
 * Single-button message dialog whose content box takes the pixel width and height passed in. The
 * button dismisses the dialog unless a listener replaces that, and the setters return the dialog
 * so calls can be chained.
 */
package com.welbefen.jtt.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.jtt.R;

/**
 * 自定义对话框
 */
public class MyAlertDialog extends Dialog{
	
	private Button button;
	private TextView content;
	
	/**
	 * 自定义对话框
	 * @param context 上下文
	 * @param width 宽度(px)
	 * @param height 高度(px)
	 */
	public MyAlertDialog(Context context,int width,int height){
		
		super(context,R.style.MyDialog);
		setContentView(R.layout.my_alert_dialog);	
		
		// The sizes are written into the inflated layout params, so they take effect when the
		// dialog is laid out.
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.dlgContainer);
        layout.getLayoutParams().width=width;
        layout.getLayoutParams().height=height;
		
		button=(Button)findViewById(R.id.button);
		// The button gets half the width less 1 px: a width of 600 gives (600-2)/2 = 299 px.
		button.getLayoutParams().width=(width-2)/2;
		content=(TextView)findViewById(R.id.content);
		
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyAlertDialog.this.dismiss();	
			}	
		});
	}	

	/**
	 * 设置按钮监听
	 * @param listener 监听对象
	 */
	public MyAlertDialog setClickListener(android.view.View.OnClickListener listener){
		// A non-null listener replaces the dismiss handler, so it must dismiss the dialog itself
		// if that is wanted; null keeps the default.
		if(listener!=null){
			button.setOnClickListener(listener);
		}
		return this;
	}
	
	/**
	 * 设置文本框的内容
	 * @param message 文本框内容
	 */
	public MyAlertDialog setTextMessage(String message){
		content.setText(message);
		return this;
	}
}
