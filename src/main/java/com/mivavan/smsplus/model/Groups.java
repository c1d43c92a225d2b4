/*
 * Loads every group from DbHelper and records the list positions of the stranger, inbox and mute
 * groups by type, so getInbox can index straight into the list.
 */
package com.mivavan.smsplus.model;

import android.content.Context;

import com.mivavan.smsplus.db.DbHelper;

import java.util.ArrayList;

public class Groups {
	/**
	 * List positions, not Group ids. A default stays when no group of that type exists, and the
	 * last match wins for duplicate types.
	 */
	int strangerGroupId = 1;
	int inboxGroupId = 0;
	int muteGroupId = -1;
	
	private ArrayList mGroups = null;

	public Groups(Context context) {
		mGroups = DbHelper.getInstance(context).getGroups();
		for (int i = 0, count = mGroups.size(); i < count; i++) {
			Group item = (Group) mGroups.get(i);
			if (item.type == 1) {// Stranger group
				strangerGroupId = i;
			} else if (item.type == 0) {// Inbox group
				inboxGroupId = i;
			} else if (item.type == 2) {// Mute group
				muteGroupId = i;
			}
		}
	}

	/**
	 * Closes each group's conversation cursor. The list itself is kept.
	 */
	public void clear() {
		final ArrayList groups = mGroups;
		for (Object group : groups) {
			final Group g = (Group) group;
			g.clear();
		}
	}

	public ArrayList<Group> getGroups() {
		return mGroups;
	}

	public Group getInbox() {
		return (Group) mGroups.get(inboxGroupId);
	}
}
