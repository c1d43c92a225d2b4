package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (Play services is not served): keeps the flags set. */
public final class UiSettings {
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
