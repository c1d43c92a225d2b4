package com.mivavan.smsplus.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.smsplus.util.AsyncTaskCompat;
import com.mivavan.smsplus.util.Util;

/**
 * Loads the draft's attachment image off the UI thread. On success it sets both the bitmap and the
 * thumbnail; a null result shows a toast.
 */
class ComposeView$4 extends AsyncTaskCompat<Void, Void, Bitmap>
{
  final ComposeView composeView;

  ComposeView$4(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  protected Bitmap doInBackground(Void... voids)
  {
    Bitmap bitmap = Util.getMmsImage(this.composeView.context, this.composeView.mComposing.attachmentId, this.composeView.mComposing.attachmentData, true);
    // an image stored only as an MMS part gets its part uri as attachment data
    if ((TextUtils.isEmpty(this.composeView.mComposing.attachmentData)) && (this.composeView.mComposing.attachmentId > 0L) && (bitmap != null))
      this.composeView.mComposing.attachmentData = ("content://mms/part/" + this.composeView.mComposing.attachmentId);
    return bitmap;
  }

  protected void onPostExecute(Bitmap bitmap)
  {
    // Bitmap and thumbnail are set only when loading succeeded.
    if (bitmap != null)
    {
      this.composeView.setAttachmentBitmap(bitmap);
      this.composeView.setAttachmentThumb(bitmap);
    }
    else
    {
      Toast.makeText(this.composeView.context, 2131165285, 0).show();
    }
    super.onPostExecute(bitmap);
  }
}
