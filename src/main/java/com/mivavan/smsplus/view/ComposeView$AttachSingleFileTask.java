package com.mivavan.smsplus.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Util;

/**
 * Loads one picked image in the background. The stored path is reported through progress before
 * the bitmap reaches the UI.
 */
class ComposeView$AttachSingleFileTask extends AsyncTask<Uri, Object, Bitmap>
{
  final ComposeView composeView;

  ComposeView$AttachSingleFileTask(ComposeView composeView)
  {
    this.composeView = composeView;
  }

  protected Bitmap doInBackground(Uri... uris)
  {
    try
    {
      Uri uri = uris[0];
      Bitmap bitmap = Util.getMmsImage(this.composeView.context, -1L, uri.toString(), true);
      if (bitmap != null)
      {
        String savedPath = "";
        // Only groups saved to the app's database copy the bitmap to a file; others keep an empty
        // path.
        if (this.composeView.group.isSaveToDb())
          savedPath = BitmapUtil.saveBitmap(bitmap);
        publishProgress(new Object[] { uri, savedPath });
      }
      return bitmap;
    }
    catch (Throwable ignored)
    {
    }
    // Any failure yields null, which shows a toast.
    return null;
  }

  protected void onPostExecute(Bitmap bitmap)
  {
    if (bitmap == null)
    {
      Toast.makeText(this.composeView.context, 2131165285, 0).show();
    }
    else
    {
      this.composeView.setAttachmentBitmap(bitmap);
      this.composeView.setAttachmentThumb(bitmap);
      // The loading state is cleared only on success.
      this.composeView.clearLoading(true);
    }
  }

  protected void onProgressUpdate(Object... values)
  {
    super.onProgressUpdate(values);
    Uri uri = (Uri)values[0];
    String path = (String)values[1];
    // fall back to the picked uri when the image was not saved locally
    if (TextUtils.isEmpty(path))
      path = uri.toString();
    this.composeView.setAttachmentData(path, "image/JPEG");
  }
}
