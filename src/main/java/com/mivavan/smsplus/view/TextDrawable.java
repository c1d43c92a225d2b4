/*
 * Draws a filled oval or rectangle over its bounds with centred text. A Builder collects text
 * colour, font size, bold and typeface, then buildRound or buildRect makes the drawable, and one
 * builder can make several. A positive font size fixes the text size and gives an intrinsic size;
 * otherwise the text is sized at draw time from the bounds and the intrinsic size is -1, leaving
 * the size to the view.
 */
package com.mivavan.smsplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A round or rectangular drawable of one colour with a short text centred on it, e.g. the first
 * letter of a contact as an avatar, or the unread count beside the back arrow.
 */
public class TextDrawable extends Drawable {

    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final boolean mRound;
    private final int mFontSize;

    private TextDrawable(Builder builder, String text, int color, boolean round) {
        // Null text becomes empty, so drawing and measuring never see null.
        mText = text != null ? text : "";
        mRound = round;
        mFontSize = builder.fontSize;
        mShapePaint.setColor(color);
        mTextPaint.setColor(builder.textColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(builder.bold);
        mTextPaint.setTypeface(builder.font);
        // Zero or negative sizes leave the paint alone until draw sizes it from the bounds.
        if (mFontSize > 0) {
            mTextPaint.setTextSize(mFontSize);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (mRound) {
            canvas.drawOval(r.left, r.top, r.right, r.bottom, mShapePaint);
        } else {
            canvas.drawRect(r, mShapePaint);
        }
        if (mFontSize <= 0) {
            // Half the smaller side, recomputed on each draw so it follows the bounds: 96 by 64
            // gives 32 px text.
            mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        }
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs:
        // ascent -28 and descent 8 put the baseline 10 px below centre.
        float y = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.exactCenterX(), y, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Text width plus one font size of padding: 20 px of text at size 16 gives 36.
        return mFontSize > 0 ? (int) Math.ceil(mTextPaint.measureText(mText) + mFontSize) : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mFontSize > 0 ? mFontSize * 2 : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to both paints so shape and text fade together.
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mShapePaint.setColorFilter(cf);
        mTextPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Oval corners and faded colours leave pixels uncovered, so the drawable is not opaque.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        int textColor = Color.WHITE;
        /**
         * Any value of zero or less means the text is sized from the bounds at draw time.
         */
        int fontSize = -1;
        boolean bold;
        Typeface font;

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder useFont(Typeface typeface) {
            font = typeface;
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, true);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color, false);
        }
    }
}
