/*
 * Static helpers that forward screen views and events to AnalyticApp; when the application is any
 * other class, both calls do nothing.
 */
package com.mivavan.analytics;

import android.app.Activity;
import android.app.Application;

public class Analytics {
    public static void sendScreen(Activity activity) {

        // activity must be non-null, since getApplication is called on it directly.
        Application application = activity.getApplication();

        if (application instanceof AnalyticApp) {
            ((AnalyticApp) application).sendScreen(activity);
        }
    }

    public static void sendEvent(Application application, String category, String action, String label) {

        if (application instanceof AnalyticApp) {
            ((AnalyticApp) application).sendEvent(category, action, label);
        }
    }
}
