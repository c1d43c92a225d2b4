/*
 * Sends screen views and events to Google Analytics. setApplication must run first, because it
 * stores the context that every tracker is built from. A tracker is then created on first use for
 * each TrackerName and reused afterwards.
 */
package com.mivavan.smsplus;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.mivavan.smsplus.util.Logging;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticProxyImpl implements AnalyticProxy{

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    private Context mApp;
    /**
     * Trackers keyed by TrackerName; only read and written inside the synchronized getTracker.
     */
    HashMap mTrackers = new HashMap();

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApp);

            Tracker t;
            // APP_TRACKER takes its tracking id from a string resource; GLOBAL_TRACKER and any
            // other value use the XML tracker configuration.
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(mApp.getString(R.string.analytic_key));
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
            else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return (Tracker) mTrackers.get(trackerId);
    }

    void init() {
        PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Override
    public void sendScreen(Object cls) {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        // The screen name is the runtime class name of the passed object, so an activity instance
        // yields its fully qualified class name.
        t.setScreenName(cls.getClass().getName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
        Logging.e("Analytics: sendScreen: "+cls.getClass().getName());
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    @Override
    public void setApplication(Application app) {
        mApp = app;
        init();
    }
}
