/*
 * Draws a filled circle as large as the view's shorter side allows and, when built as checked, a
 * white ring inside it. Colour, checked state and listener are fixed in the constructor, so
 * changing any of them takes a new swatch. The view registers itself as its own click listener and
 * forwards each click to the OnColorSelectedListener it was given.
 */
package com.mivavan.smsplus.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One round colour choice of the picker. A tap hands its colour to the listener; the chosen
 * colour is drawn with a white ring.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final boolean mChecked;
    private final OnColorSelectedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mChecked = checked;
        mListener = listener;
        setOnClickListener(this);
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the shorter side, so the circle stays inside a non-square view: a
        // 60 by 48 view gives r = 24.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
        if (mChecked) {
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is a fifth of the radius and the ring sits at 0.6 of it: for r = 24 the
            // ring is centred at 14.4 with width 4.8, spanning 12 to 16.8, well inside the fill.
            mPaint.setStrokeWidth(r / 5f);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 0.6f, mPaint);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(mColor);
        }
    }
}
