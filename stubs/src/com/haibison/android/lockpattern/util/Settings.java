/*
 * Stand-in for the lock-pattern library's settings (com.haibison.android.lockpattern), which is
 * not served: it keeps the pattern (its SHA-1 string) in the app's shared preferences.
 */
package com.haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    public static class Security {
        private static final String PREFS = "lockpattern_security";
        private static final String KEY_AUTO_SAVE = "auto_save_pattern";
        private static final String KEY_PATTERN = "pattern";

        private static SharedPreferences prefs(Context context) {
            return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        /** Whether LockPatternActivity stores a newly created pattern itself. */
        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE, false);
        }

        /** The stored pattern (SHA-1 of its cells), or null when none was created. */
        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(KEY_PATTERN, null);
            return pattern != null ? pattern.toCharArray() : null;
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern != null ? new String(pattern) : null).apply();
        }

        public static boolean hasPattern(Context context) {
            return getPattern(context) != null;
        }
    }
}
