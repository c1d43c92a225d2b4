/*
 * Renders each conversation of a Group as one list row, backed by the group's cursor. bindView
 * wraps onBindView, which reads the row id from cursor column 0 and looks up the Conv in the
 * shared CacheConv. On a miss it asks the group for the conversation at that position, then fills
 * the row through the bind helpers in a fixed order. Rows share the search text, the last-open
 * timestamp, an avatar loader and an MMS thumbnail LRU cache. Background tasks that load MMS data
 * or thumbnails call notifyDataSetChanged so the rows bind again with the results.
 */
package com.mivavan.smsplus.ui.box;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.style.FormatUtil;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;

import java.text.Normalizer;
import java.util.ArrayList;

public class ConvAdapter extends CursorAdapter {
	/**
	 * Passed unchanged to highlight for the address and body, which search the lowercased,
	 * accent-stripped text with it, so it must already be lowercase and accent-free to match.
	 */
	public String serachText = "";
	protected Context context;
	protected boolean mShowDateHeader;
	protected LayoutInflater mInflater;
	protected Group mGroup;
	private final boolean mUseTheme;

	/**
	 * Unread rows dated before this time are drawn plain; unread rows at or after it are bold with
	 * up to 10 lines.
	 */
	private long mLastTimeOpenApp; // for read, unread

	private AvatarLoader mImageLoader;

	protected boolean mShowImageMms = true;

	/**
	 * Holds up to 100 MMS thumbnails keyed by their Conv, filled by the decode task in bindMMS.
	 */
	LruCache mMmsAttachmentCache;

	private final CacheConv cacheConv;

	public Typeface mCacheTypeFace;

	public ConvAdapter(Context context, Group group) {
		this(context, group, false);
	}

