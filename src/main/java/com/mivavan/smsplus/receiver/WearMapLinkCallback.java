/*
 * Counterpart of ScheduledMapLinkCallback that passes true as the third sendMess argument: a
 * delivered link replaces <MAP_URL> and sends, address results are ignored, and failRequest sends
 * unchanged.
 */
package com.mivavan.smsplus.receiver;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;

class WearMapLinkCallback implements SmsLocationConnectionCallbacks.callBackLocationRequest {
    final TaskService service;
    final Mess mess;
    WearMapLinkCallback(TaskService service, Mess mess) {
        this.service = service;
        this.mess = mess;
    }

    @Override
    public void failRequest() {
        service.sendMess(service, mess, true, true);
    }

    @Override
    public void getAddress(String address) {
    }

    @Override
    public void getLocationLink(String link) {
        mess.body = mess.body.replace("<MAP_URL>", link);
        // A delivered link always passes false as the last argument, unlike failRequest.
        service.sendMess(service, mess, true, false);
    }
}
