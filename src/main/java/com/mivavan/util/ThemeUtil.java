/*
 * Resolves one attribute against the context's current theme, either as a color or as a resource
 * id. It returns 0 when the theme does not set the attribute.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtil {
	public static int getColor(Context ctx, int attr) {
		int colorAttr[] = new int[] { attr };
		final TypedArray a = ctx.getTheme().obtainStyledAttributes(colorAttr);
		int colorValue = a.getColor(0, 0);
		a.recycle();
		return colorValue;
	}

	public static int getResId(Context ctx, int attr) {
		int colorAttr[] = new int[] { attr };
		final TypedArray a = ctx.getTheme().obtainStyledAttributes(colorAttr);
		int colorValue = a.getResourceId(0, 0);
		a.recycle();
		return colorValue;
	}
}
