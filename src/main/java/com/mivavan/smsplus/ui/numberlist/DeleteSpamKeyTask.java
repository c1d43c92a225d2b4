package com.mivavan.smsplus.ui.numberlist;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.util.AsyncTaskCompat;
import com.klinker.android.send_message.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Removes a spam key in the background, and can first move the messages of the key's secret thread
 * back into the device's message store. onPreExecute shows a progress bar, doInBackground moves or
 * drops the thread's messages, and onPostExecute hides the bar, deletes the key from the database
 * and broadcasts updates for the groups with ids 3 and 1. The key itself is removed only after the
 * thread work has finished.
 */
class DeleteSpamKeyTask extends AsyncTaskCompat<Void, Void, Void> {
 final SpamKeyListFragment fragment;
    final String key;
    /**
     * True when the messages should be moved back before the thread is deleted; false deletes the
     * thread without moving them.
     */
    final boolean revertMess;

    DeleteSpamKeyTask(SpamKeyListFragment fragment, String key, boolean revertMess) {
        this.fragment = fragment;
        this.key = key;
        this.revertMess = revertMess;
    }

    @Override
    protected Void doInBackground(Void params[]) {
        // With no secret thread for the key there is nothing to move or delete, but the key is
        // still removed in onPostExecute.
        Conv conv = this.fragment.mDb.getThreadSpam(key);
        if (conv != null) {
            final long secretThreadId = conv.id;
            ArrayList messages = this.fragment.mDb.getSecretMess(conv.id);
            // Set when a message could not be put back; the secret thread and the attachment
            // files then stay, so nothing is lost.
            boolean notRestored = false;
            // An empty thread, or a delete without revert, goes straight to deleting the secret
            // thread below.
            if (!messages.isEmpty() && this.revertMess) {
                // Move the spam messages back into the device's message store
                Iterator iterator = messages.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Mess mess = (Mess) iterator.next();
                    // Each message goes into the device thread for its sender number, which
                    // getOrCreateThreadId finds or creates.
                    long threadId = Utils.getOrCreateThreadId(this.fragment.getActivity(), mess.number);
                    mess.id = -1L;
                    mess.idMessOnDevice = -1L;
                    mess.threadId = threadId;
                    if (!mess.isMms) {
                        this.fragment.mSmsHelper.insertOrUpdateSms(mess);
                    } else {
                        Logging.e("insert to default mms %s %s %s", mess.isMms, mess.id, mess.attachmentData);
                        try {
                            mess.threadId = threadId;
                            fragment.mSmsHelper.insertOrUpdateMms(mess);
                        } catch (Throwable throwable) {
                        }
                    }
                    // Both inserts leave the device id below 0 when the store refuses the message.
                    notRestored |= mess.idMessOnDevice < 0;
                    // After the last message, with none refused, the secret thread is deleted at
                    // once.
                    if (!notRestored && !iterator.hasNext()) {
                        fragment.mDb.deleteSecretThread(secretThreadId);
                    }
                    // A negative thread id is not adopted, so conv keeps its previous id for the
                    // broadcast.
                    if (threadId >= 0L) {
                        conv.id = threadId;
                        conv.threadId = threadId;
                    }
                    // conv.threadId holds the latest thread id that was not negative, so the read
                    // mark goes to this message's thread unless its id was negative.
                    fragment.mSmsHelper.markAsReadWhenUnlock(conv.threadId);
                } while (true);
                try {
                    // Attachments are deleted after a short pause once all inserts are done, and
                    // any failure here is caught so that the thread removal and broadcast below
                    // still run.
                    Thread.sleep(100L);
                    // Remove the locally stored MMS attachments
                    Iterator iterator1 = messages.iterator();
                    do {
                        if (!iterator1.hasNext()) {
                            break;
                        }
                        Mess mess1 = (Mess) iterator1.next();
                        // The flag covers the whole run, so a single refused message keeps the
                        // file of every MMS in the thread.
                        if (mess1.isMms && !notRestored) {
                            try {
                                BitmapUtil.deleteFile(mess1.attachmentData);
                            } catch (Throwable throwable1) {
                            }
                        }
                    } while (true);
                } catch (Throwable throwable2) {
                }
            }
            // Without a revert, or once every message is back, the secret thread is removed.
            if (!notRestored) {
                fragment.mDb.deleteSecretThread(secretThreadId);
            }
            // After a revert, conv.id is the last device thread id that was adopted; otherwise it
            // is still the secret thread's id.
            SmsApp.sendBroadcastConv(fragment.getActivity(), conv.id);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        fragment.dismissProgreeBar();
        // The key leaves the database whatever happened to its thread.
        fragment.mDb.deleteSpamKey(key);
        SmsApp.sendBroadcastUpdate(fragment.getActivity(), (new Group.Builder()).setId(3L).build(), -1L);
        SmsApp.sendBroadcastUpdate(fragment.getActivity(), (new Group.Builder()).setId(1L).build(), -1L);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        fragment.createProgreeBar(false);
        super.onPreExecute();
    }
}
