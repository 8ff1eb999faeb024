/*
 * Stand-in for Google Play services' LocationRequest (needs the Play services app). The stand-in
 * always asks GPS (and the network when enabled), which is what high accuracy means; the interval
 * is the platform's minimum time between fixes, and updates stop after the expiration duration
 * when one is set.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long expirationDuration;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Priority is ignored; the real request keeps it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }
}
