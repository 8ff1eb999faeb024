/*
 * Stand-in for Google Play services' fused location provider (needs the Play services app): hands
 * on to the platform LocationManager of the client's context. The last location is the newest
 * last-known fix of the enabled providers; updates come from GPS, and from the network when it is
 * enabled, on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Works without a connected client; the real API throws IllegalStateException then.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client);
        final android.location.LocationListener relay = listener::onLocationChanged;
        relays.put(listener, relay);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, relay, Looper.getMainLooper());
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, relay, Looper.getMainLooper());
        }
        if (request.expirationDuration > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (relays.get(listener) == relay) {
                    removeLocationUpdates(client, listener);
                }
            }, request.expirationDuration);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            manager(client).removeUpdates(relay);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }
}
