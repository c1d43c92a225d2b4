/*
 * Counterpart of ScheduledLocationCallback that passes true as the third sendMess argument.
 * getLocationLink only replaces <MAP_URL>, while getAddress replaces <ADDRESS> and sends.
 */
package com.mivavan.smsplus.receiver;

import android.text.TextUtils;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;

class WearLocationCallback implements SmsLocationConnectionCallbacks.callBackLocationRequest {
    final TaskService service;
    final Mess mess;
    WearLocationCallback(TaskService service, Mess mess) {
        this.service = service;
        this.mess = mess;
    }

    @Override
    public void failRequest() {
        service.sendMess(service, mess, true, true);
    }

    @Override
    public void getAddress(String address) {
        if (!TextUtils.isEmpty(address))
            mess.body = mess.body.replace("<ADDRESS>", address);

        // The last argument is true only when no address was obtained.
        service.sendMess(service, mess, true, TextUtils.isEmpty(address));
    }

    @Override
    public void getLocationLink(String link) {
        // No send happens here, so the link reaches the message only if it arrives before
        // getAddress.
        mess.body = mess.body.replace("<MAP_URL>", link);
    }
}
