/*
 * Holds one SMS or MMS message and fills in derived data on demand. Mess.Builder creates each
 * instance and sets its raw fields, and its attachment setters also switch on isMms. setDate
 * converts times given in seconds to milliseconds. The contact lookups query the phone lookup
 * provider by number and store name, photoUri and a ConvItem in contactInfo, which getDisplayLabel
 * and getFutureSquaredIcon then read. The MMS loaders rebuild body and the attachment fields from
 * SmsHelper part rows and mark the message as loaded.
 */
package com.mivavan.smsplus.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.view.TextDrawable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This is the main model to store ONE message.
 * 
 */
public class Mess {

	/**
	 * The unique id of this message, -1 if not set.
	 */
	public long id = -1;
	// attach to conv
	public long threadId = -1;
	public long groupdId = -1;

	/**
	 * This is the id of the message on the device
	 */
	public long idMessOnDevice = -1;

	public int type;

	public String number;

	public String name;

	/**
	 * processing state, -1 if unknown
	 */
	public int state = -1;

	public int read = 0;
	public String body;
	/**
	 * Package-private so that outside the package it is written through setDate, which converts
	 * seconds to milliseconds.
	 */
	long date;
	/**
	 * Replaced by each contact lookup, and holds a ConvItem with inContactBook false when no
	 * contact matched.
	 */
	public ConvItem contactInfo;
	public String photoUri;

	public boolean isMms = false;

	/**
	 * ID of media part inside MMS
	 */
	public long attachmentId = -1;
	public String attachmentCt;
	public String attachmentData;
	/**
	 * Set by getNameDisplay after a query that did not throw, and by both MMS loaders before they
	 * query parts.
	 */
	public boolean loaded = false;

	protected Mess() {
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		// Values of 1000 or less are stored unchanged, which also keeps the division below from
		// dividing by zero.
		if (date > 1000) {
			// This is the ratio of now to the given value: a millisecond time gives about 1, while
			// a time in seconds gives about 1000 (now N ms against N/1000), so a ratio over 100
			// means seconds.
			int count = (int) (System.currentTimeMillis() / date);
			if (count > 100) {
				// value looks like seconds, convert to ms
				this.date = date * 1000;
				return;
			}
		}
		this.date = date;
	}

	/**
	 * Uses the contact name first, then the formatted number, then the unknown string resource
	 * when both are empty.
	 */
	public String getDisplayLabel(Context context) {
		if (TextUtils.isEmpty(name)) {
			if (!TextUtils.isEmpty(number)) {
				return PhoneNumberUtils.formatNumber(number);
			}
			return context.getResources().getString(R.string.unknown);
		} else {
			return name;
		}
	}

	/**
	 * Tries the contact photo first; any failure opening or decoding it, or a null decoded bitmap,
	 * falls through to a generated avatar.
	 */
	public Bitmap getFutureSquaredIcon(Context context, int color,
			boolean isNotification) {
		if (!TextUtils.isEmpty(photoUri)) {
			try {
				Uri uri = Uri.parse(photoUri);
				InputStream input = context.getContentResolver()
						.openInputStream(uri);
				try {
					Bitmap bNow = BitmapUtil.getSafeBitmap(context, input);
					if ((bNow) != null) {
						bNow = BitmapUtil.getRoundedBitmap(bNow);
						return bNow;
					}
				} finally {
					if (input != null) {
						input.close();
					}
				}
			} catch (FileNotFoundException ex) {
			} catch (Throwable ignored) {
			}
		}

		Bitmap bitmap;
		// When no first character is found, a default bitmap is used instead, with a separate
		// variant for notifications.
		String f = NumberUtil.extractFirstChar(this.name, this.number);
		if (!TextUtils.isEmpty(f)) {
			TextDrawable d = TextDrawable.builder(context).buildRound(f, color);
			bitmap = BitmapUtil.createSafeBitmap(context, SmsApp.HEAD_SIZE,
					null);
			Canvas canvas = new Canvas(bitmap);
			// Without bounds the drawable would cover an empty area and draw nothing onto the
			// bitmap.
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		} else {
			if (isNotification) {
				bitmap = BitmapUtil.getBitMapDefaultNotificaton(context, color);
			} else {
				bitmap = BitmapUtil.getBitMapDefault(context, color);
			}
		}
		return bitmap;
	}

