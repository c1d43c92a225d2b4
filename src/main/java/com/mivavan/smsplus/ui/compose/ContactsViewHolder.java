/*
 * Keeps the name, number, icon, detail and alphabet views of one contact list row, plus its
 * adapter.
 */
package com.mivavan.smsplus.ui.compose;

import android.widget.ImageView;
import android.widget.TextView;

class ContactsViewHolder {

    private final ContactsAdapter adapter;

    ContactsViewHolder(ContactsAdapter adapter) {
        this.adapter = adapter;
    }

    TextView name;

    TextView number;

    ImageView icon;

    public TextView detail;

    TextView alphabet;
}
