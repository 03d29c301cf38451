/*
 * Lets the user write a wine review: pick the wine, rate it, add text, year, price, location and
 * watch type, and attach pictures. The wine comes from the start intent or, later, from a
 * broadcast handled by WineReceiver. Each picture passes through two async steps on mHandler:
 * ParseBitmap decodes it into mBmp, then uploadBimap sends it, and the returned URL is appended to
 * images and shown as a thumbnail. submit sends every field, with images as a JSON string, in one
 * GET; on success it broadcasts ReadWineCommentActivity.ACTION_UPDATE and closes. A non-cancelable
 * progress dialog held in pdlg spans each of these chains.
 */
package com.welbefen.jtt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.jtt.R;
import com.welbefen.jtt.bean.WineItem;
import com.welbefen.jtt.img.ParseBitmap;
import com.welbefen.jtt.utils.ErrorCode;
import com.welbefen.jtt.utils.Request;
import com.welbefen.jtt.utils.RequestCode;
import com.welbefen.jtt.utils.RequestExecutor;
import com.welbefen.jtt.view.MyProgressDialog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 写酒评
 */
public class WriteCommentActivity extends BaseActivity {
	/**
	 * Broadcast action that WineReceiver listens for; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	public static final String ACTION_UPDATE_WINE = "writecomment.update.winename";

	/**
	 * Message codes for the three async replies on mHandler: image decoded, image uploaded,
	 * comment posted.
	 */
	private static final int ACTION_PARSE_IMAGE = 0x401;
	private static final int ACTION_UPLOAD_IMAGE = 0x402;
	private static final int ACTION_ADD_COMMENT = 0x403;

