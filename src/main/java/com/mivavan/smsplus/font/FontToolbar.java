/*
 * Toolbar whose title and subtitle draw with the typeface FontFactory has cached and the scale
 * from CONFIG.getScaleText. Each non-empty text is wrapped in a TypefaceSpan over its full length,
 * and empty or null text is passed to Toolbar unchanged. The resource-id overloads resolve the
 * string and route through the CharSequence versions, so they get the same styling.
 */
package com.mivavan.smsplus.font;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.smsplus.util.CONFIG;

public class FontToolbar extends Toolbar {
    public FontToolbar(Context context) {
        super(context);
    }

    public FontToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(getContext().getString(resId));
    }

    /**
     * The subtitle span also gets a small-size value of 4, so it draws 4 × scale pixels smaller
     * than the scaled title. For example, at scale 1.5 it is 6 px smaller.
     */
    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            SpannableString ss = new SpannableString(subtitle);
            TypefaceSpan tfSpan = new TypefaceSpan(getContext(),
                    FontFactory.getInstance().getCacheTypeFace(),
                    CONFIG.getScaleText(getContext()));
            tfSpan.setSmallOneSize(4);
            ss.setSpan(tfSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setSubtitle(ss);
        } else {
            super.setSubtitle(subtitle);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    /**
     * The span is applied when the title is set. A typeface that FontFactory loads later only
     * shows after the title is set again.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            SpannableString ss = new SpannableString(title);

            ss.setSpan(new TypefaceSpan(getContext(), FontFactory.getInstance().getCacheTypeFace(),
                    CONFIG.getScaleText(getContext())), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(ss);
        } else {
            super.setTitle(title);
        }
    }
}
