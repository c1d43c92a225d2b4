package com.mivavan.analytics;

import android.app.Application;

/**
 * Analytics backend of AnalyticApp. setApplication runs first, so the implementation has its
 * context before any screen or event is sent.
 */
public interface AnalyticProxy {

    void setApplication(Application application);

    void sendEvent(String category, String action, String label);

    void sendScreen(Object cls);
}
