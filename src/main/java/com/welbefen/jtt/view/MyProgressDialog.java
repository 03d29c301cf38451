/*
 * Progress dialog whose message and pixel size are stored by the constructor and applied only when
 * onCreate builds the view. setMessage works both before and after that point.
 */
package com.welbefen.jtt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.jtt.R;

/**
 * 自定义进度对话框
 */
public class MyProgressDialog extends Dialog{
	
	private String content;
	private int width;
	private int height;
	private TextView tv;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);       
        // The layout exists only from here on, so the width, height and stored message are applied
        // now rather than in the constructor.
        setContentView(R.layout.progress_dialog);
        LinearLayout l=(LinearLayout)findViewById(R.id.progressDlg);
        l.getLayoutParams().width=width;
        l.getLayoutParams().height=height;
        tv=(TextView)findViewById(R.id.message);
        tv.setText(content);
    }
     
    public void setMessage(String message){
    	content = message;
    	// Before onCreate tv is still null, so the text is only kept in content and shown when the
    	// view is built.
    	if (tv != null) {
    		tv.setText(message);
    	}
    }
    
    /**
     * 自定义进度对话框
     * @param context 上下文
     * @param content 文本框内容
     * @param width 宽度(px)
     * @param height 高度(px)
     */
    public MyProgressDialog(Context context,String content,int width,int height) {
        super(context, R.style.CustomProgressDialog);
        this.content=content;
        this.width=width;
        this.height=height;
    }
}
