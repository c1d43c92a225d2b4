package com.mivavan.smsplus;

import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.mivavan.analytics.AnalyticApp;

public class MultiDexApp extends AnalyticApp {

    /**
     * These flags are evaluated once, when the class loads.
     */
    public static final boolean API21 = Build.VERSION.SDK_INT >= 21;
    public static final boolean API19 = Build.VERSION.SDK_INT >= 19;
    public static final boolean API18 = Build.VERSION.SDK_INT >= 18;
    public static final boolean API17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean API16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean API14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static final boolean API10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    /**
     * The proxy set here; setAnalyticProxy also hands it to AnalyticApp, which sends through it.
     */
    static AnalyticProxy mProxy;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void setAnalyticProxy(AnalyticProxy mProxy) {
        // Null is ignored and keeps any earlier proxy. A non-null proxy is bound to this
        // application by AnalyticApp before being stored.
        if (mProxy != null) {
            super.setAnalyticProxy(mProxy);
            MultiDexApp.mProxy = mProxy;
        }
    }
}
