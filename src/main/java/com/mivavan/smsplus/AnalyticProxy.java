/*
 * Adds screen reporting and application binding to the analytics contract.
 */
package com.mivavan.smsplus;

import android.app.Application;

public interface AnalyticProxy extends com.mivavan.analytics.AnalyticProxy {

    void sendScreen(Object cls);

    void setApplication(Application application);
}
