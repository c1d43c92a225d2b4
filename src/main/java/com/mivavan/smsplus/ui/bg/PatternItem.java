/*
 * Holds one grid cell's data: pattern index, drawable resource, inverter value and whether it is
 * the current selection.
 */
package com.mivavan.smsplus.ui.bg;

class PatternItem {
    boolean checked;
    int patternId;
    public int patternResId;
    int inverter;
    final PatternBackground background;

    PatternItem(PatternBackground backgro) {
        background = backgro;
    }
}