	/**
	 * Only the first address is looked up: "a;b" is split on semicolons and only "a" is queried.
	 * number must be non-null because contains runs before the try. Only the name and photo
	 * columns are read.
	 */
	public void getNameDisplay(Context context) {
		ConvItem info = new ConvItem();
		info.number = number;

		String[] cols = new String[] { PhoneLookup.DISPLAY_NAME,
				PhoneLookup.PHOTO_URI, PhoneLookup.LOOKUP_KEY,
				PhoneLookup._ID, };
		String[] addresses;
		if (number.contains(";")) {
			addresses = number.split(";");
		} else {
			addresses = new String[] { number };
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(addresses[0])), cols, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
				photoUri = cursor.getString(1);

				info.name = name;
				info.photoUri = photoUri;
				info.inContactBook = true;
			}
			// Reached whenever the query did not throw, whether or not a contact matched.
			loaded = true;

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			DbHelper.tryClose(cursor);
		}
		contactInfo = info;
	}

	/**
	 * Does the same lookup as getNameDisplay, but with the whole number string; errors are ignored
	 * silently, loaded is left untouched and the ConvItem is also returned. Columns 0 and 1 of
	 * ContactInfo.PHONELOOKUP_COLS are read as name and photo.
	 */
	public ConvItem loadContactInfoFromAddress(Context context) {
		ConvItem info = new ConvItem();
		info.number = number;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(number)), ContactInfo.PHONELOOKUP_COLS,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
				photoUri = cursor.getString(1);

				info.name = name;
				info.photoUri = photoUri;
				info.inContactBook = true;
			}

		} catch (Throwable t) {
		} finally {
			DbHelper.tryClose(cursor);
		}
		contactInfo = info;
		return info;
	}

	/**
	 * Rebuilds body from the parts of this message's id. Text parts are joined together; audio and
	 * video parts, and image parts with data, set the attachment fields and add their own text.
	 * With several media parts the last one wins. Example: parts text "hi", image with data, text
	 * " there" give body "hi there" with the image as the attachment. The attachment fields are
	 * not cleared first.
	 */
	public void loadMMSFromDefault(SmsHelper smsHelper) {
		// Set before querying, so the message counts as loaded even if queryParts throws.
		loaded = true;
		ArrayList<MmsPart> parts = smsHelper.queryParts(id);
		StringBuilder sb = new StringBuilder("");
		for (MmsPart part : parts) {
			// Parts without a content type are skipped, and image parts without data fall through
			// both branches.
			if (TextUtils.isEmpty(part.ct)) {
				continue;
			}
			if (part.ct.startsWith("text")) {
				if (part.text != null) {
					sb.append(part.text);
				}
			} else if (part.ct.startsWith("audio")
					|| part.ct.startsWith("video")
					|| (part.ct.startsWith("image") && !TextUtils.isEmpty(part.data))) {
				attachmentCt = part.ct;
				attachmentId = part.id;
				attachmentData = part.data;
				if (!TextUtils.isEmpty(part.text)) {
					sb.append(part.text);
				}
			}
		}
		body = sb.toString();
		Logging.e("loadMMSFromDefault %s, %s, %s", attachmentCt, attachmentId,
				body);
	}

	/**
	 * Works like the other overload but reads the parts of the given mid; the result is still
	 * written into this message's body and attachment fields.
	 */
	public void loadMMSFromDefault(SmsHelper smsHelper, long mid) {
		loaded = true;
		ArrayList<MmsPart> parts = smsHelper.queryParts(mid);
		StringBuilder sb = new StringBuilder("");
		for (MmsPart part : parts) {
			if (TextUtils.isEmpty(part.ct)) {
				continue;
			}
			if (part.ct.startsWith("text")) {
				if (part.text != null) {
					sb.append(part.text);
				}
			} else if (part.ct.startsWith("audio")
					|| part.ct.startsWith("video")
					|| (part.ct.startsWith("image") && !TextUtils.isEmpty(part.data))) {
				attachmentCt = part.ct;
				attachmentId = part.id;
				attachmentData = part.data;
				if (!TextUtils.isEmpty(part.text)) {
					sb.append(part.text);
				}
			}
		}
		body = sb.toString();
		Logging.e("loadMMSFromDefault %s, %s, %s", attachmentCt, attachmentId,
				body);
	}

	/**
	 * Wraps a single Mess: build returns that same object every time, so setters called after
	 * build still change it.
	 */
	public static class Builder {
		private Mess mess = new Mess();

		public Builder() {
			super();
		}

		public Mess build() {
			return mess;
		}

		// attributes
		public Builder setDate(long date) {
			// Goes through Mess.setDate, so values in seconds are converted to milliseconds.
			mess.setDate(date);
			return this;
		}

		public Builder setNumber(String n) {
			mess.number = n;
			return this;
		}

		public Builder setBody(String mBody) {
			mess.body = mBody;
			return this;
		}

		public Builder setThreadId(long mThreadId) {
			mess.threadId = mThreadId;
			return this;
		}

		public Builder setType(int mType) {
			mess.type = mType;
			return this;
		}

		public Builder setState(int mType) {
			mess.state = mType;
			return this;
		}

		public Builder setId(long id) {
			mess.id = id;
			return this;
		}

		public Builder setGroupId(long groupId) {
			mess.groupdId = groupId;
			return this;
		}

		public Builder setIdOnDevice(long id) {
			mess.idMessOnDevice = id;
			return this;
		}

		public Builder setRead(int read) {
			mess.read = read;
			return this;
		}

		/**
		 * The attachment setters below only ever set isMms to true, so setMMS(false) takes effect
		 * only if it is called after them.
		 */
		public Builder setMMS(boolean isMMS) {
			mess.isMms = isMMS;
			return this;
		}

		public Builder setAttachmentID(long id) {
			mess.attachmentId = id;
			// An id of 0 or more marks the message as MMS; a negative id leaves isMms as it was.
			if (id >= 0) {
				mess.isMms = true;
			}
			return this;
		}

		public Builder setAttachmentCt(String contentType) {
			mess.attachmentCt = contentType;
			if (!TextUtils.isEmpty(contentType)) {
				mess.isMms = true;
			}
			return this;
		}

		public Builder setAttachmentData(String data) {
			mess.attachmentData = data;
			if (!TextUtils.isEmpty(data)) {
				mess.isMms = true;
			}
			return this;
		}

	}
}
