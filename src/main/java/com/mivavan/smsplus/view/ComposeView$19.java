package com.mivavan.smsplus.view;

import android.view.View;

class ComposeView$19
  implements View.OnClickListener
{
  final ComposeView composeView;

  ComposeView$19(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  /**
   * Tapping the scheduler view opens the time picker for scheduling.
   */
  public void onClick(View view)
  {
    this.composeView.startPickTimeToScheduler();
  }
}
