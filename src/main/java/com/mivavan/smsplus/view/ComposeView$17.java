/*
 * Click handler for one emoji that inserts it into the compose view, first raising the soft
 * keyboard when the view's mode is negative.
 */
package com.mivavan.smsplus.view;

import android.view.View;

import com.mivavan.smsplus.view.emojicon.emoji.Emojicon;

class ComposeView$17
  implements View.OnClickListener
{
  final ComposeView composeView;
  final Emojicon emojicon;

  ComposeView$17(ComposeView composeView, Emojicon emojicon)
  {
    this.composeView = composeView;
    this.emojicon = emojicon;
  }

  public void onClick(View view)
  {
    if (this.composeView.mode < 0)
      this.composeView.showSoftKeyboard();
    // Insertion happens after the keyboard request, so it runs whether or not the keyboard was
    // shown.
    this.composeView.onEmojiconClicked(this.emojicon);
  }
}
