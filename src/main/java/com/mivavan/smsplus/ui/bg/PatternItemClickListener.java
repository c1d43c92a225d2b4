/*
 * Handles a tap in the pattern grid by starting a new thread that runs ApplyPatternRunnable for
 * the tapped position, so the bitmap and palette work run off the calling thread.
 */
package com.mivavan.smsplus.ui.bg;

import android.view.View;
import android.widget.AdapterView;

class PatternItemClickListener implements AdapterView.OnItemClickListener {
    final PatternBackground background;

    PatternItemClickListener(PatternBackground backgro){
        background = backgro;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        new Thread(new ApplyPatternRunnable(this,position)).start();
    }



}
