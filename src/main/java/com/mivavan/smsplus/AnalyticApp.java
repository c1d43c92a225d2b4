/*
 * Picks an analytics backend when the application starts. It tries to create a class by name
 * through reflection and falls back to a do-nothing proxy if that fails or yields something that
 * is not an AnalyticProxy. The chosen proxy is bound to this application and kept in a static
 * field, and sendScreen forwards to it.
 */
package com.mivavan.smsplus;

import android.app.Application;
import android.os.Build;

public class AnalyticApp extends Application {

    public static final boolean API21 = Build.VERSION.SDK_INT >= 21;
    public static final boolean API19 = Build.VERSION.SDK_INT >= 19;
    public static final boolean API18 = Build.VERSION.SDK_INT >= 18;
    public static final boolean API17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean API14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean API10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    /**
     * Static, so one proxy serves the whole process; it stays null until onCreate runs
     * setAnalyticProxy.
     */
    static AnalyticProxy mProxy;

    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticProxy analytic = null;
        // Any failure, such as a missing class or a constructor error, is swallowed so startup
        // continues with the fallback.
        try {
            Object instance = Class.forName("com.mivavan.analytics.AnalyticProxyImpl").newInstance();
            if (instance instanceof AnalyticProxy) {
                analytic = (AnalyticProxy) instance;
            }
        } catch (Throwable ignored) {
        }

        if (analytic == null) {
            analytic = new DummyAnalytic(this);
        }

        setAnalyticProxy(analytic);
        preventReleaseCode();

    }

    private void preventReleaseCode() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable t) {}
    }

    public void sendScreen(Object cls) {
        mProxy.sendScreen(cls);
    }

    /**
     * Fallback used when no analytics class can be loaded; every call is accepted and dropped.
     */
    static class DummyAnalytic implements AnalyticProxy {

        final AnalyticApp app;

        DummyAnalytic(AnalyticApp app) {
            this.app = app;
        }

        @Override
        public void sendScreen(Object cls) {
            // nothing to do
        }

        @Override
        public void setApplication(Application app) {
            // nothing to do
        }

        @Override
        public void sendEvent(String category, String action, String label) {
            // nothing to do
        }
    }

    /**
     * Null is ignored and the earlier proxy is kept; a non-null proxy receives this application
     * before it is stored.
     */
    public void setAnalyticProxy(AnalyticProxy mProxy) {
        if (mProxy != null) {
            mProxy.setApplication(this);
            AnalyticApp.mProxy = mProxy;
        }
    }
}
