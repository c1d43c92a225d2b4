/*
 * Turns the app's night-mode flag on or off when a broadcast arrives with one of two action
 * strings. A null intent, an empty action or any other action leaves the flag unchanged.
 */
package com.mivavan.smsplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mivavan.smsplus.util.CONFIG;

public class TaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if ("com.mivavan.smsplus.ACTION_START_NIGHT_MODE".equals(action)) {
                    handleStartNightMode(context);
                } else if ("com.mivavan.smsplus.ACTION_END_NIGHT_MODE".equals(action)) {
                    handleEndNightMode(context);
                }
            }
        }
    }

    /**
     * Repeated start broadcasts only set the flag to true again, so duplicates are harmless.
     */
    private void handleStartNightMode(Context context) {

        CONFIG.NIGHT_MODE.setInNightMode(context, true);
    }
    /**
     * Ending works even if night mode was never started.
     */
    private void handleEndNightMode(Context context) {
        CONFIG.NIGHT_MODE.setInNightMode(context, false);
    }
}
