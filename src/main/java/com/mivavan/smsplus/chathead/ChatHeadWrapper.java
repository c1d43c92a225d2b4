/*
 * Shows one draggable head as an overlay window and turns its touches into moves, taps and drops.
 * The constructor sizes the screen, places the window from a stored position and attaches a touch
 * listener that first feeds the gesture detector, whose onScroll and onSingleTapUp set the flags
 * that ACTION_UP then acts on. In closed mode only the leader drags, pulls the other heads after
 * it through the service, and on release snaps to the nearer edge with a damped bounce, then saves
 * its position. In open mode a head with a number and group can be dragged while the conversation
 * is hidden, and is put back on release. A drop on the footer stops the service or removes the
 * head.
 */
package com.mivavan.smsplus.chathead;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

public class ChatHeadWrapper implements GestureDetector.OnGestureListener {
	/**
	 * Mode values stored in Mode; updateHeadOpen sets open and updateHeadClose sets closed, and
	 * onScroll branches on them.
	 */
	public static int MODE_OPEN_CONVERTATION = 1;
	public static int MODE_CLOSE_CONVERTATION = 0;

	public ImageView chatheadImg;
	public RelativeLayout chatheadView;
	ChatHeadService service;
	WindowManager windowManager;
	WindowManager.LayoutParams layoutparams;
	int mMaxX, mMaxY, mPositionX, mPositionY;
	/**
	 * Static, so every head shares this Rect; its contents are only valid until the next
	 * dropItemOnButton call.
	 */
	private static final Rect TEMP = new Rect(); 
	private boolean isLeft = true;
	private boolean mLeader = false;
	/**
	 * Set by onScroll during a drag and read and cleared on ACTION_UP.
	 */
	boolean onScroll = false;
	private int Mode = MODE_CLOSE_CONVERTATION;
	private int statusBarHeight;
	private int xOld, yOld;
	private final int[] mTempCoors = new int[2];
	private Handler mHandler = new Handler();

	public Group group;
	/**
	 * Null for the number-less head; together with group it decides isChatHeadApp.
	 */
	public GroupNumber mNumber;

	GestureDetectorCompat mDetector;

	public ChatHeadWrapper(ChatHeadService service, WindowManager windowManager, GroupNumber _number, Group _mGroup) {
		this.service = service;
		this.windowManager = windowManager;
		mNumber = _number;
		group = _mGroup;
		mDetector = new GestureDetectorCompat(this.service, this);
		init();
	}

	/**
	 * Damped cosine scale·e^(−0.055·step)·cos(0.08·step): at step 0 it equals scale, and at step
	 * 100, the last 6 ms tick of a 600 ms timer, it is about −0.0006·scale, so a scale of 500
	 * rounds to 0.
	 */
	final double bounceValue(long step, long scale) {
		double value = scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
		return value;
	}

	private void caculator_size() {
		final Display display = windowManager.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mMaxX = metrics.widthPixels;
		mMaxY = metrics.heightPixels;
	}

	private void chathead_click(ChatHeadWrapper mHeadTemp) {
		if (mHeadTemp == null) {
			service.closeChatHead();
			Intent i = new Intent(service, MainActivity.class);
			service.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			service.getConv().toggle(mHeadTemp);
		}
	}

	/**
	 * The upper bound is exclusive: clamp(1080, 0, 1080) returns 1079, and clamp(-5, 0, 1080)
	 * returns 0.
	 */
	static int clamp(int val, int min, int max) {
		if (val < min)
			return min;
		if (val >= max)
			return max - 1;
		return val;
	}

	/**
	 * Builds the view's on-screen bounds from getLocationOnScreen plus its width and height, then
	 * tests the raw touch point against them.
	 */
	final boolean dropItemOnButton(int x, int y, View _viewTemp) {
		final Rect frame = TEMP;
		final int[] loc = mTempCoors;
		_viewTemp.getHitRect(frame);
		_viewTemp.getLocationOnScreen(loc);
		frame.offset(loc[0] - _viewTemp.getLeft(), loc[1] - _viewTemp.getTop());
		frame.set(loc[0], loc[1], loc[0] + _viewTemp.getWidth(), loc[1] + _viewTemp.getHeight());
		return frame.contains(x, y);
	}

	private void getStatusBarHeight() {
		// Converts 25 density-independent pixels to pixels, rounding up.
		statusBarHeight = (int) Math.ceil(25 * service.getResources().getDisplayMetrics().density);
	}

