package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * MMS location callback that fills only <ADDRESS>. Link results are ignored, and a failure still
 * sends.
 */
class ComposeView$7
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;

  ComposeView$7(ComposeView composeView)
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
  }
}
