package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which is not served: the outcome of a
 * failed client connection.
 */
public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
