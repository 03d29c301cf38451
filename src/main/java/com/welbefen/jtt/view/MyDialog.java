/*
 * Two-button confirm dialog with a message, laid out in a box of the given pixel size. Both
 * buttons dismiss it by default. setLeftButton and setRightButton set each label and may put in a
 * caller's listener, and every setter returns the dialog so calls can be chained.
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
public class MyDialog extends Dialog{
	
	private Button right;
	private Button left;
	private TextView content;
	
	/**
	 * 自定义对话框
	 * @param context 上下文
	 * @param width 宽度(px)
	 * @param height 高度(px)
	 */
	public MyDialog(Context context,int width,int height){
		
		super(context,R.style.MyDialog);
		setContentView(R.layout.my_dialog);	
		
		// Width and height are pixels, applied to the params of the container from the layout
		// file.
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.dlgContainer);
        layout.getLayoutParams().width=width;
        layout.getLayoutParams().height=height;
		
		left=(Button)findViewById(R.id.leftButton);
		right=(Button)findViewById(R.id.rightButton);

		//计算按钮宽度
		left.getLayoutParams().width=(width-2)/2;
		// Each button takes (width-2)/2: 601 px gives 299 px each, so the pair leaves 3 px of the
		// box unused, and an even 600 leaves 2 px.
		right.getLayoutParams().width=(width-2)/2;
		content=(TextView)findViewById(R.id.content);
		
		// These default handlers only dismiss; a listener passed to a setter replaces them.
		left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyDialog.this.dismiss();	
			}	
		});
		
		right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyDialog.this.dismiss();
			}	
		});	
	}	
	
	/**
	 * 设置左按钮内容及监听器
	 * @param name 按钮显示名称
	 * @param listener 点击响应监听器
	 */
	public MyDialog setLeftButton(String name,android.view.View.OnClickListener listener){
		left.setText(name);
		// With a null listener only the label changes and dismissing stays the default. A non-null
		// listener must dismiss the dialog itself if needed.
		if(listener!=null){
			left.setOnClickListener(listener);
		}
		return this;
	}
	
	/**
	 * 设置右按钮内容及监听器
	 * @param name 按钮显示名称
	 * @param listener 点击响应监听器
	 */
	public MyDialog setRightButton(String name,android.view.View.OnClickListener listener){
		right.setText(name);
		if(listener!=null){
			right.setOnClickListener(listener);
		}
		return this;
	}		
	
	/**
	 * 设置文本框的内容
	 * @param message 文本框内容
	 */
	public MyDialog setTextMessage(String message){
		content.setText(message);
		return this;
	}
}
