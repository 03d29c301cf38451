/*
 * Stand-in for the zt pull-to-refresh library (com.zt.pullrefresh): the pull-to-refresh container
 * whose refreshable view is a ScrollView (see PullToRefreshBase). Content goes into the ScrollView
 * returned by getRefreshableView().
 */
package com.zt.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// the XML attributes (id, size, background) belong to the container, not to the ScrollView
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() <= 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ScrollView scroll = getRefreshableView();
		View content = scroll.getChildAt(0);
		if (content == null) {
			return true;
		}
		int viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
		int maxScroll = Math.max(0, content.getHeight() - viewport);
		return scroll.getScrollY() >= maxScroll;
	}
}
