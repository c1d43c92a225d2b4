package com.mivavan.smsplus.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mivavan.smsplus.cache.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

    @Test
    public void statusBarTakesTheTintOnlyOnceEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int before = activity.getWindow().getStatusBarColor();
        SystemBarTintManager tint = new SystemBarTintManager(activity);
        tint.setStatusBarTintColor(Color.RED);
        assertEquals(before, activity.getWindow().getStatusBarColor());
        tint.setStatusBarTintEnabled(true);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        tint.setStatusBarAlpha(0.2f);
        assertEquals(Math.round(255 * 0.2f), Color.alpha(activity.getWindow().getStatusBarColor()));
    }

    @Test
    public void backgroundTransformFitsTheDisplayKeepingProportions() {
        BitmapTransform transform = new BitmapTransform(100, 200);
        Bitmap big = transform.transform(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        assertEquals(100, big.getWidth());
        assertEquals(50, big.getHeight());
        Bitmap small = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        assertSame(small, transform.transform(small));
    }

    @Test
    public void imageLoaderShowsTheRowsLatestDataOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Bitmap first = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        final Bitmap second = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        ImageLoader loader = new ImageLoader(activity, 48) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return "a".equals(data) ? first : second;
            }
        };
        loader.addImageCache(activity.getFragmentManager(), 0.1f);
        ImageView view = new ImageView(activity);
        loader.setPauseWork(true);
        loader.loadImage("a", view);
        loader.loadImage("b", view);
        loader.setPauseWork(false);
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertSame(second, ((BitmapDrawable) view.getDrawable()).getBitmap());

        ImageView other = new ImageView(activity);
        loader.loadImage("a", other);
        assertSame(first, ((BitmapDrawable) other.getDrawable()).getBitmap());
    }
}
