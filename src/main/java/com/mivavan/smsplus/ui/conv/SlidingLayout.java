package com.mivavan.smsplus.ui.conv;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The swipe-to-exit wrapper of SlidingActivity: the preview lies under the content panel, and
 * dragging the panel to the right uncovers it. Sliding can be switched off.
 */
public class SlidingLayout extends SlidingPaneLayout {

	private boolean mSlideable = true;

	public SlidingLayout(Context context) {
		super(context);
	}

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideable(boolean slideable) {
		mSlideable = slideable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mSlideable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSlideable && super.onTouchEvent(ev);
	}

	public static class SimpleSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {
	}
}
