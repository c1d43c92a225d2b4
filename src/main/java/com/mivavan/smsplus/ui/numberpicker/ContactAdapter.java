/*
 * Binds phone-contact rows from a cursor to list items showing the name, the formatted number and
 * an avatar. Avatars come from the owning NumberFragment's shared icon cache, keyed by number. On
 * a cache miss, bindView starts a background task that decodes the contact photo or draws a
 * default avatar. The task stores the result in that cache and then refreshes the list, so the
 * next bind finds it. Views are inflated in newView and reach bindView through the
 * ContactViewHolder stored in their tag.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.style.ColorGenerator;
import com.mivavan.smsplus.util.BitmapUtil;

class ContactAdapter extends CursorAdapter {
    final NumberFragment fragment;


    private AlphabetIndexer mIndexer;
    private LayoutInflater mInflater;

    public ContactAdapter(NumberFragment fragment, Context context, Cursor cursor) {
        super(context, cursor);
        this.fragment = fragment;
        // Indexes on column 1, the display name, which the contact query sorts ascending; the
        // leading space in the section string forms a section of its own.
        mIndexer = new AlphabetIndexer(cursor, 1,
                " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        // Column positions follow the NumberFragment projection: 1 is the display name, 2 the
        // number and 4 the photo URI.
        String number = cursor.getString(2);
        String name = cursor.getString(1);
        holder.text1.setText(name);
        holder.text2.setText(PhoneNumberUtils.formatNumber(number));


        if (!TextUtils.isEmpty(number)) {
            Drawable icon = (Drawable) fragment.mIconMap.get(number);
            // On a miss the avatar is hidden rather than left showing a recycled row's image; it
            // reappears once the load finishes and the list rebinds.
            if (icon == null) {
                loadDataAsync(number, cursor.getString(4), name);
                holder.avatar.setVisibility(View.INVISIBLE);
            } else {
                holder.avatar.setImageDrawable(icon);
                holder.avatar.setVisibility(View.VISIBLE);
            }

        } else {
            holder.avatar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on a background thread and its only result is the cache write; a failure anywhere
     * leaves nothing cached, so a later bind of the same number starts another load.
     */
    void loadDataAsync(final String number, final String uri, final String name) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Bitmap bitmap = BitmapUtil.decodeBitmapFromUri(
                            fragment.getMain() , uri);
                    BitmapDrawable drawable;
                    // No photo could be decoded, so a default avatar is drawn from the name and
                    // number, in a colour picked by the number.
                    if (bitmap == null) {
                        Bitmap bmap = BitmapUtil.getBitMapDefault(
                                fragment.context, ColorGenerator
                                        .getListColor(-1)
                                        .getColor(number), name, number);
                        drawable = new BitmapDrawable(bmap);
                    } else {

                        drawable = new BitmapDrawable(
                                BitmapUtil.getRoundedBitmap(bitmap));

                    }

                    if (drawable != null) {
                        fragment.mIconMap.put(number, drawable);
                    }
                } catch (Throwable t) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the cache write, so the rebinds it triggers now
                // hit the cache.
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.lv_img_item1, null);
        return new ContactViewHolder(fragment, view).root;
    }

}
