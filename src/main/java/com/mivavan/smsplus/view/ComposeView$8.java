package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.util.SmsLocationConnectionCallbacks$callBackLocationRequest;

/**
 * MMS location callback that fills only <MAP_URL>. It sends on a link result or a failure and
 * ignores address results.
 */
class ComposeView$8
  implements SmsLocationConnectionCallbacks$callBackLocationRequest
{
  final ComposeView composeView;

  ComposeView$8(ComposeView composeView)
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
  }

  public void getLocationLink(String link)
  {
    if (!TextUtils.isEmpty(link))
      this.composeView.mComposing.body = this.composeView.mComposing.body.replace("<MAP_URL>", link);
    this.composeView.sendMms(false);
    try
    {
      Thread.sleep(100L);
    }
    catch (Throwable ignored)
    {
    }
  }
}
