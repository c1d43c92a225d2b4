/*
 * Chooses the analytics backend in onCreate: AnalyticProxyImpl is loaded by name, and on any
 * failure the no-op DummyAnalytic is used instead. The chosen proxy goes into the static mProxy,
 * which sendEvent and sendScreen forward to, so those must not be called before onCreate. The API
 * flags are computed once, when the class loads.
 */
package com.mivavan.analytics;

import android.app.Application;
import android.os.Build;

public class AnalyticApp extends Application {
    static AnalyticProxy mProxy;
    public static final boolean API10 = Build.VERSION.SDK_INT >= 10;
    public static final boolean API11 = Build.VERSION.SDK_INT >= 11;
    public static final boolean API14 = Build.VERSION.SDK_INT >= 14;
    public static final boolean API16 = Build.VERSION.SDK_INT >= 16;
    public static final boolean API17 = Build.VERSION.SDK_INT >= 17;
    public static final boolean API18 = Build.VERSION.SDK_INT >= 18;
    public static final boolean API19 = Build.VERSION.SDK_INT >= 19;
    public static final boolean API21 = Build.VERSION.SDK_INT >= 21;

    static class DummyAnalytic implements AnalyticProxy {

        final AnalyticApp app;

        DummyAnalytic(AnalyticApp application) {
            app = application;
        }

        @Override
        public void setApplication(Application application) {

        }

        @Override
        public void sendEvent(String category, String action, String label) {

        }

        @Override
        public void sendScreen(Object firstActivity) {

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticProxy proxy = null;
        try {
            Class<?> klass = Class.forName("com.mivavan.analytics.AnalyticProxyImpl");
            // Needs an accessible no-argument constructor; a missing class, a failed construction
            // or a failed cast is caught below.
            proxy = (AnalyticProxy) klass.newInstance();
        } catch (Throwable ex) {
            proxy = new DummyAnalytic(this);
        }
        setAnalyticProxy(proxy);
        try {
            // Loads AsyncTask's class here, on the main thread where Application.onCreate runs;
            // any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {
        }
    }

    public void sendEvent(String category, String action, String label) {
        mProxy.sendEvent(category, action, label);
    }

    public void sendScreen(Object firstActivity) {
        mProxy.sendScreen(firstActivity);
    }

    public void setAnalyticProxy(AnalyticProxy proxy) {
        // A null proxy is ignored, and the current one is kept.
        if (proxy != null) {
            proxy.setApplication(this);
            mProxy = proxy;
        }
    }
}
