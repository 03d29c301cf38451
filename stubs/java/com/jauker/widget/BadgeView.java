/*
 * Stand-in for the jauker BadgeView library (com.jauker.widget): a small TextView badge drawn over a
 * target view. setTargetView wraps the target in a FrameLayout put where the target was (same index
 * and LayoutParams) and adds the badge over it, placed by setBadgeGravity. The badge starts hidden
 * (GONE); the caller makes it visible.
 */
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	/** The FrameLayout this class puts around a target; reused when the same target comes again. */
	private static class BadgeContainer extends FrameLayout {
		BadgeContainer(Context context) {
			super(context);
		}
	}

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		setVisibility(GONE);
	}

	public void setTargetView(View target) {
		ViewParent current = getParent();
		if (current instanceof ViewGroup) {
			((ViewGroup) current).removeView(this);
		}
		if (target == null || !(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof BadgeContainer) {
			parent.addView(this);
			return;
		}
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		BadgeContainer container = new BadgeContainer(getContext());
		if (lp != null) {
			parent.addView(container, index, lp);
		} else {
			parent.addView(container, index);
		}
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}

	public void setBadgeGravity(int gravity) {
		ViewGroup.LayoutParams current = getLayoutParams();
		FrameLayout.LayoutParams lp = current instanceof FrameLayout.LayoutParams
				? (FrameLayout.LayoutParams) current
				: new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = gravity;
		setLayoutParams(lp);
	}
}
