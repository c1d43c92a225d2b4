package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * Location callback for an SMS send on one slot that fills only <MAP_URL>; every result ends by
 * resetting the send view.
 */
class ComposeView$11
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;
  final int slot;

  ComposeView$11(ComposeView composeView, int slot)
  {
    this.composeView = composeView;
    this.slot = slot;
  }

  public void failRequest()
  {
    this.composeView.sendSms(this.slot, true);
    this.composeView.resetViewSend();
  }

  /**
   * Address results are ignored here.
   */
  public void getAddress(String address)
  {
  }

  public void getLocationLink(String link)
  {
    if (!TextUtils.isEmpty(link))
    {
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<MAP_URL>", link);
      this.composeView.sendSms(this.slot, false);
    }
    else
    {
      this.composeView.sendSms(this.slot, true);
    }
    this.composeView.resetViewSend();
  }
}
