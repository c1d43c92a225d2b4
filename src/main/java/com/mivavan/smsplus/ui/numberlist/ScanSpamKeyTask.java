/*
 * Runs the message helper's scan for a newly added spam key off the main thread. A progress bar
 * shows while it runs, and afterwards updates are broadcast for the groups with ids 3 and 1.
 */
package com.mivavan.smsplus.ui.numberlist;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.model.Group;
import com.mivavan.util.AsyncTaskCompat;

class ScanSpamKeyTask extends AsyncTaskCompat<Void, Void, Void> {
    final SpamKeyListFragment fragment;
    final String key;

    ScanSpamKeyTask(SpamKeyListFragment fragment, String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void params[]) {
        // The key is already in the database and the list when this runs, because insertKeySpam
        // stores it before starting the task.
        fragment.mSmsHelper.scanAndInsertSpamByKey(key);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        fragment.dismissProgreeBar();
        SmsApp.sendBroadcastUpdate(fragment.getActivity(), (new Group.Builder()).setId(3L).build(), -1L);
        SmsApp.sendBroadcastUpdate(fragment.getActivity(), (new Group.Builder()).setId(1L).build(), -1L);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        fragment.createProgreeBar(true);
        super.onPreExecute();
    }
}
