/*
 * Stand-in for the zt pull-to-refresh library (com.zt.pullrefresh): a vertical LinearLayout that
 * holds a refreshable view (a ListView or a ScrollView, made by the subclass). Dragging down while
 * that view is at its top calls onPullDownToRefresh; dragging up while it is at its bottom (only
 * when pull-load is enabled) calls onPullUpToRefresh. A small text header/footer shows the state
 * and the last-updated label until the caller reports the refresh complete.
 */
package com.zt.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	// "pull to refresh", "release to refresh", "refreshing...", "last updated: "
	private static final String TEXT_PULL_DOWN = "\u4e0b\u62c9\u5237\u65b0";
	private static final String TEXT_RELEASE_DOWN = "\u677e\u5f00\u5237\u65b0";
	private static final String TEXT_REFRESHING = "\u6b63\u5728\u5237\u65b0\u2026";
	private static final String TEXT_LAST_UPDATED = "\u6700\u540e\u66f4\u65b0\uff1a";
	// "pull up to load more", "release to load", "loading..."
	private static final String TEXT_PULL_UP = "\u4e0a\u62c9\u52a0\u8f7d\u66f4\u591a";
	private static final String TEXT_RELEASE_UP = "\u677e\u5f00\u52a0\u8f7d";
	private static final String TEXT_LOADING = "\u6b63\u5728\u52a0\u8f7d\u2026";

	private final TextView mHeader;
	private final T mRefreshableView;
	private final TextView mFooter;
	private final int mTouchSlop;
	private final int mTriggerDistance;

	private OnRefreshListener<T> mListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mPullDownRefreshing;
	private boolean mPullUpRefreshing;
	private CharSequence mLastUpdatedLabel;
	private float mDownX, mDownY;
	private int mPullDirection = PULL_NONE;

	private final Runnable mDelayedRefresh = new Runnable() {
		@Override
		public void run() {
			startPullDownRefresh();
		}
	};

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTriggerDistance = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);

		mHeader = createLabel(context);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		// fills all the height the (hidden) header and footer leave
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooter = createLabel(context);
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Creates the view that is refreshed; called once from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a drag down means "refresh". */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its bottom, so a drag up means "load more". */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		mPullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label;
		if (mPullDownRefreshing) {
			showHeader(TEXT_REFRESHING);
		}
	}

	/** Starts a pull-down refresh after delayMillis (a pending one is replaced). */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		removeCallbacks(mDelayedRefresh);
		postDelayed(mDelayedRefresh, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		mPullDownRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	public void onPullUpRefreshComplete() {
		mPullUpRefreshing = false;
		mFooter.setVisibility(GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mDelayedRefresh);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPullDirection = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPullDirection == PULL_NONE) {
				startPullIfNeeded(ev);
			}
			break;
		default:
			break;
		}
		return mPullDirection != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached only when no child took the touch
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPullDirection = PULL_NONE;
			return mPullRefreshEnabled || mPullLoadEnabled;
		case MotionEvent.ACTION_MOVE:
			if (mPullDirection == PULL_NONE) {
				startPullIfNeeded(ev);
			}
			if (mPullDirection != PULL_NONE) {
				showPullState(ev.getY() - mDownY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mPullDirection != PULL_NONE) {
				finishPull(ev.getY() - mDownY);
			}
			mPullDirection = PULL_NONE;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mPullDirection != PULL_NONE) {
				restoreLabels();
			}
			mPullDirection = PULL_NONE;
			return true;
		default:
			return true;
		}
	}

	private void startPullIfNeeded(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && mPullRefreshEnabled && !mPullDownRefreshing && isReadyForPullDown()) {
			mPullDirection = PULL_DOWN;
		} else if (dy < 0 && mPullLoadEnabled && !mPullUpRefreshing && isReadyForPullUp()) {
			mPullDirection = PULL_UP;
		}
		if (mPullDirection != PULL_NONE && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void showPullState(float dy) {
		if (mPullDirection == PULL_DOWN) {
			showHeader(dy >= mTriggerDistance ? TEXT_RELEASE_DOWN : TEXT_PULL_DOWN);
		} else {
			mFooter.setText(-dy >= mTriggerDistance ? TEXT_RELEASE_UP : TEXT_PULL_UP);
			mFooter.setVisibility(VISIBLE);
		}
	}

	private void finishPull(float dy) {
		if (mPullDirection == PULL_DOWN && dy >= mTriggerDistance) {
			startPullDownRefresh();
		} else if (mPullDirection == PULL_UP && -dy >= mTriggerDistance) {
			startPullUpRefresh();
		} else {
			restoreLabels();
		}
	}

	private void restoreLabels() {
		if (mPullDownRefreshing) {
			showHeader(TEXT_REFRESHING);
		} else {
			mHeader.setVisibility(GONE);
		}
		if (mPullUpRefreshing) {
			mFooter.setText(TEXT_LOADING);
		} else {
			mFooter.setVisibility(GONE);
		}
	}

	private void startPullDownRefresh() {
		mPullDownRefreshing = true;
		showHeader(TEXT_REFRESHING);
		if (mListener != null) {
			mListener.onPullDownToRefresh(this);
		}
	}

	private void startPullUpRefresh() {
		mPullUpRefreshing = true;
		mFooter.setText(TEXT_LOADING);
		mFooter.setVisibility(VISIBLE);
		if (mListener != null) {
			mListener.onPullUpToRefresh(this);
		}
	}

	private void showHeader(String state) {
		if (mLastUpdatedLabel != null && mLastUpdatedLabel.length() > 0) {
			mHeader.setText(state + "\n" + TEXT_LAST_UPDATED + mLastUpdatedLabel);
		} else {
			mHeader.setText(state);
		}
		mHeader.setVisibility(VISIBLE);
	}

	private static TextView createLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(12);
		int pad = (int) (6 * context.getResources().getDisplayMetrics().density + 0.5f);
		label.setPadding(0, pad, 0, pad);
		label.setVisibility(GONE);
		return label;
	}
}
