package com.mivavan.analytics;

/**
 * The implementation that AnalyticApp loads by this name: the app's Google Analytics proxy.
 */
public class AnalyticProxyImpl extends com.mivavan.smsplus.AnalyticProxyImpl {
}
