package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * SMS location callback for one slot. The link only fills <MAP_URL>, while the address result or a
 * failure sends and resets the view.
 */
class ComposeView$9
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;
  final int slot;

  ComposeView$9(ComposeView composeView, int slot)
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
    // An empty address still sends, passing true.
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

  public void getLocationLink(String link)
  {
    if (!TextUtils.isEmpty(link))
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<MAP_URL>", link);
  }
}
