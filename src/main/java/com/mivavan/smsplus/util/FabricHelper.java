/*
 * Sets up Crashlytics and installs a default uncaught-exception handler that forwards crashes to
 * it, then restarts the app at most once an hour and kills the process. get keeps one shared
 * instance built with the first context passed. setup must run on that instance before the handler
 * chain exists. report logs a caught throwable under a tag naming its source.
 */
package com.mivavan.smsplus.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.util.LocaleUtil;

public class FabricHelper {
    private static FabricHelper ourInstance = null;
    Thread.UncaughtExceptionHandler mFabricHandler;
    private Context context;

    private FabricHelper() {
    }

    public FabricHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the same instance and ignore their context argument.
     */
    public static FabricHelper get(Context context) {

        synchronized (FabricHelper.class) {
            if (ourInstance == null) {
                ourInstance = new FabricHelper(context);
            }
        }

        return ourInstance;
    }

    /**
     * The tag joins the source's simple class name and customTag with a dot, so a MainActivity
     * source and "load" give "MainActivity.load"; a null source leaves customTag alone. t must not
     * be null, since its stack trace is printed.
     */
    public static void report(Object source, String customTag, Throwable t) {

        String tag;
        if (source != null) {
            tag = source.getClass().getSimpleName() + "." + customTag;
        } else {
            tag = customTag;
        }

        Crashlytics.setString("Source", tag);
        Crashlytics.logException(t);
        t.printStackTrace();
    }

    public void setup() {

        // The no-op handler goes in before Fabric.with so that mFabricHandler, read right after it, is
        // never the handler that was default before setup.
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler());

        Fabric.with(context, new Crashlytics());

        // Captured before the replacement below, so later crashes can still reach the handler that
        // Fabric.with installed.
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabridExceptionHandler(context, true));
    }

    // Handler that ignores the exception
    class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
        }
    }

    class FabridExceptionHandler implements Thread.UncaughtExceptionHandler {
        Context mContext = null;
        boolean shouldKill = false;

        public FabridExceptionHandler(Context context, boolean shouldKill) {
            mContext = context;
            this.shouldKill = shouldKill;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            try {
                Crashlytics.setString("language", " " + LocaleUtil.getLangCode(mContext));
                // Forwarding to the captured handler lets Crashlytics record the crash;
                // logException is used only when no handler was captured.
                if (mFabricHandler != null) {
                    mFabricHandler.uncaughtException(thread, ex);
                } else {
                    Crashlytics.logException(ex);
                }

                if (shouldKill) {
                    // Restart MainActivity unless the last crash was less than an hour ago
                    long lastTS = PrefUtils.getLong(mContext, "last_crash_timestamp", 0);
                    // 3600 * 1000 is one hour in milliseconds. With no earlier crash lastTS is 0,
                    // so the first crash schedules a restart. A crash 30 minutes after the last
                    // one gives 1,800,000 ms, which is not over the limit, so there is no restart.
                    if (System.currentTimeMillis() - lastTS > 3600 * 1000) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The alarm is held by the system, so it can start MainActivity after this
                        // process is killed below. FLAG_CANCEL_CURRENT replaces any pending intent
                        // left with the same request code.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    }

                    // Written on every killing crash, whether or not a restart was scheduled, so
                    // crashes that keep coming less than an hour apart never restart the app.
                    PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());

                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

            } catch (Exception e) {
                // A failure in any step, including the restart, is only printed, and the handler
                // then returns without killing the process if the kill was not reached.
                e.printStackTrace();
            }

        }
    }
}
