package com.mivavan.smsplus.backup.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The backup settings, kept in the app's default shared preferences under the keys of Keys.
 */
public class Preferences {

    public enum Keys {
        INCOMING_TIMEOUT_SECONDS("incoming_timeout_seconds"),
        REGULAR_TIMEOUT_SECONDS("regular_timeout_seconds"),
        APP_LOG_DEBUG("app_log_debug");

        public final String key;

        Keys(String key) {
            this.key = key;
        }
    }

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Whether the backup's mail library logs for debugging; off unless set.
     */
    public boolean isAppLogDebug() {
        return preferences.getBoolean(Keys.APP_LOG_DEBUG.key, false);
    }
}
