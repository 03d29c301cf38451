/*
 * Settings screen that shows the combined size of the cache and download folders under
 * SDCardUtils.BASE_DIR and clears them on request. cleanCache accepts at most one clean every 5
 * seconds. It deletes the download files and the image loader's disk cache on a background thread,
 * then signals mHandler. mHandler closes the progress dialog and recomputes the size on the main
 * thread.
 */
package com.welbefen.jtt.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.SDCardUtils;
import com.welbefen.jtt.view.MyAlertDialog;
import com.welbefen.jtt.view.MyProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

public class SystemSetting extends BaseActivity {
	private TextView tvCacheSize;
	private MyProgressDialog pdlg;
	/**
	 * Time of the last accepted clean in milliseconds; starting at 0 lets the first click through.
	 */
	private long preClickMills = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_setting);
		setTitle("系统设置");
		initTopButton();
		
		initView();
	}
	
	private void initView() {
		tvCacheSize = (TextView)findViewById(R.id.tvCacheSize);
		tvCacheSize.setText(formateCacheSize(caculateCacheSize(SDCardUtils.BASE_DIR+File.separator+"cache")+
				caculateCacheSize(SDCardUtils.BASE_DIR+File.separator+"download")));
	}
	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(9);
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds available() for each direct child only and does not descend into subfolders. A child
	 * that cannot be opened as a stream, such as a directory, throws and is skipped.
	 */
	private long caculateCacheSize(String path) {
		File f = new File(path);
		File[] files = f.listFiles();
		long total = 0;
		// listFiles returns null when the directory does not exist
		if (files == null)
			return total;
		for (File f1 : files) {
			try {
				FileInputStream fis = new FileInputStream(f1);
				total += fis.available();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return total;
	}
	
	/**
	 * The ".00" pattern prints no leading zero for values below 1 and always prints two decimals:
	 * 512 gives "512.00B", 1536 gives "1.50KB", and 1048576 gives "1.00MB".
	 */
	private String formateCacheSize(long size){
		DecimalFormat df = new DecimalFormat(".00");
		String formatedSize = "0B";
		if(size <= 0)
			return formatedSize;
		else if (size < 1024)
			formatedSize = df.format((double) size) + "B";
		else if (size < 1024 * 1024)
			formatedSize = df.format((double) size / 1024) + "KB";
		else if (size < 1024 * 1024 * 1024)
			formatedSize = df.format((double) size / (1024 * 1024)) + "MB";
		else
			formatedSize = df.format((double) size / (1024 * 1024 * 1024)) + "GB";
		return formatedSize;
	}
	
	public void cleanCache(View v){
		Calendar now = Calendar.getInstance();
		long nowMills = now.getTimeInMillis();
		
		// Whole seconds since the last accepted click, truncated, so a click 4.9 s later yields 4
		// and is rejected.
		long secs = (nowMills - preClickMills) / 1000;
		
		if ((int) secs < 5) {
			MyAlertDialog dlg = new MyAlertDialog(this, dm.widthPixels - 80, dm.heightPixels/4);
			dlg.setTextMessage("点击太快了，休息一下").show();
			return;
		}
		
		// Updated only when a clean goes ahead, so rejected clicks do not push the window forward.
		preClickMills = nowMills;
		pdlg = new MyProgressDialog(this, "请稍后...", 200, 200);
		pdlg.setCancelable(false);
		pdlg.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Deletes only the direct files of download; the cache folder is not touched here,
				// but the image loader's disk cache is cleared next.
				File f = new File(SDCardUtils.BASE_DIR+File.separator+"download");
				File[] files = f.listFiles();
				if (files != null) {
					for(File ff:files){
						if(ff.exists())
							ff.delete();
					}
				}
				
				ImageLoader.getInstance().clearDiskCache();
				// The handler ignores the message code and reacts to any message.
				mHandler.sendEmptyMessage(-1);
			}
		}).start();
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(pdlg!=null){
				pdlg.dismiss();
				pdlg = null;
			}
			
			// Recomputed after deletion so the label shows whatever remains in both folders.
			tvCacheSize.setText(formateCacheSize(caculateCacheSize(SDCardUtils.BASE_DIR+File.separator+"cache")+
					caculateCacheSize(SDCardUtils.BASE_DIR+File.separator+"download")));
			Toast.makeText(SystemSetting.this, "清理成功", Toast.LENGTH_SHORT).show();
		}
		
	};
}
