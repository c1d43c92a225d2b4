/*
 * Supplies the cells of the pattern grid. It inflates the cell layout only for new views and
 * reuses the PatternViewHolder kept in a recycled view's tag.
 */
package com.mivavan.smsplus.ui.bg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

public class PatternAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    final PatternBackground background;

    public PatternAdapter(PatternBackground context, ArrayList data) {
        super(context.getActivity(), 0, data);
        background = context;
        inflater = LayoutInflater.from(context.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        PatternViewHolder holder;
        // A recycled view already carries its holder as a tag, set in the PatternViewHolder
        // constructor. Only new views are inflated, and bind then refreshes the image and check
        // mark for this position.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.png_item, null);
            holder = new PatternViewHolder(this, rootView);
        } else holder = (PatternViewHolder) rootView.getTag();
        holder.bind((PatternItem) getItem(position));
        return holder.root;
    }
}