	private WineItem wine;
	private TextView tvWineName;
	private RatingBar ratingBar;
	private EditText txtContent;
	private EditText txtYear;
	private EditText txtPrice;
	private GridLayout imgGrid;
	private TextView tvWatchType;
	private TextView tvLocation;
	/**
	 * Uploaded image URLs in upload order; submit sends it as its JSON text.
	 */
	private JSONArray images = new JSONArray();
	/**
	 * The last decoded bitmap, held between the decode reply and the upload reply, when addImage
	 * draws it.
	 */
	private Bitmap mBmp;
	private MyProgressDialog pdlg;
	private WineReceiver receiver = new WineReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_comment);
		setTitle("写酒评");
		initTopButton();
		initPicSelector();
		tvWineName = (TextView) findViewById(R.id.tvWineName);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtYear = (EditText) findViewById(R.id.txtYear);
		txtPrice = (EditText) findViewById(R.id.txtPrice);
		imgGrid = (GridLayout) findViewById(R.id.imgGrid);
		tvWatchType = (TextView) findViewById(R.id.tvWatchType);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		// Extras are optional; without them wine stays null until a broadcast sets it, and submit
		// refuses to send.
		if (getIntent().getExtras() != null) {
			setWine((WineItem) getIntent().getExtras().getSerializable("winebean"));
		}
		registerReceiver(receiver, new IntentFilter(ACTION_UPDATE_WINE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void initTopButton() {
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		button1.setText(getResources().getString(R.string._return));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		button2.setText("提交");
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
	}

	private void setWine(WineItem item) {
		// A null item leaves the wine already chosen in place.
		if (item == null) {
			return;
		}
		wine = item;
		tvWineName.setText(item.getWineName());
		// The year is pre-filled from the wine and can still be edited before submitting.
		txtYear.setText(item.getYear());
	}

	/** 扫描酒瓶选择要点评的酒 */
	public void selectWine(View v) {
		Intent intent = new Intent();
		// Tells the scanner which activity asked for it.
		intent.putExtra(ACTIVITY_NAME, WriteCommentActivity.class.getName());
		intent.setClass(this, MipcaActivityCapture.class);
		startActivity(intent);
	}

	public void addPicture(View v) {
		// mPicSelector comes from BaseActivity and is built by initPicSelector in onCreate, so
		// that call must come first.
		mPicSelector.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	public void selectWatchType(View v) {
		Intent intent = new Intent();
		// Passes the current choice so the selector can show it.
		intent.putExtra("value", tvWatchType.getText().toString());
		intent.setClass(this, CommentWatchType.class);
		startActivityForResult(intent, RequestCode.REQUEST_CODE_SELECT_COMMENT_WATCH_TYPE);
	}

	public void selectLocation(View v) {
		Intent intent = new Intent();
		intent.setClass(this, LocationSelectorActivity.class);
		startActivityForResult(intent, RequestCode.REQUEST_CODE_SELECT_LOCATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case RequestCode.REQUEST_CODE_SELECT_COMMENT_WATCH_TYPE:
			tvWatchType.setText(data.getStringExtra("value"));
			break;
		case RequestCode.REQUEST_CODE_SELECT_LOCATION:
			String location = data.getStringExtra("value");
			// The DO_NOT_DISPLAY value maps to an empty location, which is what submit then sends.
			tvLocation.setText(LocationSelectorActivity.DO_NOT_DISPLAY.equals(location) ? "" : location);
			break;
		case RequestCode.REQUEST_CODE_PIC_FROM_ALBUM:
		case RequestCode.REQUEST_CODE_PIC_FROM_CAMERA:
			// The dialog cannot be cancelled and stays up until mHandler finishes the
			// decode-and-upload chain.
			pdlg = new MyProgressDialog(this, "请稍后...", 400, 400);
			pdlg.setCancelable(false);
			pdlg.show();
			// Decoding runs apart from this call and reports back to mHandler as
			// ACTION_PARSE_IMAGE, with a null obj on failure.
			new ParseBitmap(this, mHandler, ACTION_PARSE_IMAGE, data, requestCode).start();
			break;
		}
	}

	private void submit() {
		if (wine == null) {
			Toast.makeText(this, "请先扫描选择要点评的酒", Toast.LENGTH_SHORT).show();
			return;
		}
		// Content that is empty or only whitespace is rejected.
		if ("".equals(txtContent.getText().toString().trim())) {
			Toast.makeText(this, "酒评内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// "2" only when the shown text equals the self-watch string; anything else, including
		// empty, sends "1".
		String watchType = getResources().getString(R.string.comment_watch_type_self)
				.equals(tvWatchType.getText().toString()) ? "2" : "1";
		pdlg = new MyProgressDialog(this, "正在提交...", 400, 400);
		pdlg.setCancelable(false);
		pdlg.show();
		// Nine $ placeholders take the nine values in the same order; user_id is filled with the
		// saved token.
		String url = Request.buildRequestUrl(Request.REQUEST_ADD_WINE_COMMENT
				+ "?user_id=$&wine_name=$&score=$&content=$&year=$&price=$&location=$&watch_type=$&images=$",
				new String[] { spf.getString("token", ""), wine.getWineName(), String.valueOf((int) ratingBar.getRating()),
						txtContent.getText().toString().trim(), txtYear.getText().toString().trim(),
						txtPrice.getText().toString().trim(), tvLocation.getText().toString(), watchType,
						images.toString() });
		RequestExecutor.getInstance().executorGet(url, mHandler, ACTION_ADD_COMMENT);
	}

	private void addImage(String url) {
		images.put(url);
		ImageView iv = new ImageView(this);
		// A quarter of the screen width after 40 px, so a 1080 px screen gives 260 px squares.
		int w = (dm.widthPixels - 40) / 4;
		iv.setLayoutParams(new LinearLayout.LayoutParams(w, w));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageBitmap(mBmp);
		// Inserting before the last child keeps the grid's last child at the end.
		imgGrid.addView(iv, imgGrid.getChildCount() - 1);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ACTION_PARSE_IMAGE) {
				if (msg.obj == null) {
					pdlg.dismiss();
					Toast.makeText(WriteCommentActivity.this, "图片读取失败", Toast.LENGTH_SHORT).show();
					return;
				}
				mBmp = (Bitmap) msg.obj;
				pdlg.setMessage("正在上传...");
				// The file name is the formatted current time plus ".png".
				RequestExecutor.getInstance().uploadBimap(sdf.format(new Date()) + ".png", mBmp, mHandler,
						ACTION_UPLOAD_IMAGE);
				return;
			}
			// Every reply except a decode ends the chain, so the dialog is dismissed and cleared
			// here.
			if (pdlg != null) {
				pdlg.dismiss();
				pdlg = null;
			}
			String ret = (String) msg.obj;
			if (ret == null) {
				Toast.makeText(WriteCommentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject object = new JSONObject(ret);
				// Any result other than 1 is an error; only a session-expiry code sends the user
				// to log in.
				if (object.getInt("result") != 1) {
					if (ErrorCode.SESSION_EXPIRE.value().equals(object.getString("error_code"))) {
						Toast.makeText(WriteCommentActivity.this, "会话已过期，请重新登陆", Toast.LENGTH_SHORT).show();
						spf.setString("token", "");
						Intent intent = new Intent();
						intent.setClass(WriteCommentActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(WriteCommentActivity.this, "错误:" + object.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == ACTION_UPLOAD_IMAGE) {
					// The uploaded image's URL is the first element of the reply's object array.
					addImage(object.getJSONArray("object").getString(0));
				} else {
					Toast.makeText(WriteCommentActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
					sendBroadcast(new Intent(ReadWineCommentActivity.ACTION_UPDATE));
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// JSON parse errors show the exception message.
				Toast.makeText(WriteCommentActivity.this, "exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class WineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setWine((WineItem) intent.getExtras().getSerializable("winebean"));
		}
	}
}
