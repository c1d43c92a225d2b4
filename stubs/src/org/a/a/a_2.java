package org.a.a;

import android.app.Activity;

/**
 * Stand-in for the ads and in-app-purchase helper of the about library, which is not served.
 * Ads are not rebuilt: no banner or interstitial is ever loaded. The purchase answers unpaid.
 */
public class a_2 {

    /** Attaches a banner to the container: no ad network here, so the container stays empty. */
    public static void a(Activity activity, int containerId) {
    }

    /** Registers the in-app-purchase callback: nothing is sold here, so it is never called. */
    public static void a(Activity activity, c callback) {
    }

    /** Loads an interstitial: no ad network here. */
    public static void a(Activity activity, String adUnitId, int percent) {
    }

    /** True once the "no ads" purchase is owned; a stand-in store answers unpaid. */
    public static boolean a() {
        return false;
    }

    /** Banner onDestroy. */
    public static void b() {
    }

    /** Banner onPause. */
    public static void c() {
    }

    /** Banner onResume. */
    public static void d() {
    }
}
