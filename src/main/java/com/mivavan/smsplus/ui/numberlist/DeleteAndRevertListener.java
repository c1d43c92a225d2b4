package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.widget.AdapterView;

/**
 * Positive button of the delete dialog: deletes the key and moves its messages back out of spam.
 */
class DeleteAndRevertListener implements DialogInterface.OnClickListener {
    final AdapterView.AdapterContextMenuInfo info;
    final SpamKeyListFragment fragment;


    DeleteAndRevertListener(SpamKeyListFragment spamkeylistfragment, android.widget.AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo) {
        this.fragment = spamkeylistfragment;
        this.info = adaptercontextmenuinfo;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // The key is read before the remove. Removing first would shift positions, and the wrong
        // key, or none, would be deleted.
        String s = (String)fragment.mSpamKeys.get(info.position);
        fragment.deleteKeySpam(s, true);
        fragment.mSpamKeys.remove(info.position);
        fragment.mAdapter.notifyDataSetChanged();
    }
}