	/**
	 * Saves the current window position so that ACTION_UP after a temporary drag in open mode can
	 * move the head back there.
	 */
	private void headOpentemp() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatheadView.getLayoutParams();
		mPositionX = params.x;
		mPositionY = params.y;
	}

	private void init() {
		// The screen size must be known before the stored position is converted against mMaxX and
		// mMaxY below.
		getStatusBarHeight();
		caculator_size();
		LayoutInflater mInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		chatheadView = (RelativeLayout) mInflater.inflate(R.layout.chathead_head, null);
		chatheadImg = (ImageView) chatheadView.findViewById(R.id.chat_head);
		// Heads with a number take their icon from it; the number-less head keeps the layout's
		// image.
		if (mNumber != null)
			chatheadImg.setImageDrawable(mNumber.getIcon(service, group.type));

		layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		// display chathead, nudged 10px away from the nearer screen edge
		int dpi = Util.convertToValue(CONFIG.getPositionTempX(service), mMaxX);
		// Example: with mMaxX 1080 and a stored x of 900, which is past half width, the head
		// starts at 890; a stored x of 100 gives 110.
		boolean flag = false;
		if (dpi > (mMaxX / 2))
			flag = true;
		mPositionX = flag ? dpi - 10 : dpi + 10;
		mPositionY = Util.convertToValue(CONFIG.getPositionTempY(service), mMaxY);

		layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutparams.x = mPositionX;
		layoutparams.y = mPositionY;
		windowManager.addView(chatheadView, layoutparams);

		// add event touch for chathead
		chatheadView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector runs first, so onScroll and onSingleTapUp have set their flags
				// before the ACTION_UP branch reads them.
				mDetector.onTouchEvent(event);
				int x_cord = (int) event.getRawX();
				int y_cord = (int) event.getRawY();
				// Raw coordinates are clamped to the screen before hit-testing the footer.
				x_cord = clamp(x_cord, 0, mMaxX);
				y_cord = clamp(y_cord, 0, mMaxY);
				int action = MotionEventCompat.getActionMasked(event);

				switch (action) {
					case MotionEvent.ACTION_UP:
						Logging.e("ACTION_UP event.getRawX() %s,event.getRawY() %s",event.getRawX(),event.getRawY());							
						if (dropItemOnButton(x_cord, y_cord, service.getFooter().root)) {
							// Dropping the leader stops the whole service, whose onDestroy removes
							// every window; a non-leader head is removed alone, unless it is a
							// number-less head.
							if (isLeader()) {
								Intent intent = new Intent(service,ChatHeadService.class);
								service.stopService(intent);
							} else if (!isChatHeadApp())
								service.removeChathead(ChatHeadWrapper.this);
						} else if (hideTemp) {
							service.getConv().showTemp();
							updateLayoutParams(mPositionX, mPositionY);
						} else if (onScroll && isLeader()) {
							Logging.e("ACTION_UP resetPosition event.getRawX() %s,mPositionX %s",event.getRawX(),mPositionX);												
							resetPosition((int) event.getRawX());
						}

						// Whatever happened, the footer is reset and hidden and all drag flags
						// cleared, so the next gesture starts clean.
						service.getFooter().updateFooterState(false);
						service.getFooter().hide();
						onScroll = false;
						mOnfling = false;
						hideTemp = false;
						break;
					case MotionEvent.ACTION_MOVE:
						if (dropItemOnButton(x_cord, y_cord, service.getFooter().root))
							service.getFooter().updateFooterState(true);
						else
							service.getFooter().updateFooterState(false);
						break;

				}
				// Consumes every event so the detector keeps receiving the full gesture.
				return true;
			}
		});
	}

	private void moveToLeft(final int curentX) {
		final int xDestination = 10;
		// Ticks every 6 ms for 600 ms, which is about 100 steps, so bounceValue starts at curentX
		// and decays toward 0.
		new CountDownTimer(600, 6) {
			@Override
			public void onFinish() {
				// Parks the head 10 px past the left edge; only the leader pulls the other heads
				// along and stores its final position as percentages of the screen.
				layoutparams.x = -xDestination;
				windowManager.updateViewLayout(chatheadView, layoutparams);
				if (isLeader()) {
					service.setUpdateView(layoutparams.x, layoutparams.y);
					service.updateValueXY(mPositionX, mPositionY);
					CONFIG.setPositionTempX(service, Util.convertToPercent(layoutparams.x, mMaxX));
					CONFIG.setPositionTempY(service, Util.convertToPercent(mPositionY, mMaxY));
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				long step = (600 - millisUntilFinished) / 6;
				layoutparams.x = ((int) bounceValue(step, curentX)) - xDestination;
				windowManager.updateViewLayout(chatheadView, layoutparams);
				if (isLeader())
					service.setUpdateView(layoutparams.x, layoutparams.y);
			}
		}.start();
	}

	private void moveToRight(final int curentX) {
		new CountDownTimer(600, 6) {
			@Override
			public void onFinish() {
				// The resting x lets 10 px of the head hang past the right edge.
				layoutparams.x = (mMaxX - chatheadView.getWidth()) + 10;
				windowManager.updateViewLayout(chatheadView, layoutparams);
				if (isLeader()) {
					service.setUpdateView(layoutparams.x, layoutparams.y);
					service.updateValueXY(mPositionX, mPositionY);
					CONFIG.setPositionTempX(service, Util.convertToPercent(layoutparams.x, mMaxX));
					CONFIG.setPositionTempY(service, Util.convertToPercent(mPositionY, mMaxY));
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				long step = (600 - millisUntilFinished) / 6;
				// Oscillates around the resting x with a sixth of the release x as amplitude.
				// Example: mMaxX 1080, width 120 and curentX 900 start at 1120 and settle at 970.
				layoutparams.x = (mMaxX + ((int) bounceValue(step, curentX / 6))) - chatheadView.getWidth() + 10;
				windowManager.updateViewLayout(chatheadView, layoutparams);
				if (isLeader())
					service.setUpdateView(layoutparams.x, layoutparams.y);
			}
		}.start();
	}

	final void resetPosition(int x_cord) {
		int mCurent = chatheadView.getWidth();
		// No animation when the release x is already at 0, at mMaxX − width or at mMaxX.
		if ((x_cord == 0) || (x_cord == (mMaxX - mCurent)) || (x_cord == mMaxX)) {
			return;
		}
		// Compares the head's centre with half the screen width. Example: width 120 on a 1080-px
		// screen, x 500 gives 440 and goes left, x 700 gives 640 and goes right.
		if (x_cord - (mCurent / 2) <= (mMaxX / 2)) {
			isLeft = true;
			moveToLeft(x_cord);
		} else if (x_cord - (mCurent / 2) > (mMaxX / 2)) {
			isLeft = false;
			moveToRight(x_cord);
		}
	}

    /**
     * Removes the window added in init; the service calls this for each head it drops.
     */
    public void destroy() {
        windowManager.removeView(chatheadView);
    }

	public int getMode() {
		return Mode;
	}

	public int getX() {
		return layoutparams.x;
	}

	public int getY() {
		return layoutparams.y;
	}

	protected boolean isChatHeadApp() {
        // True when the number or the group is null, as for the head created in
        // ChatHeadService.onCreate.
        return !(mNumber != null && group != null);
	}

	public boolean isLeader() {
		return mLeader;
	}

	/**
	 * Returning true lets the detector go on to report scrolls and taps for this gesture.
	 */
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	/**
	 * Reset on ACTION_UP.
	 */
	boolean mOnfling = false;
	/**
	 * Set by the first open-mode scroll so the conversation is hidden and the position saved only
	 * once per drag.
	 */
	boolean hideTemp = false;

	public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
		if (isLeader()) {
		}
		return false;
	}

	public void onLongPress(MotionEvent arg0) {

	}

	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
		// In closed mode only the leader moves. It is placed so the finger sits at its
		// bottom-right corner, and the service then pulls the other heads after it.
		if (getMode() == MODE_CLOSE_CONVERTATION) {
			if (isLeader()) {
				onScroll = true;
                float x = moveEvent.getRawX();
                float y = moveEvent.getRawY();
                mPositionX = (int) (x - chatheadView.getWidth());
                mPositionY = (int) (y - chatheadView.getHeight());
                updateLayoutParams(mPositionX, mPositionY);
                service.setUpdateView(mPositionX, mPositionY);
                service.getFooter().show();
                return true;
			} else {
				return false;
			}
		} else {
			// In open mode a head with a number and group moves on its own, without moving the
			// others; a number-less head does not move and only reports whether it leads.
			if (!isChatHeadApp()) {
				onScroll = true;
				if (!hideTemp) {
					service.getConv().hideTemp();
					headOpentemp();
					hideTemp = true;
				}
                float x = moveEvent.getRawX();
                float y = moveEvent.getRawY();
                updateLayoutParams((int) (x - chatheadView.getWidth()), (int) (y - chatheadView.getHeight()));
                service.getFooter().show();
                return true;
			} else {
				return isLeader();
			}

		}
	}

	public void onShowPress(MotionEvent arg0) {

	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		// A number-less head closes the conversation and opens MainActivity in a new task; any
		// other head toggles its own conversation.
		if (isChatHeadApp())
			chathead_click(null);
		else
			chathead_click(this);
		return true;
	}

	public void setLeader(boolean mLeader) {
		this.mLeader = mLeader;
	}

	public void setMode(int mode) {
		Mode = mode;
	}

	/**
	 * Restores the position saved by updateHeadOpen; if that never ran, both values are 0 and the
	 * head goes to the top-left corner.
	 */
	public void updateHeadClose() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatheadView.getLayoutParams();
		params.x = xOld;
		params.y = yOld;
		windowManager.updateViewLayout(chatheadView, params);
		setMode(MODE_CLOSE_CONVERTATION);
	}

	public void updateHeadOpen(int index) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatheadView.getLayoutParams();
		xOld = params.x;
		yOld = params.y;

		index = (index < 0) ? 0 : index;
		Log.e("head index", "" + index);
		// Works out to width × index, putting the heads in a row along the top: with width 120,
		// index 2 lands at x 240 and index 0 at x 0.
		params.x = mMaxX - (mMaxX - (chatheadView.getWidth() * (index)));
		params.y = 0;

		Log.e("params", params.x + " and " + params.y);
		windowManager.updateViewLayout(chatheadView, params);
		setMode(MODE_OPEN_CONVERTATION);
	}

	/**
	 * Coordinates are cast toward zero; any error from updating the window is printed, not thrown.
	 */
	public void updateLayoutParams(float x, float y) {
		layoutparams.x = (int) x;
		layoutparams.y = (int) y;
	    try{
	        windowManager.updateViewLayout(chatheadView, layoutparams);
	    }catch(Throwable t){
            t.printStackTrace();
        }
	}
}
