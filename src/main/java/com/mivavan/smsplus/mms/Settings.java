/*
 * Holds the MMS connection settings (MMSC, proxy and port) read from preferences in one shared
 * instance. get builds it on the first call and rebuilds it only when reload is true, so
 * preference edits show up only after a reloading call.
 */
package com.mivavan.smsplus.mms;

import android.content.Context;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.PrefUtils;

public class Settings {

    private static Settings settings;
    private String mmsc;
    private String mmsProxy;
    private String mmsPort;

    private Settings() {

    }

    public static Settings get(Context context) {
        return get(context, false);
    }

    /**
     * When reload is true the shared instance is replaced by a fresh read, even if one already
     * exists.
     */
    public static Settings get(Context context, boolean reload) {
        if (settings == null || reload) {
            settings = init(context);
        }
        return settings;
    }

    private static Settings init(Context context) {
        Settings settings = new Settings();
        // The third argument is the fallback used when the preference is unset.
        settings.mmsc = PrefUtils.getString(context, R.string.pref_key_mms_mmsc, "");
        settings.mmsProxy = PrefUtils.getString(context, R.string.pref_key_mms_mmsproxy, "");
        settings.mmsPort = PrefUtils.getString(context, R.string.pref_key_mms_port, "");
        return settings;
    }

    public String getMmsPort() {
        return mmsPort;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsc() {
        return mmsc;
    }
}
