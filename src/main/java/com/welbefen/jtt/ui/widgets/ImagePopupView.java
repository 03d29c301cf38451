/*
 * Popup that shows one image full screen over an anchor view. show opens the window at once and
 * posts a delayed message, and 500 ms later the handler loads the URL into the image view.
 * Dismissing the window removes that pending message, so a load still waiting is cancelled once
 * the popup closes. Tapping the background or pressing back calls hide, and recycle drops the
 * window, which show rebuilds.
 */
package com.welbefen.jtt.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePopupView {
	private PopupWindow mPopupWin;
	private Context mContext;
	private int width, height;
	private ImageView mImg;
	private View showParent;
	private DisplayImageOptions options = ImageUtils.buildOption(R.drawable.transparent_bg,
			R.mipmap.img_loading_failed);
	private static final int ACTION_LOADING = 1;

	public ImagePopupView(Context context, View showParent, int w, int h) {
		mContext = context;
		width = w;
		height = h;
		this.showParent = showParent;
		initPopup();
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object, so
	 * construct it on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The string concatenation turns msg.obj into text, so a null URL becomes the string
			// "null".
			ImageLoader.getInstance().displayImage("" + msg.obj, mImg, options);
		}
	};

	private void initPopup() {
		View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.image_popup_view, null);
		mImg = (ImageView) view.findViewById(R.id.imgShow);
		LinearLayout popParent = (LinearLayout) view.findViewById(R.id.pop_parent);
		mPopupWin = new PopupWindow();
		mPopupWin.setWidth(width);
		mPopupWin.setHeight(height);
		mPopupWin.setContentView(view);
		mPopupWin.setFocusable(true);
		mPopupWin.setAnimationStyle(R.style.wine_operator_pop_style);
		mPopupWin.setOutsideTouchable(true);
		// Returning false leaves every touch to normal dispatch.
		mPopupWin.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popParent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					hide();
				}
				// All keys on the background are consumed; only back closes the popup.
				return true;
			}
		});
		popParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		mPopupWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Cancels the delayed load if the popup closes within 500 ms of show.
				mHandler.removeMessages(ACTION_LOADING);
			}
		});
	}

	public void show(String url) {
		if (mPopupWin == null) {
			initPopup();
		}
		mPopupWin.showAtLocation(showParent, Gravity.CENTER, 0, 0);
		Message msg = new Message();
		msg.what = ACTION_LOADING;
		msg.obj = url;
		// The image load is deferred by 500 ms after the window appears.
		mHandler.sendMessageDelayed(msg, 500);
	}

	public void hide() {
		if (mPopupWin != null) {
			mPopupWin.dismiss();
		}
	}

	public boolean isShow() {
		if (mPopupWin != null) {
			return mPopupWin.isShowing();
		}
		return false;
	}

	public void recycle() {
		if (mPopupWin != null && mPopupWin.isShowing()) {
			mPopupWin.dismiss();
		}
		// A later show rebuilds the window through initPopup.
		mPopupWin = null;
	}
}
