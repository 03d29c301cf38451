/*
 * Reads a code from camera preview frames by polling. On resume it grabs a frame, shows it and
 * decodes it with ZXing, retrying every second until text is found; pause stops the polling. Found
 * text is returned as a result to the register screen or, with the frame stored in the app object,
 * handed to the search results screen. Either way this activity then finishes.
 */
package com.welbefen.jtt.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ResultCode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.mining.app.zxing.camera.CameraManager;

import java.util.Hashtable;

/**
 * 扫描二维码和条形码
 */
public class MipcaActivityCapture extends BaseActivity {
	/** 两次识别之间的间隔 */
	private static final int SCAN_INTERVAL = 1000;

	private ImageView imgPreview;
	private TextView tvScanHint;
	/**
	 * Created with the activity on the main thread, so scanTask and its retries run on the UI
	 * thread, where the views may be updated.
	 */
	private Handler mHandler = new Handler();

	private Runnable scanTask = new Runnable() {
		@Override
		public void run() {
			scan();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		setTitle("扫一扫");
		imgPreview = (ImageView) findViewById(R.id.imgPreview);
		tvScanHint = (TextView) findViewById(R.id.tvScanHint);
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		button1.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.post(scanTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any queued retry so no frame is grabbed while paused; onResume posts a fresh run.
		mHandler.removeCallbacks(scanTask);
	}

	private void scan() {
		Bitmap frame = CameraManager.getPreviewFrame();
		// No retry is queued here, so after this hint scanning starts again only on the next
		// onResume.
		if (frame == null) {
			tvScanHint.setText("无法打开相机");
			return;
		}
		imgPreview.setImageBitmap(frame);
		String text = decode(frame);
		if (text == null) {
			tvScanHint.setText("没有识别到二维码或条形码，请对准后重试");
			mHandler.postDelayed(scanTask, SCAN_INTERVAL);
		} else {
			handleResult(text, frame);
		}
	}

	/**
	 * Tries every format MultiFormatReader supports on the bitmap's ARGB pixels; TRY_HARDER trades
	 * speed for accuracy, and any exception, including no code found, gives null.
	 */
	public static String decode(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}

	// 注册、邀请码页面只要扫描结果，其它页面去查询这瓶酒
	private void handleResult(String text, Bitmap frame) {
		// Reuses the incoming extras, so the caller's ACTIVITY_NAME and other values travel on
		// next to the qrcode entry.
		Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		b.putString("qrcode", text);
		Intent intent = new Intent();
		intent.putExtras(b);
		if (RegisterActivity.class.getName().equals(b.getString(ACTIVITY_NAME))) {
			setResult(ResultCode.RESULT_CODE_REGISTER_QRCODE_OK, intent);
		} else {
			MyApp.getInstance().setQrCodeBmp(frame);
			intent.setClass(this, SearchResultActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
