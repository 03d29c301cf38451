/*
 * Stand-in for the fortysevendeg SwipeListView library (com.fortysevendeg.swipelistview): the
 * listener base class with empty methods; callers override the ones they need.
 */
package com.fortysevendeg.swipelistview;

/**
 * Only onListChanged is here. The library's listener also has callbacks for rows opening, closing
 * and being clicked, and this stub never fires them.
 */
public class BaseSwipeListViewListener {

	/** Called when the data of the list's adapter has changed. */
	public void onListChanged() {
	}
}
