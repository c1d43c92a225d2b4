/*
 * Handles the delete-only button of the delete dialog by starting removal of the long-pressed key
 * and its secret thread without moving messages back, then dropping the key from the shown list.
 */
package com.mivavan.smsplus.ui.numberlist;

import android.content.DialogInterface;
import android.widget.AdapterView;

final class DeleteListener implements DialogInterface.OnClickListener {
    final AdapterView.AdapterContextMenuInfo info;
    final SpamKeyListFragment fragment;

    DeleteListener(SpamKeyListFragment fragment, AdapterView.AdapterContextMenuInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String key = (String)fragment.mSpamKeys.get(info.position);
        // false makes the background task delete the key's secret thread straight away.
        fragment.deleteKeySpam(key, false);
        fragment.mSpamKeys.remove(info.position);
        fragment.mAdapter.notifyDataSetChanged();
    }
}
