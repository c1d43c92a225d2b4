/*
 * Caps the total cache size at half the maximum heap, counted in KiB; for example, a 256 MiB heap
 * gives 262144 / 2 = 131072 KiB.
 */
package com.mivavan.smsplus;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache {

    public BitmapLruCache() {
        super((int) ((Runtime.getRuntime().maxMemory() / 1024)) / 2);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return sizeOf((String)key, (Bitmap)value);
    }

    protected int sizeOf(String key, Bitmap bitmap) {
        // A bitmap with 1000 rows of 4000 bytes counts as 4000000 / 1024 = 3906 KiB.
        if (bitmap != null)
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        else
            return 1;
    }
}
