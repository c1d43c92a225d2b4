package com.mivavan.smsplus.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Small view helpers shared by the screens.
 */
public class ViewUtil {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
