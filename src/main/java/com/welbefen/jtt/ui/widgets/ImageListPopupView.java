/*
 * Full-screen popup that pages through a list of image URLs in a ViewPager, with an "n/total"
 * counter. The constructor builds the window, and setList must then install the URLs before
 * show(url) selects the page for that URL and opens the window centred over the anchor. Tapping an
 * image or the background, or pressing back, calls hide, which detaches the page listener and
 * dismisses the window. recycle drops the window, and show rebuilds it if needed.
 */
package com.welbefen.jtt.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.jtt.R;
import com.welbefen.jtt.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageListPopupView {
	private PopupWindow mPopupWin;
	private Context mContext;
	private int width, height;
	private ViewPager mPager;
	private View showParent;
	private ImageAdapter mAdapter;
	private DisplayImageOptions options = ImageUtils.buildOption(R.drawable.transparent_bg,
			R.mipmap.img_loading_failed);
	private static final int ACTION_LOADING = 1;
	private List<String> urlList;
	private int currentIndex = 0;

	public ImageListPopupView(Context context, View showParent, int w, int h) {
		mContext = context;
		width = w;
		height = h;
		this.showParent = showParent;
		imgW = w;
		// Each image is screen-wide with a 3:2 aspect, so a width of 1080 gives 1080 x 720.
		imgH = w * 2 / 3;
		initPopup();
	}

	public void setList(List<String> list, int currentIndex) {
		urlList = list;
		mAdapter = new ImageAdapter();
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(listener);
	}

	class ImageAdapter extends PagerAdapter {
		/**
		 * Every page shares these params, built from the size set in the constructor.
		 */
		private ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imgW, imgH);

		@Override
		public int getCount() {
			return urlList == null ? 0 : urlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the image views themselves, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final MatrixImageView iv = new MatrixImageView(mContext);
			iv.setLayoutParams(lp);
			// Users can zoom up to three times the fitted size.
			iv.setMaxZoom(3f);
			String imgUrl = urlList.get(position);
			ImageLoader.getInstance().displayImage(imgUrl, iv, options);
			((ViewPager) container).addView(iv);
			// Tapping a page closes the whole popup.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Although these are declared after the constructor, field initializers run before the
	 * constructor body, so the values set at construction are kept.
	 */
	private int imgW = 0, imgH = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The counter is 1-based: page 0 of 5 reads "1/5".
			tvRate.setText(position + 1 + "/" + urlList.size());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	/**
	 * Set in initPopup and read by the page listener and by show.
	 */
	private TextView tvRate;

	private void initPopup() {
		View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.image_list_popup_view, null);
		mPager = (ViewPager) view.findViewById(R.id.imgPage);
		tvRate = (TextView) view.findViewById(R.id.imgRate);
		LinearLayout popParent = (LinearLayout) view.findViewById(R.id.pop_parent);
		mPopupWin = new PopupWindow();
		mPopupWin.setWidth(width);
		mPopupWin.setHeight(height);
		mPopupWin.setContentView(view);
		mPopupWin.setFocusable(true);
		mPopupWin.setAnimationStyle(R.style.wine_operator_pop_style);
		mPopupWin.setOutsideTouchable(true);
		// Returning false lets every touch continue through normal dispatch, so outside taps and
		// image taps still work.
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
				// Every key reaching the background is consumed, not only back, which closes the
				// popup.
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
				// Clears any ACTION_LOADING message that show posted and that is still pending.
				mHandler.removeMessages(ACTION_LOADING);
			}
		});
	}

	public void show(String url) {
		if (mPopupWin == null) {
			initPopup();
		}
		// 找到当前图片的索引
		currentIndex = 0;
		// The first matching URL wins when URLs repeat; if the URL is not found, the popup opens
		// at the first image.
		for (int i = 0; i < urlList.size(); i++) {
			if (urlList.get(i).equals(url)) {
				currentIndex = i;
				break;
			}
		}
		// setList must have been called before show, since urlList is read here and the pager
		// needs its adapter.
		mPager.setCurrentItem(currentIndex);
		tvRate.setText(currentIndex + 1 + "/" + urlList.size());
		mPopupWin.showAtLocation(showParent, Gravity.CENTER, 0, 0);
		Message msg = new Message();
		msg.what = ACTION_LOADING;
		msg.obj = url;
		mHandler.sendMessageDelayed(msg, 500);
	}

	public void hide() {
		// The page listener is removed on every hide, so a later show needs a new setList for the
		// counter to follow swipes.
		mPager.removeOnPageChangeListener(listener);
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
		// After this, show calls initPopup again to build a fresh window.
		mPopupWin = null;
	}
}
