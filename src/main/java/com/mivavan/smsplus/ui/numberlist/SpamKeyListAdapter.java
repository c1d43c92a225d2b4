/*
 * Shows the fragment's spam keys as a list with one text row per key. It reads the list it was
 * given, not ArrayAdapter's own storage, so changes to that list appear after
 * notifyDataSetChanged.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

class SpamKeyListAdapter extends ArrayAdapter<String> {
    final SpamKeyListFragment fragment;
    private LayoutInflater mInflater;
    /**
     * The same object as the fragment's mSpamKeys; the fragment adds and removes entries and then
     * calls notifyDataSetChanged.
     */
    private ArrayList spams;

    public SpamKeyListAdapter(SpamKeyListFragment fragment, Context context, ArrayList spams) {
        super(context, 0);
        this.fragment = fragment;
        mInflater = LayoutInflater.from(context);
        this.spams = spams;
    }

    @Override
    public int getCount() {
        return spams.size();
    }

    @Override
    public String getItem(int position) {
        return (String)spams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when an earlier key is removed.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = mInflater.inflate(R.layout.spam_key_item, null);
        TextView textview = (TextView)v.findViewById(R.id.number);
        // If the layout has no number text view, the row is left empty.
        if(textview != null) {
            textview.setText((CharSequence)spams.get(position));
        }
        return v;
    }
}
