/*
 * One SMS-log row, made of contact info plus the message body. Two entries are equal when their
 * numbers match, which lets SMSFragment drop duplicates.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.text.TextUtils;

import com.mivavan.smsplus.model.ContactInfo;

class SmsEntry extends ContactInfo {

    final SMSFragment fragment;

    SmsEntry(SMSFragment fragment) {
        this.fragment = fragment;
    }

    String mBody;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        SmsEntry other = (SmsEntry) o;
        // An empty or null number matches only an entry whose number is null; for example, ""
        // equals an entry with null but not one with "".
        if (TextUtils.isEmpty(getNumber())) {
            if (other.getNumber() != null)
                return false;
        } else if (!getNumber().equals(other.getNumber()))
            return false;
        return true;
    }
}
