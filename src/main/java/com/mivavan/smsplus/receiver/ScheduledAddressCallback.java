/*
 * Completes a scheduled message once a location request answers: getAddress fills the <ADDRESS>
 * placeholder and sends through TaskService.sendMess with the third argument false. A map link is
 * ignored, and failRequest sends the body unchanged.
 */
package com.mivavan.smsplus.receiver;

import android.text.TextUtils;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;

class ScheduledAddressCallback implements SmsLocationConnectionCallbacks.callBackLocationRequest{
    final TaskService service;
    final Mess mess;

    ScheduledAddressCallback(TaskService service, Mess mess) {
        this.service = service;
        this.mess = mess;
    }

    @Override
    public void failRequest() {
        service.sendMess(service, mess, false, true);
    }

    @Override
    public void getAddress(String address) {
        // With a null or empty address the placeholder stays in the body and the last argument is
        // true, the same value failRequest passes.
        if (!TextUtils.isEmpty(address))
            mess.body = mess.body.replace("<ADDRESS>", address);

        service.sendMess(service, mess, false, TextUtils.isEmpty(address));
    }

    @Override
    public void getLocationLink(String link) {

    }
}
