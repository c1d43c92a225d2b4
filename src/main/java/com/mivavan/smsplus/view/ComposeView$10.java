package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * Location callback for an SMS send on one slot that fills only <ADDRESS>; every result ends by
 * resetting the send view.
 */
class ComposeView$10
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;
  final int slot;

  ComposeView$10(ComposeView composeView, int slot)
  {
    this.composeView = composeView;
    this.slot = slot;
  }

  public void failRequest()
  {
    this.composeView.sendSms(this.slot, true);
    this.composeView.resetViewSend();
  }

  public void getAddress(String address)
  {
    if (!TextUtils.isEmpty(address))
    {
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<ADDRESS>", address);
      this.composeView.sendSms(this.slot, false);
    }
    else
    {
      this.composeView.sendSms(this.slot, true);
    }
    this.composeView.resetViewSend();
  }

  /**
   * Link results are ignored here.
   */
  public void getLocationLink(String link)
  {
  }
}
