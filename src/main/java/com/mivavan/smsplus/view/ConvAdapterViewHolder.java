/*
 * Fills one conversation row from the cursor's current row. bind first runs bindDays and loadTime,
 * which peek at the neighbouring rows and step back, then calls fixCursor. It then hands off to
 * bindSms or bindMms according to convView.isMms; both set the avatar, bubble background and
 * padding, status text, body and date. isContinuos and isShowTime are written by loadTime and read
 * in the same bind call. MMS rows go through the adapter's caches, and when data is missing they
 * start background tasks that call notifyDataSetChanged on convView.mAdapter, so the row binds
 * again from the cache.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.style.FormatUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.LinkMovementMethod;
import com.mivavan.smsplus.util.LinkMovementMethod.onLongClickItem;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;
import com.mivavan.util.AsyncTaskCompat;

class ConvAdapterViewHolder {
	final ConvAdapter adapter;
	private boolean isContinuos = false;
	private boolean isShowTime = false;
	public View root, content;
	public ImageView avatar;
	public TextView body, date;
	private TextView days, status;
	private ImageView attachment;

	public ConvAdapterViewHolder(ConvAdapter adapter, View row, boolean isIncoming) {
		super();
		this.adapter = adapter;
		this.root = row;
		content = root.findViewById(R.id.conv_msg_bg);
		avatar = (ImageView) root.findViewById(R.id.avatar);
		body = (TextView) root.findViewById(R.id.conv_msg_body);
		date = (TextView) root.findViewById(R.id.conv_msg_date);
		days = (TextView) root.findViewById(R.id.conv_day);
		status = (TextView) root.findViewById(R.id.conv_msg_status);
		attachment = (ImageView) root.findViewById(R.id.conv_msg_image);

		body.setTypeface(adapter.mCacheTypeFace);
		date.setTypeface(adapter.mCacheTypeFace);
		days.setTypeface(adapter.mCacheTypeFace);
		// bindView reads the holder back from this tag, so the tag must be set for every row that
		// newView builds.
		root.setTag(this);
	}

	private void bindAvatar(boolean isSelected, boolean continuous, boolean isIncoming) {
		if (continuous) {
			// INVISIBLE keeps the avatar's layout space, so a continued message lines up with the
			// one that shows the avatar.
			avatar.setVisibility(View.INVISIBLE);
		} else {
			avatar.setVisibility(View.VISIBLE);
			if (isSelected) {
				avatar.setBackgroundDrawable(adapter.convView.mSelectedAvatar);
			} else {
				avatar.setBackgroundDrawable(isIncoming ? adapter.convView.mYourAvatar : adapter.convView.mMyAvatar);
			}

		}
	}

	private void bindDays(Context context, Cursor cursor) {
		long timeNow = adapter.convView.convertDateMms(cursor.getLong(2));
		// Stays 0 on the last row, where there is no following message to compare with.
		long timeNext = 0;
		int pos = cursor.getPosition();
		if (pos < (cursor.getCount() - 1)) {
			if (cursor.moveToNext()) {
				timeNext = adapter.convView.convertDateMms(cursor.getLong(2));
				// Stepping back restores the row being bound, since the caller reads it again
				// next.
				cursor.moveToPrevious();
			}
		}

		boolean isDiff = FormatUtil.isDiff(timeNow, timeNext);

		if (isDiff) {

			days.setVisibility(content.VISIBLE);
			days.setText(FormatUtil.formatDayByRange(adapter.convView.getContext(), timeNow));
			days.setTextColor(adapter.convView.conv.getColorTextDay());
		} else
			days.setVisibility(View.GONE);
	}

	private void bindMms(final Context context, Cursor cursor, boolean coutinuos, boolean showTime) {
		long id_mess = cursor.getLong(0);
		// The key is the message id plus " mms". A hit skips the cursor reads below, but type is
		// still refreshed from the cursor.
		Mess mess = adapter.mMmsCache.get(id_mess + " mms");
		// Clearing the image first stops a recycled row from showing the previous row's bitmap.
		attachment.setImageDrawable(null);
		attachment.setVisibility(View.VISIBLE);
		if (null == mess) {
			// When the group stores messages itself, columns 7, 8 and 9 already carry the
			// attachment, so the Mess is built complete and marked loaded. Otherwise only id, date
			// and type are set, and the content is fetched further down.
			if (adapter.convView.group.isSaveToDb()) {
				mess = new Mess.Builder().setId(id_mess).setAttachmentData(cursor.getString(9)).setAttachmentCt(cursor.getString(7))
						.setAttachmentID(cursor.getLong(8)).build();
				mess.setDate(cursor.getLong(2));
				mess.type = cursor.getInt(3);
				mess.body = cursor.getString(1);
				mess.loaded = true;
			} else {
				mess = new Mess.Builder().setId(id_mess).build();
				mess.setDate(cursor.getLong(2));
				mess.type = cursor.getInt(3);

			}

			adapter.mMmsCache.put(id_mess + " mms", mess);
		}

		mess.type = cursor.getInt(3);
		final Mess msgMess = mess;
		final boolean msgItemSelected = adapter.isSelected(cursor);
		final boolean msgIsYour = (msgMess.type == 1);

		setDate(msgMess.getDate(), showTime, msgMess.type == 1);
		// Column 3 value 1 is drawn as incoming. Among the other values, 4 shows the loading text
		// in status and 5 shows the fail text.
		if (msgMess.type == 1) {
			bindAvatar(msgItemSelected, coutinuos, true);
			setIncomingBackground(adapter.convView.conv, msgItemSelected, coutinuos, showTime);
			adapter.hideLoading(status);
		} else {
			bindAvatar(msgItemSelected, coutinuos, false);
			setOutgoingBackground(adapter.convView.conv, msgItemSelected, coutinuos, showTime);
			if (msgMess.type == 4) {
				adapter.showLoading(status, adapter.convView.conv);
			} else if (msgMess.type == 5) {
				adapter.showFailIndicator(status, adapter.convView.conv);
			} else {
				adapter.hideLoading(status);
			}
		}
		if (msgMess.loaded) {
			setBody(msgMess.body, msgIsYour, msgItemSelected);
			if (!TextUtils.isEmpty(msgMess.attachmentCt)) {
				if (msgMess.attachmentCt.startsWith("image")) {
					// The bitmap cache is keyed by the message id. A miss shows loading and
					// decodes the image in the background, and the rebind after
					// notifyDataSetChanged finds the bitmap here.
					Bitmap bitmap = adapter.mMmsAttachmentCache.get(msgMess.id);
					Logging.e("load mms mess.id %s", msgMess.id);
					if (bitmap != null) {
						attachment.setImageBitmap(bitmap);
						attachment.setVisibility(View.VISIBLE);
					} else {
						adapter.showLoading(status, adapter.convView.conv);
						new AsyncTaskCompat<Mess, Void, Bitmap>() {

							@Override
							protected Bitmap doInBackground(Mess... params) {
								Bitmap bm = Util.getMmsImage(context, params[0].attachmentId, params[0].attachmentData, true);
								return bm;
							}

							@Override
							protected void onPostExecute(Bitmap result) {
								if (result != null) {
									adapter.mMmsAttachmentCache.put(msgMess.id, result);
									Logging.e("put mms mess.id %s", msgMess.id);
									if (adapter.convView.mAdapter != null)
										adapter.convView.mAdapter.notifyDataSetChanged();
								}
							}

						}.executeParalel(msgMess);
					}
				} else
					attachment.setVisibility(View.GONE);
			} else
				attachment.setVisibility(View.GONE);
		} else {
			// For an unloaded MMS the body stays empty while the task fills the cached Mess in
			// place, so the rebind after notifyDataSetChanged reads the same object from
			// mMmsCache.
			body.setText("");
			new AsyncTaskCompat<Mess, Void, Void>() {

				@Override
				protected Void doInBackground(Mess... params) {
					params[0].loadMMSFromDefault(adapter.convView.mSms);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (adapter.convView.mAdapter != null)
						adapter.convView.mAdapter.notifyDataSetChanged();
				}

			}.executeParalel(msgMess);
		}

	}

	private void bindSms(Context context, Cursor cursor, boolean coutinuos, boolean showTime) {
		final boolean msgItemSelected = adapter.isSelected(cursor);
		final int type = cursor.getInt(3);
		// SMS rows have no attachment, so the image of a recycled MMS row is hidden.
		attachment.setVisibility(View.GONE);
		if (type == 1) {
			bindAvatar(msgItemSelected, coutinuos, true);
			setIncomingBackground(adapter.convView.conv, msgItemSelected, coutinuos, showTime);
			adapter.hideLoading(status);
		} else {
			bindAvatar(msgItemSelected, coutinuos, false);
			setOutgoingBackground(adapter.convView.conv, msgItemSelected, coutinuos, showTime);
			if (type == 4) {
				adapter.showLoading(status, adapter.convView.conv);
			} else if (type == 5) {
				adapter.showFailIndicator(status, adapter.convView.conv);
			} else {
				adapter.hideLoading(status);
			}
		}

		setBody(cursor.getString(1), type == 1, msgItemSelected);
		setDate(adapter.convView.convertDateMms(cursor.getLong(2)), showTime, type == 1);

		try {
			// The delivery state comes from _state when group.id is 2 and from status otherwise. A
			// missing column or a failed read is caught and logged, and the date stays as setDate
			// left it.
			int status = adapter.convView.group.id != 2 ? cursor.getInt(cursor.getColumnIndex("status")) : cursor.getInt(cursor
					.getColumnIndex("_state"));
			// A state of 0 with delivery reports enabled adds the status icon to the date and
			// forces the date visible, even when setDate hid it.
			if (status == 0) {
				if (CONFIG.SMSMMS.isSMSDeliveryReports(context)) {
					date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_not_send, 0);
					date.setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable ex) {
			Logging.e(ex);
		}

	}

	/**
	 * Sets isShowTime from the next row and isContinuos from the previous one. Each is true only
	 * when that row exists, has the same column 3 value, and FormatUtil.isDiffMinute accepts the
	 * pair. At position 0 moveToPrevious fails, so isContinuos is false; on the last row
	 * isShowTime is false.
	 */
	private void loadTime(Cursor c) {
		long myTime = adapter.convView.convertDateMms(c.getLong(2));
		long yourTime = 0;
		int myFrom = c.getInt(3);
		int yourFrom = 0;
		boolean moveForward = false;

		int pos = c.getPosition();
		if (pos < (c.getCount() - 1)) {
			if (c.moveToNext()) {
				moveForward = true;
				yourTime = adapter.convView.convertDateMms(c.getLong(2));
				yourFrom = c.getInt(3);
				c.moveToPrevious();
			}
		}
		if (!moveForward)
			isShowTime = false;
		else {
			if (myFrom == yourFrom) {
				isShowTime = FormatUtil.isDiffMinute(yourTime, myTime);
			} else
				isShowTime = false;
		}
		if (pos <= (c.getCount() - 1)) {
			moveForward = false;
			// At position 0 this fails and leaves the cursor at -1 without moving back, which is
			// why bind calls fixCursor afterwards.
			if (c.moveToPrevious()) {
				moveForward = true;
				yourTime = adapter.convView.convertDateMms(c.getLong(2));
				yourFrom = c.getInt(3);
				c.moveToNext();
			}
		}

		if (!moveForward)
			isContinuos = false;
		else {
			if (myFrom == yourFrom) {
				isContinuos = FormatUtil.isDiffMinute(myTime, yourTime);
			} else
				isContinuos = false;
		}
	}

	private void setBody(String bodyStr, boolean isIncoming, boolean isSelected) {
		body.setText(bodyStr);
		int colorText = (isIncoming || isSelected) ? R.color.conv_text_light : R.color.bg_sms;
		date.setTextColor(adapter.convView.getResources().getColor(isIncoming ? R.color.conv_date_incoming : R.color.bg_sms4));

		// The text is read back from the view and passed through ConvView.highlight with the
		// current textQuery.
		String temp = body.getText().toString();

		body.setTextColor(adapter.convView.getResources().getColor(colorText));
		body.setText(ConvView.highlight(adapter.convView.context, adapter.convView.textQuery, temp, 0));
		body.setLinkTextColor((!isIncoming && !isSelected) ? Color.BLACK : Color.WHITE);
	}

	private void setDate(long time, boolean isshowTime, boolean isIncoming) {

		// Clears any delivery icon that a recycled row may still carry from bindSms.
		date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// The date shows only when isshowTime is false. A time later than now is shown as
		// remaining time, and any other time goes through formatDayByRangeWeek.
		if (time > System.currentTimeMillis() / 100 && !isshowTime) {
			CharSequence timeStr = null;
			if (time > System.currentTimeMillis())
				timeStr = adapter.convView.getResources().getString(R.string.time_remain,
						FormatUtil.formatDateTimeByRange(adapter.convView.getContext(), time));
			else {
				timeStr = FormatUtil.formatDayByRangeWeek(adapter.convView.context, time);
			}
			date.setText(timeStr);
			date.setVisibility(View.VISIBLE);
		} else {
			date.setText("");
			date.setVisibility(View.GONE);
		}
	}

	public void bind(Context context, Cursor cursor) {
		bindDays(context, cursor);
		loadTime(cursor);
		adapter.fixCursor(cursor);
		if (adapter.convView.isMms(cursor)) {

			bindMms(context, cursor, isContinuos, isShowTime);
		} else {
			bindSms(context, cursor, isContinuos, isShowTime);
		}
		// Link handling with long press is attached only outside action mode; inside action mode
		// the movement method is removed.
		if (adapter.convView.mActionMode == null) {
			int pos = cursor.getPosition();
			body.setMovementMethod(LinkMovementMethod.getInstance(new onLongClickItem() {

				@Override
				public void onLongClick(int pos) {
					// While the long press is handled, the list is disabled and mNotEnable makes
					// the adapter report every row as disabled. A handler re-enables both after
					// 601 ms.
					adapter.convView.mListView.setEnabled(false);
					adapter.convView.mListView.setClickable(false);
					adapter.convView.mNotEnable = true;
					adapter.convView.clickItemWhenFist(pos);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							adapter.convView.mNotEnable = false;
							adapter.convView.mListView.setEnabled(true);
							adapter.convView.mListView.setClickable(true);
						}
					}, 601);

				}
			}, context, pos));
		} else
			body.setMovementMethod(null);
	}

	/**
	 * Picks the _previous bubble for continued messages and tints it by MULTIPLY with either the
	 * selection color or the conversation's resolved color. Padding uses convView.padding, except
	 * for a top of 2 when continuous and a bottom of 2 when showTime is set, so grouped bubbles
	 * sit close together.
	 */
	public void setIncomingBackground(Conv thread, boolean isSelected, boolean coutinuos, boolean showTime) {

		Drawable d = adapter.convView.getResources().getDrawable(
				coutinuos ? R.drawable.message_content_holo_in_previous : R.drawable.message_content_holo_in);
		if (isSelected) {
			d.setColorFilter(adapter.convView.mSelectedColor, PorterDuff.Mode.MULTIPLY);
		} else
			d.setColorFilter(thread.getResolvedColor(), PorterDuff.Mode.MULTIPLY);

		ViewUtil.setBackground(content, d);
		root.setPadding(adapter.convView.padding, coutinuos ? 2 : adapter.convView.padding, adapter.convView.padding, !showTime ? adapter.convView.padding
				: 2);

	}

	public void setOutgoingBackground(Conv conv, boolean isSelected, boolean continuous, boolean showTime) {
		Drawable d = adapter.convView.getResources().getDrawable(
				continuous ? R.drawable.message_content_holo_out_previous : R.drawable.message_content_holo_out);
		if (isSelected) {
			d.setColorFilter(adapter.convView.mSelectedColor, PorterDuff.Mode.MULTIPLY);
		} else {
			// Multiplying by white leaves the drawable's colors unchanged, so unselected outgoing
			// bubbles keep their own color.
			d.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		}
		ViewUtil.setBackground(content, d);
		root.setPadding(adapter.convView.padding, continuous ? 2 : adapter.convView.padding, adapter.convView.padding, !showTime ? adapter.convView.padding
				: 2);

	}
}
