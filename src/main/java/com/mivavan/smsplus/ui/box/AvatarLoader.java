package com.mivavan.smsplus.ui.box;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;
import android.widget.ImageView;

import com.mivavan.smsplus.model.ContactInfo;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.util.AsyncTaskCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads conversation avatars off the UI thread, like cache.ImageLoader but for Drawables.
 * Subclasses build a conversation's drawable in processBitmap; results are cached by the
 * conversation's cache key, and cacheIcon lets another thread fill the cache ahead.
 */
public abstract class AvatarLoader {

    protected final Context mContext;
    protected final int mImageSize;
    private LruCache<String, Drawable> mMemoryCache = new LruCache<>(200);
    private final Map<ImageView, Conv> mPending = new WeakHashMap<>();
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;

    public AvatarLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    /**
     * Sizes the cache to the given share of the heap, counting each avatar as imageSize squared
     * pixels.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        long bytes = (long) (memCacheSizePercent * Runtime.getRuntime().maxMemory());
        long perIcon = Math.max(1L, 4L * mImageSize * mImageSize);
        mMemoryCache = new LruCache<>((int) Math.max(16, Math.min(1000, bytes / perIcon)));
    }

    public void cacheIcon(Conv conv, Drawable drawable) {
        if (conv != null && drawable != null) {
            mMemoryCache.put(conv.getCacheKey(), resolve(drawable));
        }
    }

    /**
     * ContactInfo hands out its last fallback as an MDrawable holding only an icon and a colour:
     * the icon is tinted by multiplying it with the colour.
     */
    private Drawable resolve(Drawable drawable) {
        if (drawable instanceof ContactInfo.MDrawable) {
            ContactInfo.MDrawable icon = (ContactInfo.MDrawable) drawable;
            Drawable resolved = ContextCompat.getDrawable(mContext, icon.resId).mutate();
            resolved.setColorFilter(icon.color, PorterDuff.Mode.MULTIPLY);
            return resolved;
        }
        return drawable;
    }

    public void loadImage(final Conv conv, final ImageView imageView) {
        if (conv == null || imageView == null) {
            return;
        }
        synchronized (mPending) {
            mPending.put(imageView, conv);
        }
        Drawable cached = mMemoryCache.get(conv.getCacheKey());
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setImageDrawable(null);
        new AsyncTaskCompat<Conv, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Conv... params) {
                synchronized (mPauseLock) {
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                Drawable drawable = processBitmap(params[0]);
                if (drawable != null) {
                    drawable = resolve(drawable);
                    cacheIcon(params[0], drawable);
                }
                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                Conv current;
                synchronized (mPending) {
                    current = mPending.get(imageView);
                }
                // The view may have been recycled for another row meanwhile.
                if (drawable != null && current == conv) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.executeParalel(conv);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    protected abstract Drawable processBitmap(Object data);
}
