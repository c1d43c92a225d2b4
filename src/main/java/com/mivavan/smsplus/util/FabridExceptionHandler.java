/*
 * Reports uncaught exceptions to Crashlytics, tagged with the current language code, and can then
 * end the process. The exception goes to the helper's handler when one is set; otherwise it is
 * logged with Crashlytics.logException. With shouldKill set, it schedules a relaunch of
 * MainActivity unless the previous crash was within the last hour, then records the crash time and
 * kills the process.
 */
package com.mivavan.smsplus.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.util.LocaleUtil;
import com.mivavan.util.PrefUtils;
import com.crashlytics.android.Crashlytics;

class FabridExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper helper;
    Context mContext = null;
    boolean shouldKill = false;

    public FabridExceptionHandler(FabricHelper helper,
                                  Context context, boolean shouldKill) {
        this.helper = helper;
        this.mContext = context;
        this.shouldKill = shouldKill;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        try {
            Crashlytics.setString("language", " " + LocaleUtil.getLangCode(mContext));
            if (helper.mFabricHandler != null) {
                helper.mFabricHandler.uncaughtException(thread, ex);
            } else {
                Crashlytics.logException(ex);
            }

            if (shouldKill) {
                final long lastCrash = PrefUtils.getLong(mContext, "last_crash_timestamp", 0);
                // 3600000 ms is one hour; if the last crash was 30 minutes ago, no relaunch is
                // scheduled, which keeps repeated crashes from restarting the app in a loop.
                if (System.currentTimeMillis() - lastCrash > 3600000) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request
                    // code before making a new one.
                    PendingIntent launch = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, launch);
                }
                // Stored even when no relaunch was scheduled, so crashes less than an hour apart
                // keep suppressing the relaunch.
                PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
