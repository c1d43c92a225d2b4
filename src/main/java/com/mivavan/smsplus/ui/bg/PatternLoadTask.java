/*
 * Builds the pattern grid's data in the background from two parallel typed arrays, pattern
 * drawables and inverter values, both read at the same index. When it finishes, it installs a new
 * PatternAdapter on the grid.
 */
package com.mivavan.smsplus.ui.bg;

import android.content.res.TypedArray;
import android.os.AsyncTask;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

class PatternLoadTask extends AsyncTask<Void, Void, ArrayList> {
    final PatternBackground background;

    PatternLoadTask(PatternBackground patternBg){
        background = patternBg;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        ArrayList datas = null;
        TypedArray patterns = null;
        TypedArray patternInvers = null;
        try {
            patterns = background.getResources().obtainTypedArray(R.array.back_patterns);
            patternInvers = background.getResources().obtainTypedArray(R.array.back_pattern_inverts);
            final int count = patterns.length();
            datas = new ArrayList();
            for (int i = 0; i < count; i++) {
                PatternItem item = new PatternItem(background);
                // A saved photo sets the type to -1 in SaveBackgroundTask, so in that case no item
                // is checked.
                item.checked = background.getParent().getNotifiable().backgroundType == i;
                item.patternResId = patterns.getResourceId(i, R.drawable.image_1);
                item.patternId = i;
                // The inverter array is indexed like the pattern array, so it needs at least as
                // many entries; an undefined entry reads as 0.
                item.inverter = patternInvers.getInt(i,0);
                datas.add(item);
            }
        } catch (Throwable t) {
            // Any failure yields null, not a partial list, and the finally block still recycles
            // both arrays.
            datas = null;
        } finally {
            if (patterns != null) {
                patterns.recycle();
            }
            if (patternInvers != null) {
                patternInvers.recycle();
            }
        }
        return datas;
    }

    protected void onPostExecute(ArrayList result) {
        try {
            background.mData = new ArrayList<PatternItem>();
            // When loading failed, result is null and addAll throws; the empty catch swallows
            // this, and the grid keeps no adapter.
            background.mData.addAll(result);
            background.mPatternAdapter = new PatternAdapter(background,background.mData);
            background.mGridView.setAdapter(background.mPatternAdapter);
        } catch (Throwable t) {
        }
    }

}
