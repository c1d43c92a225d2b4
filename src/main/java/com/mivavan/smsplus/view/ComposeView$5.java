/*
 * Text watcher that copies each edit of the SMS field into the composing message and keeps a
 * character counter. Above 50 characters, unless real MMS, the counter is shown with the space
 * left. Otherwise it is hidden and a style update is posted.
 */
package com.mivavan.smsplus.view;

import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

class ComposeView$5
  implements TextWatcher
{
  final ComposeView composeView;

  ComposeView$5(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  public void afterTextChanged(Editable editable)
  {
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    this.composeView.mEditSms.updateText();
    // The draft is rebuilt from the full field text on every change, not just from the changed
    // range.
    this.composeView.mComposing.body = this.composeView.mEditSms.getText().toString();
    this.composeView.mComposing.read = 1;
    this.composeView.mComposing.type = 3;
    // The date is set only when it is not yet positive, so later edits keep the first timestamp.
    if (this.composeView.mComposing.getDate() <= 0L)
      this.composeView.mComposing.setDate(System.currentTimeMillis());
    if ((s.length() > 50) && (!this.composeView.isRealMMs))
    {
      if (this.composeView.mCharater_count.getVisibility() != 0)
      {
        this.composeView.mCharater_count.setVisibility(0);
        ViewUtil.showAnimation(this.composeView.context, this.composeView.mCharater_count);
      }
      SmsManager smsManager = SmsManager.getDefault();
      if (smsManager != null)
      {
        ArrayList<String> parts = smsManager.divideMessage(s.toString());
        int size = parts.size();
        if (size > 1)
        {
          // Parts of 153, 153 and 20 characters give "133 / 3".
          int remaining = parts.get(0).length() - parts.get(size - 1).length();
          this.composeView.mCharater_count.setText(remaining + " / " + size);
        }
        else
        {
          // A single part of 60 characters shows "100".
          this.composeView.mCharater_count.setText(160 - s.length() + "");
        }
      }
    }
    else
    {
      if (this.composeView.mCharater_count.getVisibility() != 8)
      {
        ViewUtil.hideAnimation(this.composeView.context, this.composeView.mCharater_count);
        this.composeView.mCharater_count.setVisibility(8);
      }
      // Empty text skips the style update.
      if (s.length() > 0)
        this.composeView.post(new ComposeView$5$1(this));
    }
  }
}
