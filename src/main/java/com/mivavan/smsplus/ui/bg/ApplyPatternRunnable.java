/*
 * Applies the pattern at a tapped grid position to the parent screen's personalized attributes,
 * returns them as the activity result and closes the activity. It runs on a thread started by
 * PatternItemClickListener and reads the item from the PatternBackground's data list. It deletes
 * any earlier background file, copies the item's inverter value and computes a palette colour from
 * the pattern bitmap. Any error, including running out of memory while decoding, is reported
 * through FabricHelper and not thrown.
 */
package com.mivavan.smsplus.ui.bg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.FileUtil;

class ApplyPatternRunnable implements Runnable {
    final PatternItemClickListener listener;
    final int position;

    ApplyPatternRunnable(PatternItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            try {
                final PatternItem item = (PatternItem) listener.background.mData.get(position);
                PersonalizedAttr pattn = listener.background.getParent().getNotifiable();
                // The grid position becomes the background type index; PatternLoadTask marks an
                // item as checked when this value equals the item's index.
                pattn.backgroundType = position;
                FileUtil.deleteFile(pattn.backgroundUrl);
                Intent intent = new Intent();
                pattn.inverter = item.inverter;
                if (pattn instanceof NumberOptions)
                    intent.putExtra("_option", (NumberOptions) pattn);
                else if (pattn instanceof Group)
                    intent.putExtra("mGroup", (Group) pattn);

                TypedArray patterns = listener.background.getActivity().getResources().obtainTypedArray(2131230731);
                // The drawable is looked up by the stored type, so it is the tapped pattern; an
                // index with no resource in the typed array falls back to the default resource
                // given here.
                Drawable drawable = listener.background.getActivity().getResources().getDrawable(patterns.getResourceId(pattn.backgroundType, 2130838982));
                Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                pattn.paletteColor = PersonalizedHelper.getPaletteColor(PersonalizedHelper.getPalette(b));
                // The typed array is recycled only after its resource id has been read.
                patterns.recycle();
                listener.background.getActivity().setResult(Activity.RESULT_OK, intent);
                listener.background.getActivity().finish();
            } catch (OutOfMemoryError e) {
                FabricHelper.report(listener.background, "Runable", e);
            }

        } catch (Throwable t) {
            FabricHelper.report(listener.background,"Runable",t);
        }
    }
}
