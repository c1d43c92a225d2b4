/*
 * Counterpart of ScheduledAddressCallback that passes true as the third sendMess argument:
 * getAddress replaces <ADDRESS> and sends, failRequest sends the body unchanged, and map links are
 * ignored.
 */
package com.mivavan.smsplus.receiver;

import android.text.TextUtils;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;

class WearAddressCallback implements SmsLocationConnectionCallbacks.callBackLocationRequest {
    final TaskService service;
    final Mess mess;
    WearAddressCallback(TaskService service, Mess mess) {
        this.service = service;
        this.mess = mess;
    }

    @Override
    public void failRequest() {
        service.sendMess(service, mess, true, true);
    }

    @Override
    public void getAddress(String address) {
        // A null or empty address leaves the placeholder and makes the last argument true, as in
        // failRequest.
        if (!TextUtils.isEmpty(address))
            mess.body = mess.body.replace("<ADDRESS>", address);

        service.sendMess(service, mess, true, TextUtils.isEmpty(address));
    }

    @Override
    public void getLocationLink(String link) {
    }
}
