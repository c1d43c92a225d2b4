package com.mivavan.smsplus.view;

import com.mivavan.smsplus.ui.dialog.DialogChoiceSend$CallBack;

class ComposeView$12
  implements DialogChoiceSend$CallBack
{
  final ComposeView composeView;
  final int slot;

  ComposeView$12(ComposeView composeView, int slot)
  {
    this.composeView = composeView;
    this.slot = slot;
  }

  /**
   * Clears both prompts before sending so the choice is not asked again; choosing SMS marks the
   * draft as not MMS.
   */
  public void callSendBysms(boolean sendBySms)
  {
    this.composeView.checkCanSendSms = false;
    this.composeView.askChoiceTypeSend = false;
    this.composeView.sendLikeSms = sendBySms;
    this.composeView.mComposing.isMms = (sendBySms ^ true);
    this.composeView.sendMessage(this.slot);
    this.composeView.updateStyleSms();
  }
}
