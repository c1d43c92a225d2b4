/*
 * Restyles the indicator's tab views with a stored typeface and colour list. Each setter stores
 * its value and restyles the existing tabs, and notifyDataSetChanged restyles again after the
 * superclass rebuilds them, so new tabs keep the style. A null value leaves that property as the
 * superclass set it.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

/**
 * Tab page indicator whose tabs use the app's font and an optional text colour list.
 */
public class TabPageIndicatorFont extends TabPageIndicator {

    private Typeface mTypeface;
    private ColorStateList mColorStateList;

    public TabPageIndicatorFont(Context context) {
        super(context);
    }

    public TabPageIndicatorFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        applyStyle();
    }

    public void setColorStateList(ColorStateList colorStateList) {
        mColorStateList = colorStateList;
        applyStyle();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applyStyle();
    }

    private void applyStyle() {
        // Every child of the tab layout is cast to TextView, so this relies on the tabs being text
        // views.
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            if (mTypeface != null) tab.setTypeface(mTypeface);
            if (mColorStateList != null) tab.setTextColor(mColorStateList);
        }
    }
}
