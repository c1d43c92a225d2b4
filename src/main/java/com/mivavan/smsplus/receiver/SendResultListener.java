/*
 * Receives the outcome of sending a scheduled message. On success it stores the message through
 * TaskService; on failure it stores it as failed, refreshes FutureFragment and shows a failure
 * notification, using on_wear to choose the notification variant.
 */
package com.mivavan.smsplus.receiver;

import android.content.Context;
import android.provider.Telephony;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.ui.box.FutureFragment;
import com.mivavan.smsplus.util.CONFIG;

class SendResultListener implements CONFIG.OnTextSendListener {
    final TaskService service;
    final Context context;
    final Mess mess;
    final boolean on_wear;
    SendResultListener(TaskService service, Context context, Mess mess, boolean on_wear) {
        this.service = service;
        this.context = context;
        this.mess = mess;
        this.on_wear = on_wear;
    }

    @Override
    public void onTextSend(boolean isSuccess, String errorMesg) {
        if (isSuccess) {
            service.insertToDb(context, mess);
        } else {
            // The type is changed before insertToDb, so the stored row records the failure.
            mess.type = Telephony.Sms.MESSAGE_TYPE_FAILED;

            service.insertToDb(context, mess);
            // Called only after the failed row has been stored.
            FutureFragment.updateFuture(context);

            service.showFailureSchedulerNotification(mess, on_wear);
        }
    }
}
