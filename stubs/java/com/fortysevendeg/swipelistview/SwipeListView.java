/*
 * Stand-in for the fortysevendeg SwipeListView library (com.fortysevendeg.swipelistview): a plain
 * ListView whose rows do not swipe open (their back actions are shown in the row itself). It tells
 * its BaseSwipeListViewListener onListChanged whenever the adapter's data changes.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

	private BaseSwipeListViewListener mSwipeListener;
	private ListAdapter mObservedAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (mSwipeListener != null) {
				mSwipeListener.onListChanged();
			}
		}
	};

	public SwipeListView(Context context) {
		super(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		mSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mObservedAdapter != null) {
			mObservedAdapter.unregisterDataSetObserver(mObserver);
			mObservedAdapter = null;
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
			mObservedAdapter = adapter;
		}
	}

	/** Rows never swipe open here, so there is nothing to close. */
	public void closeOpenedItems() {
	}
}
