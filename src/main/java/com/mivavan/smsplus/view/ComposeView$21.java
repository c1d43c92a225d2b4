package com.mivavan.smsplus.view;

import com.mivavan.smsplus.mms.Settings;
import com.klinker.android.send_message.ApnUtils$OnApnFinishedListener;

class ComposeView$21
  implements ApnUtils$OnApnFinishedListener
{
  final ComposeView composeView;

  ComposeView$21(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  /**
   * When the APN lookup finishes, MMS settings are reloaded so later sends find them.
   */
  public void onFinished()
  {
    this.composeView.settings = Settings.get(this.composeView.context, true);
  }
}
