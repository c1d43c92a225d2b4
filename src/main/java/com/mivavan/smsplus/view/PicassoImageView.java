/*
 * Wraps a single full-size ImageView in a LinearLayout and acts as a Picasso Target, so Picasso
 * callbacks drive what the inner view shows. onPrepareLoad shows the placeholder and
 * onBitmapLoaded shows the result, each going to either the background or the image content
 * depending on isSetBackground. In background mode the bitmap is wrapped by processBitmap, which
 * applies the optional tile modes. When animated is true, each loaded bitmap fades in.
 */
package com.mivavan.smsplus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImageView extends LinearLayout implements Target {

    private ImageView imgView;

    /**
     * Read on every callback, so set it before starting a load; switching it mid-load splits the
     * placeholder and result across different slots.
     */
    public boolean isSetBackground = false;

    /**
     * Only used in background mode; a null axis keeps the BitmapDrawable's default tiling on that
     * axis.
     */
    public Shader.TileMode mTileModeX = null;
    public Shader.TileMode mTileModeY = null;

    public boolean animated = true;

    private AnimationSet animationSet;

    public PicassoImageView(Context context) {
        super(context);
        init();
    }

    public PicassoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PicassoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PicassoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleR) {
        super(context, attrs, defStyleAttr, defStyleR);
        init();
    }

    private void init() {
        imgView = new ImageView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imgView.setLayoutParams(params);
        addView(imgView, params);

        // The fade runs from fully transparent to opaque over 500 ms, since the duration set on
        // the AnimationSet applies to its children.
        animationSet = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0, 1);
        Animation scale = new ScaleAnimation(0, 1, 0, 1 ,0 ,0);
        animationSet.addAnimation(fadeIn);
        animationSet.setDuration(500);
    }

    private void setImageViewBackgroundCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            imgView.setBackgroundDrawable(drawable);
        } else {
            imgView.setBackground(drawable);
        }
    }

    /**
     * A failed load changes nothing, so whatever onPrepareLoad last set stays visible.
     */
    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (isSetBackground) {
            setImageViewBackgroundCompat(processBitmap(bitmap));
            // Clearing the image content lets the new background show through; the other branch
            // clears the background likewise, so a reused view never shows both.
            imgView.setImageResource(0);
        } else {
            imgView.setImageBitmap(bitmap);
            imgView.setBackgroundResource(0);
        }

        if (animated) {
            // The same AnimationSet is restarted on every successful load, not only the first.
            imgView.startAnimation(animationSet);
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        if (isSetBackground) {
            setImageViewBackgroundCompat(drawable);
        } else {
            imgView.setImageDrawable(drawable);
        }
    }

    /**
     * Wrapping with the view's Resources gives the drawable the display density; subclasses can
     * override to change how the background drawable is built.
     */
    protected BitmapDrawable processBitmap(Bitmap bitmap) {

        BitmapDrawable res = new BitmapDrawable(getResources(), bitmap);

        if (mTileModeX != null) {
            res.setTileModeX(mTileModeX);
        }

        if (mTileModeY != null) {
            res.setTileModeY(mTileModeY);
        }

        return res;
    }

    public void setScaleType(ImageView.ScaleType type) {
        imgView.setScaleType(type);
    }
}
