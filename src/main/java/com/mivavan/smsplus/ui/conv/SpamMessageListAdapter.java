/*
 * Fills list rows from a spam-message cursor with a date, a body whose search-key matches are
 * highlighted and, for type 1 messages, a contact name and avatar. bindView reads the row id from
 * column 0 and looks up a parsed Mess in an LRU cache. On a miss it converts the row through the
 * SmsHelper, loads contact info and caches the result. Avatars come from an ImageLoader subclass
 * that turns the contact icon into a Bitmap. clearCache drops one id so that the next bind parses
 * that row again.
 */
package com.mivavan.smsplus.ui.conv;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.style.FormatUtil;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Util;

import java.text.Normalizer;

public class SpamMessageListAdapter extends CursorAdapter {
	
	protected LayoutInflater mInflater;

    protected Activity context;
    
    private int mRowResId;
    
    public Typeface mCacheTypeFace;
    
    private SmsHelper mSmsHelper;
    
    /**
     * Keyed by the boxed row id and holding Mess values; with the default entry size, 200 means at
     * most 200 messages.
     */
    LruCache mMessCache;
    
    /**
     * Search key to highlight in each body, set from the constructor's key argument.
     */
    public String serachText = "";
    
    private ImageLoader mImageLoader;

	public SpamMessageListAdapter(final Activity context, Cursor c, String key) {
		// The third argument asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
        this.context = context;
        mRowResId = R.layout.item_spam_message;
        mInflater = LayoutInflater.from(context);
        mCacheTypeFace = FontFactory.getInstance().getCacheTypeFace();
        mMessCache = new LruCache(200);
        mSmsHelper = SmsHelperFactory.get(context);
        serachText = key;
        // The theme's preferred list item height is passed to the loader alongside the context.
        mImageLoader = new ImageLoader(context, Util.getListPreferredItemHeight(context)) {

            @Override
            protected Bitmap processBitmap(Object data) {
                // The data is the Mess that bindView passes to loadImage; any failure while
                // building the icon is logged and yields a null bitmap.
                Mess mess = (Mess) data;
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtil.drawableToBitmap(mess.contactInfo
                            .getIcon(context, 2));

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

        };
        mImageLoader.addImageCache(context.getFragmentManager(), 0.5f);
	}

	public static CharSequence highlight(Context context, String search, String originalText) {
        // Return if search or text is empty
        if (TextUtils.isEmpty(search) || TextUtils.isEmpty(originalText)) {
            return originalText;
        }

        // Ignore case
        String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        int start = normalizedText.indexOf(search);
        if (start < 0) {
            // Not found
            return originalText;

        } else {
            // Highlight each appearance in the original text, while searching
            // in normalized text
            Spannable highlighted = new SpannableString(originalText);
            while (start >= 0) {
                // Clamping keeps the span inside the original text when the normalized copy's
                // offsets differ from the original's.
                int spanStart = Math.min(start, originalText.length());
                int spanEnd = Math.min(start + search.length(), originalText.length());

                highlighted.setSpan((new BackgroundColorSpan(context.getResources().getColor(
                        R.integer.spam_highlight_bg))), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming at spanEnd means matches never overlap: "aa" in "aaaa" is highlighted
                // at 0 and at 2.
                start = normalizedText.indexOf(search, spanEnd);
            }
            return highlighted;
        }
    }
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mRowResId, null);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor == null)
            return;

        ViewHolder holder = getViewHolder(view);
        // Column 0 of the cursor is taken as the row id and used as the cache key.
        long id = cursor.getLong(0);
        Mess mess = (Mess) mMessCache.get(id);
        if (mess == null) {
            mess = mSmsHelper.convertSpamMessByKeyCursorToMess(cursor);
            mess.loaded = true;
            mess.loadContactInfoFromAddress(context);
            if (mess != null)
                mMessCache.put(id, mess);
        }
        ConvItem contactInfo = mess.contactInfo;

        holder.date.setText(FormatUtil.formatShortDate(context, mess.getDate()));
        // highlight returns the body unchanged when the key is empty or not found.
        CharSequence text = highlight(context, serachText, mess.body);
        // A null or empty body is shown as an empty string.
        if (TextUtils.isEmpty(text))
        	text = "";
        holder.body.setText(text);
        // The name and avatar are set only when type is 1; for other types these views are
        // cleared.
        if (mess.type == 1) {
            holder.address.setText(contactInfo.getDisplayLabel(context));
            // The avatar loads only when the message has a number.
            if (!TextUtils.isEmpty(mess.number))
                mImageLoader.loadImage(mess, holder.avatar);
        } else {
            holder.address.setText("");
            holder.avatar.setImageDrawable(null);
        }
	}
	
	protected ViewHolder getViewHolder(View view) {

        // A new holder is made on every bind, so the view lookups and typeface setup run each
        // time.
        return new ViewHolder(this, view);
    }
	
	public void clearCache(long id) {
		// Forces the next bind of this id to convert the row again, picking up changed data.
		mMessCache.remove(id);
	}

	public static class ViewHolder {
		
		public TextView address;
		
		public TextView date;
		
		public TextView body;
		
		public ImageView avatar;
		
		public View root;
		
		final SpamMessageListAdapter adapter;
		
		public ViewHolder(SpamMessageListAdapter adapter, View v) {
			this.adapter = adapter;
			this.avatar = (ImageView) v.findViewById(R.id.member_item_avatar);
			this.body = (TextView) v.findViewById(R.id.message_desc);
			this.date = (TextView) v.findViewById(R.id.message_time);
			this.address = (TextView) v.findViewById(R.id.conv_item_name);
			this.root = v;
			// Style 0 is Typeface.NORMAL, so the cached font is applied with no bold or italic.
			address.setTypeface(adapter.mCacheTypeFace, 0);
	        body.setTypeface(adapter.mCacheTypeFace, 0);
	        date.setTypeface(adapter.mCacheTypeFace, 0);
	        // Tagging the row lets code holding only the view reach its holder.
	        v.setTag(this);
		}

	}
}
