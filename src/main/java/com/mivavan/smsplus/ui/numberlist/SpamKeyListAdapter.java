package com.mivavan.smsplus.ui.numberlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

/**
 * Reads the fragment's own key list, not ArrayAdapter's internal storage, so the super constructor
 * gets no items.
 */
class SpamKeyListAdapter extends ArrayAdapter<String> {
    final SpamKeyListFragment fragment;
    private LayoutInflater mInflater;
    private ArrayList spams;

    public SpamKeyListAdapter(SpamKeyListFragment spamkeylistfragment1, Context context, ArrayList arraylist) {
        super(context, 0);
        this.fragment = spamkeylistfragment1;
        mInflater = LayoutInflater.from(context);
        spams = arraylist;
    }

    @Override
    public int getCount() {
        return spams.size();
    }

    @Override
    public String getItem(int i) {
        return (String)spams.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids are not stable across removals.
        return (long)i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewgroup) {
        // A new row is inflated on every call and the recycled view is ignored.
        v = mInflater.inflate(R.layout.spam_key_item, null);
        TextView textview = (TextView)v.findViewById(R.id.number);
        if(textview != null) {
            textview.setText((CharSequence)spams.get(i));
        }
        return v;
    }
}
