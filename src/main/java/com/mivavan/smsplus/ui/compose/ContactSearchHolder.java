/*
 * Keeps the name, number, icon, detail and extra detail views of one contact search row, plus its
 * adapter.
 */
package com.mivavan.smsplus.ui.compose;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ContactSearchHolder {

    private final ContactSearchAdapter adapter;

    ContactSearchHolder(ContactSearchAdapter adapter) {
        this.adapter = adapter;
    }

    TextView name;

    TextView number;

    ImageView icon;
    TextView detail;

    View vDetail;

}
