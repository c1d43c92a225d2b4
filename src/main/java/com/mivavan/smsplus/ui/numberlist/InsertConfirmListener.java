package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;

class InsertConfirmListener implements DialogInterface.OnClickListener {
    final SpamKeyListFragment fragment;
    final String key;
    final int count;

    InsertConfirmListener(SpamKeyListFragment spamkeylistfragment, String s, int i) {
        this.fragment = spamkeylistfragment;
        this.key = s;
        this.count = i;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button closes the dialog without adding
        // the key.
        if (i == -1)
            fragment.insertKeySpam(key, count);
    }
}
