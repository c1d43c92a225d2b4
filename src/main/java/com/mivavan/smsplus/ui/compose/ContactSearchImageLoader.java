/*
 * Supplies contact search icons to the shared ImageLoader: processBitmap turns a ConvItem into a
 * Bitmap, and shouldDisplayBitmap lets a Boolean tag on the target ImageView decide whether the
 * bitmap is shown.
 */
package com.mivavan.smsplus.ui.compose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.util.BitmapUtil;

class ContactSearchImageLoader extends ImageLoader {

    final ContactSearchAdapter adapter;
    final Context context;

    ContactSearchImageLoader(ContactSearchAdapter adapter, Context context, int i,
                             Context context2) {
        super(context, i);
        this.adapter = adapter;
        // The second context, not the one passed to the superclass, serves the resource and icon
        // lookups below.
        this.context = context2;
    }

    @Override
    protected android.graphics.Bitmap processBitmap(java.lang.Object data) {
        ConvItem item = (ConvItem) data;
        // Dummy items get a gray default bitmap instead of an icon looked up from the item.
        if (item.dummy) {
            Bitmap defaultBitmap = BitmapUtil.getBitMapDefault(context, Color.GRAY);

            return new BitmapDrawable(context.getResources(), defaultBitmap).getBitmap();
        } else {
            return BitmapUtil
                    .drawableToBitmap(item.getIcon(context,
                            -1));
        }
    }

    @Override
    protected boolean shouldDisplayBitmap(ImageView imageView) {
        if (imageView == null) {
            return super.shouldDisplayBitmap(imageView);
        }
        Object flag = imageView.getTag();
        if (flag == null) {
            return super.shouldDisplayBitmap(imageView);
        }
        // A Boolean tag overrides the superclass decision; a missing or other tag falls back to
        // it.
        if (flag instanceof Boolean) {
            return ((Boolean) imageView.getTag()).booleanValue();
        }
        return super.shouldDisplayBitmap(imageView);
    }
}
