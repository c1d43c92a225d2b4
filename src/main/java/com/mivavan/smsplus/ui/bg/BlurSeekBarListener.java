/*
 * Drives the blur preview from the seek bar. Each progress change and the end of a drag repost the
 * shared BlurRunnable on PhotoBackground's handler, and the start of a drag refreshes the bottom
 * layout and shows the thumbnail.
 */
package com.mivavan.smsplus.ui.bg;

import android.view.View;
import android.widget.SeekBar;

class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final PhotoBackground background;

    BlurSeekBarListener(PhotoBackground b){
        background = b;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Any pending blur is dropped before a new one is queued, so rapid slider moves collapse
        // into a single pending run.
        background.mHandler.removeCallbacks(background.mBlurRunnable);
        background.mHandler.post(background.mBlurRunnable);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        background.refreshBottomLayout();
        background.mThumbView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        background.mHandler.removeCallbacks(background.mBlurRunnable);
        background.mHandler.post(background.mBlurRunnable);
    }
}
