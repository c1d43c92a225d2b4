/*
 * Shows SMS-log entries as rows with a name-and-number line, the message body and an avatar taken
 * from the app-wide SmsApp.mInfoMap bitmap cache, which is keyed by number. loadDataAsync is
 * started by SMSFragment after the adapter is set. It walks the entries in the background, loads
 * their contact info, fills missing avatars into that cache and asks the list to redraw.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.util.NumberUtil;

import java.util.ArrayList;

class SmsLogsAdapter extends ArrayAdapter {
    final SMSFragment fragment;

    private ArrayList data;
    private LayoutInflater mInflater;

    public SmsLogsAdapter(SMSFragment fragment  , Context context
            , ArrayList data) {
        // Resource id 0 is never used for inflation, because getView is overridden.
        super(context, 0, data);
        this.fragment = fragment;

        mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    /**
     * With the name "Ann" the line reads "Ann [formatted number]"; without a name only the
     * formatted number is shown.
     */
    private CharSequence formatLine1(SmsEntry e) {
        String number = NumberUtil.formatNumber(e.getNumber());
        if (!TextUtils.isEmpty(e.name)) {
            return String.format("%s [%s]", e.name, number);
        }
        return number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmsViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lv_img_item1,
                    parent, false);
            holder = new SmsViewHolder(fragment, convertView);
        } else {
            holder = (SmsViewHolder) convertView.getTag();
        }

        SmsEntry e = (SmsEntry) data.get(position);
        holder.text1.setText(formatLine1(e));
        holder.text2.setText(e.mBody);
        // The body line collapses when it is empty, so the row shrinks instead of keeping a blank
        // line.
        holder.text2.setVisibility(TextUtils.isEmpty(e.mBody) ? View.GONE
                : View.VISIBLE);
        Bitmap bitmap = (Bitmap) SmsApp.mInfoMap.get(e.getNumber());
        if (bitmap != null) {
            holder.avatar.setImageBitmap(bitmap);
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            // No cached bitmap yet, so the avatar is hidden and a recycled row does not show
            // another number's image.
            holder.avatar.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    void loadDataAsync() {
        new AsyncTask<SmsEntry, Void, Void>() {
            @Override
            protected Void doInBackground(SmsEntry... params) {
                // Iterates over an array copy of the list taken when the task was started.
                for (SmsEntry e : params) {
                    try {
                        if(fragment.getMain() == null){
                            return null; // fragment detached, exit immediately
                        }
                        // Contact info is loaded for each entry, but only numbers without a cached
                        // bitmap build an icon and publish progress, whether or not a bitmap was
                        // found; a failure on one entry is swallowed and the loop moves on.
                        e.loadContactInfo(fragment.getMain());
                        if (SmsApp.mInfoMap.get(e.getNumber()) == null) {
                            Bitmap bitmap = e.getSquaredIcon(
                                    fragment.getMain(), -1, false);
                            if (bitmap != null) {
                                SmsApp.mInfoMap.put(e.getNumber(),
                                        bitmap);
                            }
                            publishProgress();
                        }
                    } catch (Throwable e1) {
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                // Runs on the main thread and rebinds the visible rows, so newly cached avatars
                // appear.
                notifyDataSetChanged();
            }
        }.execute((SmsEntry[]) data.toArray(new SmsEntry[0]));
    }

}
