package com.mivavan.smsplus.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar of an activity. Once enabled, the colour (with its alpha) is applied to
 * the window's status bar (Lollipop and later).
 */
public class SystemBarTintManager {

    private final Window mWindow;
    private boolean mStatusBarTintEnabled;
    private int mColor = Color.BLACK;
    private float mAlpha = 1f;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintEnabled = enabled;
        apply();
    }

    public void setStatusBarTintColor(int color) {
        mColor = color;
        apply();
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void setStatusBarAlpha(float alpha) {
        mAlpha = Math.max(0f, Math.min(alpha, 1f));
        apply();
    }

    private void apply() {
        if (!mStatusBarTintEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int alpha = Math.round(Color.alpha(mColor) * mAlpha);
        mWindow.setStatusBarColor(Color.argb(alpha, Color.red(mColor), Color.green(mColor), Color.blue(mColor)));
    }
}
