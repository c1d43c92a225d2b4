/*
 * Looks up a contact row's avatar and two text views once and stores itself as the row's tag, so
 * ContactAdapter.bindView can reach them through getTag instead of searching the view again.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;

class ContactViewHolder {
    final NumberFragment fragment;

    View root;
    ImageView avatar;
    TextView text1;
    TextView text2;

    public ContactViewHolder(NumberFragment fragment, View root) {
        this.fragment = fragment;
        this.root = root;
        avatar = (ImageView) root.findViewById(R.id.iv_item);
        text1 = (TextView) root.findViewById(android.R.id.text1);
        text2 = (TextView) root.findViewById(android.R.id.text2);
        this.root.setTag(this);
    }
}