	public ConvAdapter(Context context, Group group, boolean useTheme) {
		super(context, group.mCursor, true);
		this.context = context;
		// Stored negated, so isInverted can only be true when the caller passed useTheme as false.
		mUseTheme = !useTheme;
		mGroup = group;
		mGroup.resolveColors(context, useTheme);
		mShowDateHeader = CONFIG.isShowDateHeader(context);
		mInflater = LayoutInflater.from(context);

		// One cached typeface is shared by every text view the adapter styles; only the style
		// argument varies.
		mCacheTypeFace = FontFactory.getInstance().getCacheTypeFace();
		// bitmap cache

		mMmsAttachmentCache = new LruCache(100);

		// time cache
		mLastTimeOpenApp = CONFIG.getLastTimeOpenApp(context);

		int size = Util.getListPreferredItemHeight(context);
		// For each Conv passed to loadImage, builds its drawable from the group type; any
		// Throwable is printed and a null drawable is returned.
		mImageLoader = new AvatarLoader(context, size) {

			@Override
			protected Drawable processBitmap(Object data) {
				Conv conv = (Conv) data;
				Drawable drawable = null;
				try {
					drawable = conv.getIconMain(context, mGroup.type);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				return drawable;
			}
		};

		cacheConv = CacheConv.getInstance(context);

		// The cast requires an Activity context; any other Context makes construction fail with
		// ClassCastException.
		mImageLoader.addImageCache(((Activity) context).getFragmentManager(),
				0.5f);
	}

	public void cacheIcon(Conv ads, Drawable bitmap) {
		if (mImageLoader != null)
			mImageLoader.cacheIcon(ads, bitmap);
	}

	private void bindAddress(final ViewHolder holder, Conv conv) {
		String displayLabel = conv.getDisplayLabel(context);
		holder.address.setText(highlight(context, serachText, displayLabel));
		if (mGroup.id == 3L
				|| conv.isNotification(context, mGroup)) {// group 3 or notifying conversation: no mute icon
			holder.address.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// Rows are recycled, so both branches set the left drawable explicitly rather than
			// leaving the previous row's icon.
			holder.address.setCompoundDrawablesWithIntrinsicBounds(
					BitmapUtil.getSafeDrawable(context,
							mGroup.getIcNotification()), null, null, null);
		}

		holder.address.setTextColor(mGroup.getTitleColor());
	}

	private void bindAvatar(final ViewHolder holder, final Conv conv) {
		mImageLoader.loadImage(conv, holder.avatar);
	}

	/**
	 * Type 3 is drawn italic with the draft caption, and type 4 italic with the outbox caption.
	 * Other types depend on read state. For example, an unread conv dated after mLastTimeOpenApp
	 * gets style 1 (bold), 10 max lines and the title color.
	 */
	private void bindBodyAndStyle(ViewHolder holder, Conv conv) {
		CharSequence body = highlight(context, serachText, conv.body);

		int maxLine = 1;
		int style = 0;

		if (conv.type == 3) { // draft
			holder.body.setTextColor(mGroup.getBodyColor());
			holder.body.setCompoundDrawablesWithIntrinsicBounds(
					BitmapUtil.getSafeDrawable(context, mGroup.getIcDraft()),
					null, null, null);
			holder.body.setTypeface(mCacheTypeFace, Typeface.ITALIC);

			// Stays empty when a draft has neither text nor MMS, and then the row shows an empty
			// body.
			String draft = "";
			if (!TextUtils.isEmpty(body)) {
				draft = context.getResources().getString(
						R.string.draft_caption, body);
			} else if (conv.isMms) { // if 1 mms is draft->draft attach
				draft = context.getResources().getString(R.string.draft_attach);
			}

			body = draft;

		} else {
			switch (conv.type) {
			case 4: { // outbox
				holder.body.setTextColor(mGroup.getBodyColor());
				holder.body.setTypeface(mCacheTypeFace, Typeface.ITALIC);
				if (!TextUtils.isEmpty(body)) {
					body = context.getResources().getString(
							R.string.outbox_caption_plus, body);
				} else {
					body = context.getResources().getString(
							R.string.outbox_caption);
				}
			}
				break;
			default:
				if (conv.read) {
					holder.address.setTypeface(mCacheTypeFace, style);
					holder.body.setTypeface(mCacheTypeFace, style);
					holder.body.setTextColor(mGroup.getBodyColor());
					holder.body.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							0, 0);
				} else {
					if (conv.getDate() < mLastTimeOpenApp) {
						style = 0;
						maxLine = 1;
						holder.address.setTypeface(mCacheTypeFace, style);
						holder.body.setTypeface(mCacheTypeFace, style);
						holder.body.setTextColor(mGroup.getBodyColor());
					} else {
						style = 1;
						maxLine = 10;
						holder.address.setTypeface(mCacheTypeFace, style);
						holder.body.setTypeface(mCacheTypeFace, style);
						holder.body.setTextColor(mGroup.getTitleColor());
					}
				}
				break;
			}
		}

		holder.body.setMaxLines(maxLine);
		// A null body from the conv or the highlight pass is replaced with "" before display.
		if (TextUtils.isEmpty(body)) {
			body = "";
		}
		holder.body.setText(body);
	}

	protected void bindDate(ViewHolder holder, Conv conv) {
		if (mShowDateHeader) {
			long date = conv.getDate();

			// A date later than the current clock is shown with its time. Other dates are shown by
			// range when headers are on, or in short form when they are off.
			if (date > System.currentTimeMillis()) {
				holder.date.setText(FormatUtil.formatDateTimeByRange(context,
						date));
			} else {
				holder.date.setText(FormatUtil.formatDateByRange(context,
						conv.getDate()));
			}
		} else {
			holder.date.setText(FormatUtil.formatShortDate(context,
					conv.getDate()));
		}

		holder.date.setTextColor(mGroup.getBodyColor());
	}

	/**
	 * Shows a day header above a row when its date differs from the previous row's date, as judged
	 * by FormatUtil.isDiff. The first row compares against 0.
	 */
	private void bindDays(ViewHolder holder, Conv conv, Cursor c, int position) {
		if (holder.days == null)
			return;

		if (!mShowDateHeader) {
			holder.days.setVisibility(View.GONE);
		} else {
			long date = conv.getDate();
			long preDate = 0;

			// date of the previous row (column 2)
			if (c.getPosition() > 0 && c.moveToPrevious()) {
				preDate = c.getLong(2);
				c.moveToNext();
			}

			if (FormatUtil.isDiff(date, preDate)) {
				holder.days.setVisibility(View.VISIBLE);
				holder.days.setText(FormatUtil.formatDayByRange(context, date));
			} else {
				holder.days.setVisibility(View.GONE);
			}

			holder.days.setTextColor(mGroup.getBodyColor());
		}

	}

