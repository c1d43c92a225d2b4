/*
 * Blurs PhotoBackground's downscaled preview bitmap with the radius read from the blur seek bar
 * and shows the result in the thumbnail view.
 */
package com.mivavan.smsplus.ui.bg;

import android.graphics.Bitmap;

class BlurRunnable implements Runnable{
    final PhotoBackground background;

    BlurRunnable(PhotoBackground bg){
        this.background = bg;
    }

    @Override
    public void run() {
        int blurRadius = background.mBlurView.getProgress();
        Bitmap scaleBitmap = background.mScaleBitmap;
        scaleBitmap = background.blurBitmap(scaleBitmap, blurRadius);
        background.mThumbView.setImageBitmap(scaleBitmap);
    }
}
