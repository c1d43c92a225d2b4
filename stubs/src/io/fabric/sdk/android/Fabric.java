package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which is not served: with() starts the given kits once. For Crashlytics it
 * puts in a default uncaught-exception handler that logs the crash through Crashlytics and then
 * hands it to the handler that was there before, as the real kit does.
 */
public class Fabric {

    private static Fabric singleton;

    public static Fabric with(Context context, Object... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric();
                for (Object kit : kits) {
                    if (kit instanceof Crashlytics) {
                        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread thread, Throwable ex) {
                                Crashlytics.logException(ex);
                                if (previous != null) {
                                    previous.uncaughtException(thread, ex);
                                }
                            }
                        });
                    }
                }
            }
        }
        return singleton;
    }
}
