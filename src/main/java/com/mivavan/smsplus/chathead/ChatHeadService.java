/*
 * Runs the floating chat-head overlay: it owns one footer drop target, one conversation view and a
 * list of head windows that always starts with a head that has no number. Each start intent
 * carrying a new "_number" extra appends a head, and the last head in the list is made the leader.
 * When the leader is dragged, its position is passed down the list through setUpdateView,
 * setUpdateViewByIndex and refixedXy, so earlier heads trail behind it. openHead and closeHead
 * line the heads up for an open conversation and put them back. onDestroy removes every overlay
 * window.
 */
package com.mivavan.smsplus.chathead;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;

import java.util.ArrayList;

public class ChatHeadService extends Service {

	private WindowManager windowManager;

	private ConvWrapper conv;
	/**
	 * Holds ChatHeadWrapper objects; index 0 is the number-less head added in onCreate, and the
	 * last index is the leader.
	 */
	private ArrayList chatheadContacts;
	private FooterWrapper footer;

	private int xOld, yOld;

	/**
	 * Returns true if any head already shows this number, comparing number strings; the
	 * number-less head is skipped by the null check.
	 */
	private boolean checkNumberOnList(GroupNumber number) {
		boolean isExit = false;
		for (Object chatheadWrapper : chatheadContacts) {
			ChatHeadWrapper chatHeadContactWrapper = (ChatHeadWrapper) chatheadWrapper;
			if (chatHeadContactWrapper.mNumber != null) {
				if (number.getNumber().equals(chatHeadContactWrapper.mNumber.getNumber()))
					isExit = true;
			}
		}
		return isExit;
	}

	/**
	 * Moves head index halfway toward (x, y), then repeats for index - 1 with the new point until
	 * the index turns negative. Example with three heads: the leader moves to (100,200), head 1 at
	 * (40,80) goes to (70,140), then head 0 at (0,0) goes to (35,70).
	 */
	private void refixedXy(int x, int y, int index) {
		ChatHeadWrapper mHead = (ChatHeadWrapper) chatheadContacts.get(index);
		int xNew = (x + mHead.getX()) / 2;
		int yNew = (y + mHead.getY()) / 2;
		mHead.updateLayoutParams(xNew, yNew);
		setUpdateViewByIndex(xNew, yNew, (index - 1));
	}

	/**
	 * Clears every flag and then marks only the last head; the list must not be empty, which
	 * removeChathead checks before calling this.
	 */
	private void updateLeader() {
		for (Object chatheadWrapper : chatheadContacts) {
			ChatHeadWrapper chatHeadContactWrapper = (ChatHeadWrapper) chatheadWrapper;
			chatHeadContactWrapper.setLeader(false);
		}
		((ChatHeadWrapper) (chatheadContacts.get(chatheadContacts.size() - 1))).setLeader(true);
	}

	public void closeChatHead() {
		conv.hide();
	}

	public void closeHead() {
		for (int i = 0; i < chatheadContacts.size(); i++) {
			ChatHeadWrapper mHead = (ChatHeadWrapper) chatheadContacts.get(i);
			mHead.updateHeadClose();
		}
	}

	/**
	 * Always the number-less head created in onCreate.
	 */
	public ChatHeadWrapper getChathead() {
		return (ChatHeadWrapper) (chatheadContacts.get(0));
	}

	public ConvWrapper getConv() {
		return conv;
	}

	public FooterWrapper getFooter() {
		return footer;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not used
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setTheme(CONFIG.NIGHT_MODE.isInNightMode(getApplicationContext()) ? R.style.Mivavan_Theme2_Dialog_Transparent_Night
				: R.style.Mivavan_Theme2_Dialog_Transparent);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		footer = new FooterWrapper(this, windowManager);

		// The number-less head is added before any intent arrives, so the list is never empty
		// while the service runs unless that head itself is removed.
		chatheadContacts = new ArrayList();
		ChatHeadWrapper originHead = new ChatHeadWrapper(this, windowManager, null, null);
		chatheadContacts.add(originHead);
		conv = new ConvWrapper(this, windowManager);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// destroy head
		for (Object chatheadWrapper : chatheadContacts) {
			ChatHeadWrapper chatHeadContactWrapper = (ChatHeadWrapper) chatheadWrapper;
			if (chatHeadContactWrapper != null)
				chatHeadContactWrapper.destroy();
		}

		// destroy footer
		if (footer != null)
			footer.destroy();

		// destroy converstation view
		if (conv != null)
			conv.destroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means there is nothing to show, so the service stops and asks not to be
		// restarted.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		} else {
			Bundle data = intent.getExtras();
			Group mGroup;
			if (data != null) {
				GroupNumber mNumber = data.getParcelable("_number");
				mGroup = data.getParcelable("mGroup");
				if (mNumber != null) {
					// A duplicate number is only logged, so each number gets at most one head.
					if (checkNumberOnList(mNumber) == false) {
						ChatHeadWrapper contact = new ChatHeadWrapper(ChatHeadService.this, windowManager, mNumber, mGroup);
						chatheadContacts.add(contact);
						// The newly added head is last, so it becomes the leader.
						updateLeader();
					} else {
						Log.e("ChatHeadWrapper", "exit converstation");
					}
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}
	}

	public void openHead() {
		for (int i = 0; i < chatheadContacts.size(); i++) {
			ChatHeadWrapper mHead = (ChatHeadWrapper) chatheadContacts.get(i);
			mHead.updateHeadOpen(i);
		}
	}

	public void removeChathead(ChatHeadWrapper _headTemp) {
		try {
			// The leader is picked again before the window is removed, so a new last head takes
			// over dragging; any error is printed instead of thrown.
			chatheadContacts.remove(_headTemp);
			if (!chatheadContacts.isEmpty())
				updateLeader();
			_headTemp.destroy();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setUpdateView(int x, int y) {
		try {
			int _size = chatheadContacts.size();
			// Starts at the second-to-last index because the last head is the leader, which has
			// already moved itself. With only one head the index is -1 and nothing moves.
			setUpdateViewByIndex(x, y, (_size - 1) - 1);
			xOld = x;
			yOld = y;
		} catch (Throwable t) {
		}
	}

	public void setUpdateViewByIndex(int x, int y, int i) {
		// A negative index ends the chain started in refixedXy; errors from moving a head are
		// swallowed.
		if (i >= 0) {
			try {
				refixedXy(x, y, i);
			} catch (Throwable t) {
			}
		}
	}

	public void updateValueXY(int x, int y) {
		xOld = x;
		yOld = y;
	}
}
