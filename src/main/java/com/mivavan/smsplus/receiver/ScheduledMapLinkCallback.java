/*
 * Sends a scheduled message once its map link is known, replacing <MAP_URL> and calling
 * TaskService.sendMess with the third argument false. Address results are ignored, and failRequest
 * sends the body unchanged with the last argument true.
 */
package com.mivavan.smsplus.receiver;

import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks;

class ScheduledMapLinkCallback implements SmsLocationConnectionCallbacks.callBackLocationRequest{
    final TaskService service;
    final Mess mess;

    ScheduledMapLinkCallback(TaskService service, Mess mess) {
        this.service = service;
        this.mess = mess;
    }

    @Override
    public void failRequest() {
        service.sendMess(service, mess, false, true);
    }

    @Override
    public void getAddress(String address) {

    }

    @Override
    public void getLocationLink(String link) {
        mess.body = mess.body.replace("<MAP_URL>", link);
        // A delivered link always passes false as the last argument, unlike failRequest.
        service.sendMess(service, mess, false, false);
    }
}
