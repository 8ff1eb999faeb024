/*
 * Stand-in for Google Play services maps' UiSettings (needs the Play services app). The plain map
 * view draws no controls and takes no gestures besides marker taps, so the settings are only kept.
 */
package com.google.android.gms.maps;

public class UiSettings {

    boolean zoomControlsEnabled = true;
    boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
