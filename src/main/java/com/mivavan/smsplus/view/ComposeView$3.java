package com.mivavan.smsplus.view;

class ComposeView$3
  implements Runnable
{
  final ComposeView composeView;

  ComposeView$3(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  /**
   * Posted task that opens the soft keyboard once it runs.
   */
  public void run()
  {
    this.composeView.showSoftKeyboard();
  }
}
