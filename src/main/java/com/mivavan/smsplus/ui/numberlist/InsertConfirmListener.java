/*
 * Handles the dialog that confirms a new key matching existing messages, adding the key with its
 * match count when OK is pressed.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;

class InsertConfirmListener implements DialogInterface.OnClickListener {
    final SpamKeyListFragment fragment;
    final String key;
    /**
     * The number of messages matched when the dialog was shown; a value above 0 makes
     * insertKeySpam start a scan.
     */
    final int count;

    InsertConfirmListener(SpamKeyListFragment fragment, String key, int count) {
        this.fragment = fragment;
        this.key = key;
        this.count = count;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Any other button closes the dialog without adding the key.
        if (which == DialogInterface.BUTTON_POSITIVE)
            fragment.insertKeySpam(key, count);
    }
}
