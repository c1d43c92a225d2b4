/*
 * Forwards an activity's screen view to the application only when it is an AnalyticApp; otherwise
 * nothing is sent.
 */
package com.mivavan.smsplus;

import android.app.Activity;
import android.app.Application;

public class Analytics {

    public static void sendScreen(Activity act){
        Application application = act.getApplication();
        if (application instanceof AnalyticApp){
            AnalyticApp app = (AnalyticApp) application;
            app.sendScreen(act);
        }
    }


}
