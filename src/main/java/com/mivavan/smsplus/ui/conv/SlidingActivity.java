/*
 * Base activity that, when SmsApp.API16 is set, wraps each content layout inside a SlidingLayout
 * with a preview view behind it. Sliding the panel fades the preview and reports progress to
 * onSliding. Sliding it all the way calls onFinish with no exit animation. If the flag is off or
 * wrapping throws, the plain layout is used instead.
 */
package com.mivavan.smsplus.ui.conv;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.ui.BaseActivity;

public abstract class SlidingActivity extends BaseActivity {

	View mPreview;
	private SlidingLayout mSlideLayout;

	@Override
	public void setContentView(int layoutResID) {
		if (!SmsApp.API16) {
			super.setContentView(layoutResID);
		} else {
			try {
				super.setContentView(R.layout.sliding_main_layout);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				mPreview = findViewById(R.id.sliding_preview);
				FrameLayout container = (FrameLayout) findViewById(R.id.sliding_content);
				// The content is inflated without a parent, so explicit params are needed to make
				// it fill the container.
				android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
				View contentView = inflater.inflate(layoutResID, null);
				container.addView(contentView, params);

				mSlideLayout = (SlidingLayout) findViewById(R.id.sliding_layout);

				mSlideLayout.setShadowResource(R.drawable.sliding_back_shadow);
				mSlideLayout.setSliderFadeColor(0x88FFFFFF);

				mSlideLayout
						.setPanelSlideListener(new SlidingLayout.SimpleSlideListener() {
							public void onPanelSlide(View panel, float slideOffset) {
								if (slideOffset <= 0) {

								} else if (slideOffset < 1) {
									// The offset is doubled and capped at 1. An offset of 0.25
									// gives preview alpha 0.5, and 0.5 or more gives alpha 0.
									float opacity = 2*slideOffset;
									if (opacity > 1) opacity = 1;
									mPreview.setAlpha(1 - opacity);
									onSliding(slideOffset, opacity);

								} else {
									// slided to max
									mPreview.setAlpha(0);
									
									onFinish();
									overridePendingTransition(0, 0);
								}
							}
						});
				setSlideable(true);
			} catch (Throwable e) {
				super.setContentView(layoutResID);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty by default. Subclasses override it to follow partial slides, receiving the offset and
	 * the capped opacity.
	 */
	protected void onSliding(float slideOffset, float opacity) {
	}

	public void setSlideable(boolean value) {
		// mSlideLayout stays null without the sliding wrapper, so the call then does nothing.
		if (mSlideLayout != null)
			mSlideLayout.setSlideable(value);
	}
}
