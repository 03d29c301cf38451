/*
 * Stand-in for the support library's ViewPager (android.support.v4.view): a ViewGroup that shows one
 * page of a PagerAdapter at a time, laid out over its whole area. Only the current page exists: on a
 * page change the shown item is destroyed and the new one instantiated. A horizontal swipe (a drag
 * beyond a threshold, or a quick fling) moves to the next or previous page and tells the
 * OnPageChangeListeners.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private static final int SWIPE_DISTANCE_DP = 48;
	private static final int FLING_SPEED_DP_PER_S = 400;

	private final List<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};
	private final int mTouchSlop;
	private final float mDensity;

	private PagerAdapter mAdapter;
	private int mCurItem;
	private Object mShownObject;
	private int mShownPosition = -1;
	private float mDownX, mDownY;
	private boolean mDragging;

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			hideCurrent();
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			mCurItem = clamp(mCurItem);
			showCurrent();
		}
	}

	/**
	 * The support library ignores the item while there is no adapter or no page, and
	 * smooth-scrolls once laid out; this stub stores the item for later and switches pages at
	 * once.
	 */
	public void setCurrentItem(int item) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			mCurItem = Math.max(0, item);
			return;
		}
		item = clamp(item);
		boolean changed = item != mCurItem;
		mCurItem = item;
		if (changed || mShownObject == null) {
			showCurrent();
		}
		if (changed) {
			for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
				l.onPageSelected(item);
			}
		}
	}

	/** Accepted for the callers; this pager only ever holds the current page. */
	public void setOffscreenPageLimit(int limit) {
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		mListeners.remove(listener);
	}

	private int clamp(int item) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count <= 0 || item < 0) {
			return 0;
		}
		return item >= count ? count - 1 : item;
	}

	private void hideCurrent() {
		if (mShownObject != null) {
			Object shown = mShownObject;
			mShownObject = null;
			mAdapter.destroyItem(this, mShownPosition, shown);
		}
		mShownPosition = -1;
	}

	private void showCurrent() {
		hideCurrent();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mShownPosition = mCurItem;
			mShownObject = mAdapter.instantiateItem(this, mCurItem);
		}
		setPageOffset(0);
	}

	/**
	 * The support library asks the adapter's getItemPosition whether each page may stay; this stub
	 * destroys and re-instantiates the current page on every change.
	 */
	private void dataSetChanged() {
		int old = mCurItem;
		mCurItem = clamp(mCurItem);
		showCurrent();
		if (old != mCurItem) {
			for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
				l.onPageSelected(mCurItem);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
		int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
		int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(ws, hs);
			}
		}
	}

	/**
	 * Unlike the support library, which places pages side by side, this gives every child the same
	 * bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = r - l - getPaddingRight();
		int bottom = b - t - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(left, top, Math.max(left, right), Math.max(top, bottom));
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				startDragIfNeeded(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached only when the page did not take the touch
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				startDragIfNeeded(ev);
			}
			if (mDragging) {
				dragTo(ev.getX() - mDownX);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				endDrag(ev);
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				setPageOffset(0);
				dispatchScrollState(SCROLL_STATE_IDLE);
			}
			mDragging = false;
			return true;
		default:
			return true;
		}
	}

	private void startDragIfNeeded(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if (mAdapter != null && mAdapter.getCount() > 0 && dx > mTouchSlop && dx > dy) {
			mDragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			dispatchScrollState(SCROLL_STATE_DRAGGING);
		}
	}

	private void dragTo(float dx) {
		boolean hasNext = mCurItem < mAdapter.getCount() - 1;
		boolean hasPrev = mCurItem > 0;
		if ((dx < 0 && !hasNext) || (dx > 0 && !hasPrev)) {
			dx /= 3; // resistance at the ends
		}
		setPageOffset(dx);
		int width = Math.max(1, getWidth());
		int position = dx > 0 ? mCurItem - 1 : mCurItem;
		float offset = dx > 0 ? 1f - dx / width : -dx / width;
		for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
			l.onPageScrolled(Math.max(0, position), Math.min(1f, Math.max(0f, offset)), (int) (offset * width));
		}
	}

	private void endDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		long millis = ev.getEventTime() - ev.getDownTime();
		float swipe = SWIPE_DISTANCE_DP * mDensity;
		if (getWidth() > 0) {
			swipe = Math.min(swipe, getWidth() / 4f);
		}
		boolean fling = millis > 0 && Math.abs(dx) > mTouchSlop
				&& Math.abs(dx) * 1000f / millis > FLING_SPEED_DP_PER_S * mDensity;
		int target = mCurItem;
		if (Math.abs(dx) >= swipe || fling) {
			target = dx < 0 ? mCurItem + 1 : mCurItem - 1;
		}
		// Here the page changes at once, with SETTLING and IDLE sent back to back; the support
		// library animates the settle between them.
		dispatchScrollState(SCROLL_STATE_SETTLING);
		setPageOffset(0);
		setCurrentItem(target);
		dispatchScrollState(SCROLL_STATE_IDLE);
	}

	private void setPageOffset(float dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(dx);
		}
	}

	private void dispatchScrollState(int state) {
		for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(mListeners)) {
			l.onPageScrollStateChanged(state);
		}
	}
}
