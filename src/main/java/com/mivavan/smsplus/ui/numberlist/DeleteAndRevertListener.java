/*
 * Handles the revert button of the delete dialog by starting removal of the long-pressed key with
 * its spam messages put back, then dropping the key from the shown list.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.widget.AdapterView;

class DeleteAndRevertListener implements DialogInterface.OnClickListener {
    final AdapterView.AdapterContextMenuInfo info;
    final SpamKeyListFragment fragment;


    DeleteAndRevertListener(SpamKeyListFragment fragment, AdapterView.AdapterContextMenuInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // info.position indexes mSpamKeys, so the key must be read before that entry is removed.
        String key = (String)fragment.mSpamKeys.get(info.position);
        fragment.deleteKeySpam(key, true);
        fragment.mSpamKeys.remove(info.position);
        fragment.mAdapter.notifyDataSetChanged();
    }
}
