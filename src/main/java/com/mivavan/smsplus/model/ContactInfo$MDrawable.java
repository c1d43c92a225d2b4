package com.mivavan.smsplus.model;

import android.graphics.drawable.DrawableContainer;

/**
 * Carries only a resource id and a color for an icon resolved elsewhere.
 */
public class ContactInfo$MDrawable extends DrawableContainer {
    public int resId;
    public int color;

    public ContactInfo$MDrawable(int resId, int color) {
        this.resId = resId;
        this.color = color;
    }
}
