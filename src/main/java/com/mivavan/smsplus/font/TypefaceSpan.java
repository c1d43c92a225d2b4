/*
 * Span that gives text a fixed typeface, turns on subpixel text, and scales the paint's size.
 * Drawing and measuring apply the same changes, so the text is laid out at the size it is drawn.
 */
package com.mivavan.smsplus.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * style action bar title
 *
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private Typeface mTypeface;
    private float fontScale = 1;
    private int smallOneSize = 0;


    public TypefaceSpan(Context context, Typeface typeface, float fontScale) {
        mTypeface = typeface;
        this.fontScale = fontScale;
    }

    public void setSmallOneSize(int size) {
        smallOneSize = size;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(mTypeface);

        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        // The new size is (size − smallOneSize) × fontScale. For example, 40 px with small size 4
        // and scale 1.5 gives (40 − 4) × 1.5 = 54 px.
        textPaint.setTextSize(textPaint.getTextSize() * fontScale - smallOneSize * fontScale);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(mTypeface);

        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(textPaint.getTextSize() * fontScale - smallOneSize * fontScale);
    }
}
