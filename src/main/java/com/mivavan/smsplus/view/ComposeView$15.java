package com.mivavan.smsplus.view;

import android.text.TextUtils;

import com.mivavan.smsplus.model.ComposingMess;
import com.mivavan.smsplus.util.Util;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

/**
 * Sends the draft as MMS. It first stores the draft in the app's database when the group keeps
 * threads there, then refreshes the UI.
 */
class ComposeView$15
  implements Runnable
{
  final ComposeView composeView;
  final ComposingMess composingTemp;

  ComposeView$15(ComposeView composeView, ComposingMess composingTemp)
  {
    this.composeView = composeView;
    this.composingTemp = composingTemp;
  }

  public void run()
  {
    if (this.composeView.group.isSaveToDb())
    {
      this.composeView.conv.body = this.composingTemp.body;
      this.composeView.conv.isMms = true;
      this.composeView.conv.setDate(this.composingTemp.getDate());
      this.composeView.conv.attachmentCt = this.composingTemp.attachmentCt;
      this.composeView.conv.attachmentData = this.composingTemp.attachmentData;
      this.composeView.conv.groupId = this.composeView.group.id;
      this.composeView.mDb.insertOrUpdateSecretThread(this.composeView.conv);
      // The draft takes the thread id only after insertOrUpdateSecretThread, so it follows the
      // stored thread.
      this.composeView.mComposing.threadId = this.composeView.conv.threadId;
      this.composingTemp.isMms = true;
      this.composeView.mComposing.isMms = true;
      this.composeView.mComposing.type = 4;
    }
    // Without MMS settings this run only initializes them and sends nothing.
    if (this.composeView.settings == null)
    {
      this.composeView.initMmsSettings();
    }
    else
    {
      Settings settings = new Settings();
      settings.setMmsc(this.composeView.settings.getMmsc());
      settings.setProxy(this.composeView.settings.getMmsProxy());
      settings.setPort(this.composeView.settings.getMmsPort());
      new Transaction(this.composeView.context, settings);
      // With several recipients, all addresses go in one message and the image is set only if
      // present.
      if (this.composeView.conv.getListNumbers().size() > 1)
      {
        String[] addresses = this.composeView.getArrayAddress(this.composeView.conv.getListNumbers());
        Message message = new Message(this.composingTemp.body, addresses);
        message.setType(0);
        if (this.composingTemp.attachmentBitmap != null)
          message.setImage(this.composingTemp.attachmentBitmap);
        Util.sendMMS(this.composeView.context, this.composeView.settings, message, this.composingTemp.threadId);
      }
      else
      {
        Message message = new Message(this.composingTemp.body, this.composingTemp.number);
        message.setType(0);
        message.setImage(this.composingTemp.attachmentBitmap);
        // An empty body is replaced by a single space before sending.
        if (TextUtils.isEmpty(message.getText()))
          message.setText(" ");
        // threads kept in the app's own database are not tied to a system thread id
        long threadId = !this.composeView.group.isSaveToDb() ? this.composingTemp.threadId : -1L;
        Util.sendMMS(this.composeView.context, this.composeView.settings, message, threadId);
      }
    }
    this.composeView.updateUI();
  }
}
