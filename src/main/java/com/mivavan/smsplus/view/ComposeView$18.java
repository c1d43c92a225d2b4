package com.mivavan.smsplus.view;

class ComposeView$18
  implements TimeSchedulerView$OnAttachmentCallback
{
  final ComposeView composeView;

  ComposeView$18(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  public void onDeleteAttachment()
  {
    // Removing the schedule resets the draft date to now.
    this.composeView.mComposing.setDate(System.currentTimeMillis());
    this.composeView.updateTimeSchedulerView();
  }
}
