package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * Location callback for an MMS send. The link only fills <MAP_URL>, while the address result or a
 * failure triggers the send.
 */
class ComposeView$6
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;

  ComposeView$6(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  public void failRequest()
  {
    this.composeView.sendMms(true);
    try
    {
      Thread.sleep(100L);
    }
    catch (Throwable ignored)
    {
    }
  }

  public void getAddress(String address)
  {
    if (!TextUtils.isEmpty(address))
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<ADDRESS>", address);
    // Passes true when no address came back.
    this.composeView.sendMms(TextUtils.isEmpty(address));
    try
    {
      Thread.sleep(100L);
    }
    catch (Throwable ignored)
    {
    }
  }

  public void getLocationLink(String link)
  {
    if (!TextUtils.isEmpty(link))
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<MAP_URL>", link);
  }
}
