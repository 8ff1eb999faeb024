/* Stand-in for Google Play services maps (needs the Play services app): told when MapFragment's map exists. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
