/*
 * A message being composed, carrying an attachment image and its thumbnail.
 */
package com.mivavan.smsplus.model;

import android.graphics.Bitmap;

public class ComposingMess extends Mess {
    public Bitmap attachmentBitmap;
    public Bitmap attachmentThumb;
}
