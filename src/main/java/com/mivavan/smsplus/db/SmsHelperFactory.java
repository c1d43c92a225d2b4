package com.mivavan.smsplus.db;

import android.content.Context;

/**
 * Hands out an SmsHelper bound to the application context, so a helper kept in a field does not
 * hold on to an Activity.
 */
public final class SmsHelperFactory {

    private SmsHelperFactory() {
    }

    public static SmsHelper get(Context context) {
        Context app = context.getApplicationContext();
        return new SmsHelper(app != null ? app : context);
    }
}
