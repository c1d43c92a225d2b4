package com.mivavan.smsplus.view;

import android.view.animation.AnimationUtils;

class ComposeView$1
  implements Runnable
{
  final ComposeView composeView;
  final int popUpHeightDefault;

  ComposeView$1(ComposeView composeView, int popUpHeightDefault)
  {
    this.composeView = composeView;
    this.popUpHeightDefault = popUpHeightDefault;
  }

  public void run()
  {
    this.composeView.inflaterDataMediaView();
    this.composeView.changeKeyboardHeight(this.popUpHeightDefault);
    this.composeView.mAnimationIn = AnimationUtils.loadAnimation(this.composeView.context, 2130968582);
    this.composeView.showFrequentEmoji();
  }
}
