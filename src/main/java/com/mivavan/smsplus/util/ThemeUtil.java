/*
 * Reads a single attribute from the context's current theme, either as a color or as a resource
 * id. The TypedArray is recycled after each read, and 0 is returned when the theme does not define
 * the attribute.
 */
package com.mivavan.smsplus.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtil {
    public static int getColor(Context c, int attributeId) {
        TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attributeId});
        int colot = a.getColor(0, 0);
        a.recycle();
        return colot;
    }

    public static int getResId(Context c, int attributeId) {
        TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attributeId});
        int rs = a.getResourceId(0, 0);
        a.recycle();
        return rs;
    }
}
