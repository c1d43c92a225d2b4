package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api token, which is not served: names an API a client adds.
 */
public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
