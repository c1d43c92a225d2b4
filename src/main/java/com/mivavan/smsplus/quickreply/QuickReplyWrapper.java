/*
 * Owns the overlay window that holds QuickReplyView. It inflates the view, adds it to the
 * WindowManager at the top right with a dimmed background, and passes each new message to the
 * view. It relays the view's callbacks: back closes the window, expand widens the page, and pager
 * requests move the page. destroy removes the window, with or without an exit animation, and
 * always reports to MyBackPress afterwards.
 */
package com.mivavan.smsplus.quickreply;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;

public class QuickReplyWrapper implements View.OnClickListener {

	private Group group;
	private Conv conv;
	private Animation animation;
	private boolean runAnimation = false;
	private long idMess = -1;
	private QuickReplyService service = null;

	WindowManager windowManager;
	QuickReplyView quickReplyView;

	MyBackPress callBack;
	WindowManager.LayoutParams paramsTxt;

	/**
	 * Construction shows the window at once, because init adds the view and displays the first
	 * message.
	 */
	public QuickReplyWrapper(QuickReplyService service,
			WindowManager windowManager, Conv conv, Group group, long mid,
			boolean isMms, MyBackPress callback) {
		this.service = service;
		this.windowManager = windowManager;
		this.conv = conv;
		this.group = group;
		this.idMess = mid;
		callBack = callback;
		init(isMms);
	}

	private void init(boolean isMms) {
		// The view is inflated with no parent because the WindowManager supplies its layout params
		// when it is added.
		LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// init quick reply view
		quickReplyView = (QuickReplyView) inflater.inflate(R.layout.quickreply_wrapper, null);
		// init callback
		quickReplyView.setOnListenerCallback(new CallBack() {

			@Override
			public void backpress() {
				destroy(false);
			}

			@Override
			public void expandView() {
				if (quickReplyView != null)
					quickReplyView.setExplandView();
			}

			@Override
			public void onExpanded() {
				// update window params

				paramsTxt.dimAmount = 0.5f;
				// Expanding drops FLAG_NOT_FOCUSABLE so the window can take focus and keyboard
				// input, and it deepens the dim from 0.3 to 0.5.
				paramsTxt.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_DIM_BEHIND;

				windowManager.updateViewLayout(quickReplyView, paramsTxt);
			}

			@Override
			public void setPagerItem(int what) {
				quickReplyView.setPagerItem(what);

			}
		});

		// init disarea btn
		quickReplyView.findViewById(R.id.disarea).setOnClickListener(this);

		// create layout params
		paramsTxt = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				PixelFormat.TRANSLUCENT);
		// At first the window is not focusable, so keys go to the screen behind. Touches outside
		// pass through, as set by FLAG_NOT_TOUCH_MODAL.
		paramsTxt.dimAmount = 0.3f;
		paramsTxt.gravity = Gravity.TOP | Gravity.RIGHT;
		windowManager.addView(quickReplyView, paramsTxt);
		// The first message is added only after the view is attached to the window.
		updateNewMess(conv, group, idMess, isMms);
	}

	/**
	 * With animation2 set, removal waits until the exit animation ends. The callback runs on both
	 * paths even when removeView throws, for example for a view that is already removed.
	 */
	public void destroy(boolean animation2) {
		if (animation2)
		{
			animation = AnimationUtils.loadAnimation(service, R.anim.foruse_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						windowManager.removeView(quickReplyView);
					} catch (Throwable t) {

					}
					callBack.callbackCall();
				}
			});
			quickReplyView.getViewUseAnimation().startAnimation(animation);
		} 
		else 
		{
			try {
				windowManager.removeView(quickReplyView);
			} catch (Throwable t)
			{			
			}
			callBack.callbackCall();
		}
	}

	@Override
	public void onClick(android.view.View v) {
		int id = v.getId();
		switch (id) {
		case R.id.disarea:
			break;
		}
	}

	public void updateNewMess(Conv conv2, Group group2, long idMess2,
			boolean isMms) {
		if (quickReplyView != null)
			quickReplyView.addConv(conv2, group2, idMess2, isMms);
	}

	/**
	 * Implemented by the wrapper and called from the view side to close, expand, relayout or move
	 * the pager.
	 */
	interface CallBack {

		void expandView();

		void setPagerItem(int what);

		void backpress();

		void onExpanded();
	}

	/**
	 * Tells the owning service that the window has been removed.
	 */
	public interface MyBackPress {
		void callbackCall();
	}
}
