package com.mivavan.smsplus.cache;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.mivavan.util.AsyncTaskCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads list thumbnails off the UI thread. Subclasses turn a row's data into a bitmap in
 * processBitmap; results are kept in a memory cache keyed by the data's string form, and a view
 * only gets the bitmap of the data it was last asked to show.
 */
public abstract class ImageLoader {

    protected final Context mContext;
    protected final int mImageSize;
    private LruCache<String, Bitmap> mMemoryCache;
    private final Map<ImageView, Object> mPending = new WeakHashMap<>();
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    /**
     * Makes a memory cache of the given share (0.05 to 0.8) of the heap.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        float percent = Math.max(0.05f, Math.min(memCacheSizePercent, 0.8f));
        int kb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void loadImage(Object data, final ImageView imageView) {
        if (data == null || imageView == null) {
            return;
        }
        final String key = String.valueOf(data);
        Bitmap cached = mMemoryCache != null ? mMemoryCache.get(key) : null;
        synchronized (mPending) {
            mPending.put(imageView, data);
        }
        if (cached != null) {
            if (shouldDisplayBitmap(imageView)) {
                imageView.setImageBitmap(cached);
            }
            return;
        }
        imageView.setImageDrawable(null);
        final Object request = data;
        new AsyncTaskCompat<Object, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... params) {
                synchronized (mPauseLock) {
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                Bitmap bitmap = null;
                try {
                    bitmap = processBitmap(params[0]);
                } catch (Throwable ignored) {
                }
                if (bitmap != null && mMemoryCache != null) {
                    mMemoryCache.put(key, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                Object current;
                synchronized (mPending) {
                    current = mPending.get(imageView);
                }
                // The view may have been recycled for another row meanwhile.
                if (bitmap != null && current == request && shouldDisplayBitmap(imageView)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeParalel(data);
    }

    /**
     * Holds back (true) or lets go (false) the loads, e.g. while a list is flung.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    protected boolean shouldDisplayBitmap(ImageView imageView) {
        return true;
    }

    protected abstract Bitmap processBitmap(Object data);
}
