/*
 * Binds a conversation cursor to list rows and hands the filling of each row to a
 * ConvAdapterViewHolder kept in the row's tag. Column 3 chooses the row kind: value 1 gets
 * item_message_you and view type 0, and anything else gets item_message_me and type 1, so newView
 * and getItemViewType must keep the same test. Selection is a list of cursor positions, and every
 * change to it calls notifyDataSetChanged so visible rows rebind. The two LRU caches belong to
 * this adapter and are read and filled by the holders across rows.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.Util;

import java.util.ArrayList;

class ConvAdapter extends CursorAdapter implements View.OnClickListener {
	int position = -1;
	private LayoutInflater mInflater;
	final ConvView convView;
	protected ArrayList<Integer> mSelectedPos;
	final Typeface mCacheTypeFace;

	public ConvAdapter(ConvView convView, Context context, Cursor c) {
		// The true flag makes CursorAdapter requery on its own when the cursor reports a content
		// change.
		super(context, c, true);
		this.convView = convView;
		mInflater = LayoutInflater.from(context);
		mSelectedPos = new ArrayList<Integer>();

		mCacheTypeFace = FontFactory.getInstance().getCacheTypeFace();
		// Default LruCache sizing counts entries, so the caches hold at most 200 messages and 100
		// bitmaps.
		mMmsCache = new LruCache<String, Mess>(200);
		mMmsAttachmentCache = new LruCache<Long, Bitmap>(100);
	}

	/**
	 * A cursor left before its first row (position -1) is moved to row 0 so later column reads
	 * have a row to read.
	 */
	final void fixCursor(Cursor c) {
		if (c.getPosition() < 0)
			c.moveToPosition(0);
	}

	/**
	 * Scans from the first row and returns the position of the first row whose column 1 contains
	 * textQuery. It returns -1 when the cursor is null or empty, has a msg_box column, or has no
	 * match. It moves the shared cursor and leaves it on the match or past the end.
	 */
	final int getPositonTextQuery(String textQuery) {
		int position = -1;
		Cursor c = getCursor();
		if (null != c && c.moveToFirst()) {

			do {
				if (c.getColumnIndex("msg_box") < 0) {
					if (c.getString(1).contains(textQuery))
						return c.getPosition();
				}

			} while (c.moveToNext());
		}

		return position;
	}

	final void hideLoading(View view) {
		if (view.getVisibility() != View.GONE)
			view.setVisibility(View.GONE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ConvAdapterViewHolder holder = (ConvAdapterViewHolder) view.getTag();
		fixCursor(cursor);
		holder.bind(context, cursor);

	}

	public void clearSelection() {
		mSelectedPos.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		try {
			Cursor c = (Cursor) getItem(position);
			type = c.getInt(3) == 1 ? 0 : 1;
		} catch (Throwable ex) {

		}
		return type;
	}

	LruCache<String, Mess> mMmsCache;
	LruCache<Long, Bitmap> mMmsAttachmentCache;

	public int getSelectedCount() {
		return mSelectedPos.size();

	}

	public ArrayList<Integer> getSelectedPos() {
		return mSelectedPos;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		if (convView.mNotEnable)
			return false;
		return super.isEnabled(position);
	}

	protected boolean isSelected(Cursor c) {
		int pos = c.getPosition();
		if (pos <= 0)
			pos = 0;
		return mSelectedPos.contains(pos);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retView, v;
		if (cursor.getInt(3) == 1) {
			v = mInflater.inflate(R.layout.item_message_you, parent, false);
			ConvAdapterViewHolder holder = new ConvAdapterViewHolder(this, v, true);
			retView = holder.root;
		} else {
			v = mInflater.inflate(R.layout.item_message_me, parent, false);
			ConvAdapterViewHolder holder = new ConvAdapterViewHolder(this, v, false);
			retView = holder.root;
		}

		return retView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			Util.viewOrAddContact(convView.conv, convView.context);
			break;
		default:
			break;
		}

	}

	public void showFailIndicator(TextView status, Conv conv) {
		status.setTextColor(convView.getResources().getColor(R.color.bg_errorcolor));
		status.setText(R.string.status_not_send);
		status.setVisibility(View.VISIBLE);
	}

	public void showLoading(TextView status, Conv conv) {
		status.setTextColor(convView.getResources().getColor(R.color.bg_tint_selected));
		status.setVisibility(View.VISIBLE);
		status.setText(R.string.status_loading);

	}

	public void toggleSelection(int pos) {
		if (mSelectedPos.contains(pos)) {
			// Integer.valueOf makes this remove by value; remove(int) would treat pos as an index.
			mSelectedPos.remove(Integer.valueOf((pos)));
		} else {
			mSelectedPos.add(pos);
		}
		notifyDataSetChanged();

	}

}
