package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.widget.AdapterView;

/**
 * Negative button of the delete dialog: deletes the key but leaves its messages in spam.
 */
final class DeleteListener implements DialogInterface.OnClickListener {
    final AdapterView.AdapterContextMenuInfo info;
    final SpamKeyListFragment fragment;

    DeleteListener(SpamKeyListFragment spamkeylistfragment, android.widget.AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo) {
        this.fragment = spamkeylistfragment;
        this.info = adaptercontextmenuinfo;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        // The key must be read by position before it is removed from the list, since removal
        // shifts every later entry down by one.
        String s = (String)fragment.mSpamKeys.get(info.position);
        fragment.deleteKeySpam(s, false);
        fragment.mSpamKeys.remove(info.position);
        fragment.mAdapter.notifyDataSetChanged();
    }
}
