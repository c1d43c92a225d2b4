/*
 * Supplies contact list icons to the shared ImageLoader by converting each Conv's icon drawable to
 * a Bitmap, and lets a Boolean tag on the ImageView decide whether the result is shown.
 */
package com.mivavan.smsplus.ui.compose;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.util.BitmapUtil;

class ContactsImageLoader extends ImageLoader {

    final ContactsAdapter adapter;
    final Context context;

    ContactsImageLoader(ContactsAdapter adapter, Context context, int i,
                        Context context2) {
        super(context, i);
        this.adapter = adapter;
        this.context = context2;
    }

    @Override
    protected Bitmap processBitmap(java.lang.Object data) {
        // Data must be a Conv, or the cast throws ClassCastException; the icon comes from the
        // second constructor context.
        Conv conv = (Conv) data;
        return BitmapUtil
                .drawableToBitmap(conv.getIcon(context,
                        -1));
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
        // A Boolean tag decides display; a missing or non-Boolean tag defers to the superclass.
        if (flag instanceof Boolean) {
            return ((Boolean) imageView.getTag()).booleanValue();
        }
        return super.shouldDisplayBitmap(imageView);
    }
}
