/*
 * Runnable posted from the text watcher so that updateStyleSms runs later on the compose view.
 */
package com.mivavan.smsplus.view;

class ComposeView$5$1
  implements Runnable
{
  final ComposeView$5 watcher;

  ComposeView$5$1(ComposeView$5 watcher)
  {
    this.watcher = watcher;
  }

  public void run()
  {
    this.watcher.composeView.updateStyleSms();
  }
}
