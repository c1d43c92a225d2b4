/*
 * Deferred task that opens the soft keyboard when there is no conversation or its thread id is
 * negative.
 */
package com.mivavan.smsplus.view;

import com.mivavan.smsplus.model.Conv;

class ComposeView$2
  implements Runnable
{
  final ComposeView composeView;
  final Conv conv;

  ComposeView$2(ComposeView composeView, Conv conv)
  {
    this.composeView = composeView;
    this.conv = conv;
  }

  public void run()
  {
    if ((this.conv == null) || (this.conv.threadId < 0L))
      this.composeView.showSoftKeyboard();
  }
}