	/**
	 * A conversation not yet loaded starts a background load and binds again when it finishes. A
	 * loaded image attachment is shown from the cache, or decoded in the background and cached,
	 * which triggers a further rebind.
	 */
	private void bindMMS(final ViewHolder holder, final Conv conv) {
		if (!conv.isMms) {
			holder.attachment.setVisibility(View.GONE);
			return;
		}

		if (!mShowImageMms) {
			holder.attachment.setVisibility(View.VISIBLE);
			Drawable drawable = BitmapUtil.getSafeDrawable(context,
					R.drawable.ic_attach);
			holder.attachment.setImageDrawable(drawable);
			return;
		}

		// cache attachment:
		if (!conv.mmsLoaded) {
			new AsyncTask<Conv, Void, Void>() {
				@Override
				protected Void doInBackground(Conv... params) {
					// Groups saved to the database load their latest message through the group;
					// others load through the SMS helper.
					if (!mGroup.isSaveToDb()) {
						params[0].load(SmsHelperFactory.get(context));
					} else {
						Conv tmp = params[0];
						tmp.loadMessLaster(mGroup, context);
					}

					return null;
				}

				protected void onPostExecute(Void v) {
					super.onPostExecute(v);
					notifyDataSetChanged();
				};
			}.execute(conv);

		} else {
			// Only attachments whose content type starts with "image" get a thumbnail; other types
			// hide the attachment view, which a recycled row may still show.
			if (TextUtils.isEmpty(conv.attachmentCt)
					|| !conv.attachmentCt.startsWith("image")) {
				holder.attachment.setVisibility(View.GONE);
			} else {
				// load bmp
				Bitmap bitmap = (Bitmap) mMmsAttachmentCache.get(conv);
				// A cache hit shows the thumbnail at once. A miss decodes it off the UI thread,
				// and the next bind after notifyDataSetChanged finds it in the cache.
				if (bitmap != null) {
					holder.attachment.setImageBitmap(bitmap);
					holder.attachment.setVisibility(View.VISIBLE);
				} else {
					new AsyncTask<Conv, Void, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Conv... params) {
							Bitmap bitmap = Util.getMmsImage(context,
									params[0].attachmentId,
									params[0].attachmentData, true);
							return bitmap;
						}

						protected void onPostExecute(Bitmap result) {
							// A null decode result is not cached, so every later bind of this row
							// tries the decode again.
							if (result != null) {
								mMmsAttachmentCache.put(conv, result);
								notifyDataSetChanged();
							}
						};
					}.execute(conv);
				}
			}
		}

	}

	private void bindType(final ViewHolder holder, final Conv conv) {
		// The drawable is cleared first so a recycled row loses any earlier failed icon; only type
		// 5 shows the label.
		holder.type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		switch (conv.type) {
		case 3: // draft
			holder.type.setVisibility(View.GONE);
			break;

		case 5: // failed
			holder.type.setVisibility(View.VISIBLE);
			holder.type.setText(R.string.sms_failed);
			holder.type.setCompoundDrawablesWithIntrinsicBounds(
					BitmapUtil.getSafeDrawable(context, R.drawable.ic_sms_failed),
					null, null, null);
			break;
		default:
			holder.type.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Example: search "cafe" in "Café Cafe". NFD splits é into e plus a combining mark, which is
	 * removed, giving "cafe cafe". Matches at 0 and 5 give spans [0,4) and [5,9) on the original
	 * text. The offsets line up only while stripping keeps lengths equal, and Math.min keeps spans
	 * inside the original.
	 */
	public static CharSequence highlight(Context context, String search,
			String originalText) {
		// ignore case and accents
		// the same thing should have been done for the search text
		if (TextUtils.isEmpty(search) || TextUtils.isEmpty(originalText)) {
			// Returns the original, possibly null, when either string is empty.
			return originalText;
		}

		String normalizedText = Normalizer
				.normalize(originalText, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.toLowerCase();

		int start = normalizedText.indexOf(search);

		if (start < 0) {
			// not found, nothing to do
			return originalText;
		} else {
			// highlight each appearance in the original text
			// while searching in normalized text
			Spannable highlighted = new SpannableString(originalText);
			while (start >= 0) {
				int stt = Math.min(start, originalText.length());
				int end = Math.min(start + search.length(),
						originalText.length());
				highlighted
						.setSpan(new BackgroundColorSpan(context.getResources()
								.getColor(R.color.highlightBg)), stt,
								end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Resumes after the end of the match, so overlapping matches are skipped: "aa" in
				// "aaa" highlights only [0,2).
				start = normalizedText.indexOf(search, start + search.length());
			}

			return highlighted;
		}
	}

	/**
	 * Caches a row's child views and stores itself as the row's tag, so it is built once per
	 * inflated view. date must exist in the layout, while days and attachment may be absent.
	 */
	public class ViewHolder {

		public ViewHolder(View v) {
			avatar = (ImageView) v.findViewById(R.id.avatar);
			body = (TextView) v.findViewById(R.id.body);
			date = (TextView) v.findViewById(R.id.date);
			days = (TextView) v.findViewById(R.id.days);
			address = (TextView) v.findViewById(R.id.address);
			attachment = (ImageView) v.findViewById(R.id.attachment);
			if (attachment != null) {
				attachment.setImageDrawable(BitmapUtil.getSafeDrawable(
						context, R.drawable.ic_attach));
			}
			type = (TextView) v.findViewById(R.id.type);

			date.setTypeface(mCacheTypeFace);
			if (days != null)
				days.setTypeface(mCacheTypeFace);

			v.setTag(this);

		}

		public ImageView avatar;
		public TextView body;
		public TextView type;
		public TextView date;
		public TextView days;
		public TextView address;

		public ImageView attachment;
	}

	/**
	 * True only when the constructor's useTheme flag was false, the background type is not -2 and
	 * inverter equals 1.
	 */
	protected boolean isInverted() {
		return mUseTheme && mGroup.backgroundType != -2
				&& mGroup.inverter == 1;
	}

	/**
	 * Group type 0 returns before binding when the cache misses, so the recycled row keeps its
	 * previous content. Other groups build the conv by cursor position and cache it for later
	 * binds.
	 */
	private void onBindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		long keyId = cursor.getLong(0);
		Conv conv = cacheConv.get(mGroup.getKeyCache(keyId));
		if (conv == null) {
			if (mGroup.type == 0) {
				return;
			}
			try {
				conv = mGroup.getConversation(context, position, true);
			} catch (Throwable e) {
				Logging.e(e);
			}
			if (conv != null) {
				cacheConv.put(conv);
			}
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder(view);
			// The listener is added only when the holder is first created. It reads the numbers
			// list that each bind stores in the avatar's tag, and acts only for a single,
			// non-empty number.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					ArrayList<String> adds = (ArrayList<String>) v.getTag();
					if (adds != null && adds.size() == 1) {
						String path = adds.get(0);
						if (TextUtils.isEmpty(path))
							return;
						Util.viewOrAddContactLikeBadge(context, path, v);
					}
				}
			});
		}

		if (conv != null) {
			holder.avatar.setTag(conv.getNumbers());
		}

		bindAddress(holder, conv);
		bindDate(holder, conv);
		bindDays(holder, conv, cursor, position);
		bindType(holder, conv);
		bindBodyAndStyle(holder, conv);
		bindMMS(holder, conv);
		bindAvatar(holder, conv);

		// Uses the inverted selector when inverted, the default selector for any background type
		// other than -2, and otherwise the theme's list selector attribute.
		int selectorRes = getSelectorRes(context);

		view.setBackgroundResource(selectorRes);
	}

	private int getSelectorRes(Context context) {
		return (isInverted()) ? R.drawable.selector_default_invert
				: mGroup.backgroundType != -2 ? R.drawable.selector_default
						: ThemeUtil.getResId(context,
								R.attr.mainListSelectorRes);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Any Throwable from binding one row is logged and swallowed; that row may be left partly
		// bound.
		try {
			onBindView(view, context, cursor);
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Not attached to the parent here; the ViewHolder is created lazily on first bind.
		return mInflater.inflate(R.layout.item_list, parent, false);
	}

	public void setPauseImageLoadding(boolean pause) {
		mImageLoader.setPauseWork(pause);
	}

	/**
	 * Existing rows pick up the new setting only when they are next bound.
	 */
	public void updateShowDateHeader() {
		mShowDateHeader = CONFIG.isShowDateHeader(context);
	}

}
