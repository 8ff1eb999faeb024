/*
 * Answers one-off location requests through the Google Play services fused location API. Callers
 * queue an ILocationCallback with getLocationForObject. If the client is connected and permitted,
 * a recent enough last known fix answers at once; otherwise one scan of high-accuracy updates
 * starts, and every callback queued meanwhile waits for it. The scan ends on the first fix
 * accurate to 15 or less, or after LOCATION_SCAN_MAX_DURATION, when the most accurate fix seen (or
 * else the last known one) is used. callbackQueries answers all queued callbacks with a result or
 * an error and empties the queue, while isConnected, isUpdatingLocation and isWaitingForLocation
 * carry state between the steps.
 */
package ca.welvirix.app.services.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.callbacks.ILocationCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Date;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private WelvirixService service;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Boolean isConnected = false;
    private Boolean isUpdatingLocation = false;
    private Boolean isWaitingForLocation = false;
    /**
     * Fixes received during the current scan; replaced by a new list whenever a scan starts.
     */
    private ArrayList<Location> lastLocations;
    private Handler timeoutHandler;
    private Handler getLocationHandler;
    /**
     * Callbacks waiting for the next answer; emptied after each answer is delivered.
     */
    private ArrayList<ILocationCallback> callbackList;
    private static final int LOCATION_SCAN_MAX_DURATION = 10000;  //in millisecond : after that every registered query is called back and the location updates are stopped.

    /**
     * Request code passed to requestPermissions; the activity's permission result callback
     * receives it back.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 5141;

    //Singleton
    private static LocationHelper mInstance = null;
    /**
     * getInstance keeps one shared instance, but the constructor is public, and each constructed
     * object builds and connects its own client.
     */
    public static LocationHelper getInstance(WelvirixService welvirixService) {
        if (mInstance == null) {
            mInstance = new LocationHelper(welvirixService);
        }
        return mInstance;
    }

    //Constructor
    public LocationHelper(WelvirixService welvirixService) {
        this.service = welvirixService;
        this.callbackList = new ArrayList<>();

        // isConnected is always false on a new object, so the client is always built here.
        // connect() is asynchronous, and onConnected or onConnectionFailed sets the flag later.
        if (!isConnected) {
            mGoogleApiClient = new GoogleApiClient.Builder(welvirixService.getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    //region Authorization
    public void requestAuthorization(Activity activity) {
        if (!isAuthorized()) {
            // Only fine location is requested, though isAuthorized also checks coarse location.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    public boolean isAuthorized() {
        boolean isOk = true;
        // Runtime permissions exist from Android 6.0 (M). Earlier versions grant manifest
        // permissions at install time, so the check reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this.service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isOk = false;
                L.d("[LocationHelper] Warning ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION are needed.");
            }
        } else {
            isOk = true;
            L.d("[LocationHelper] ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION already granted.");
        }
        return isOk;
    }

    //endregion

    //region Get Location

    public Location getLastKnownLocation() {
        Location lastLocation = null;

        if (isAuthorized()) {
            try {
                // A SecurityException leaves the result null, the same as having no permission or
                // no fix.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } catch (SecurityException e) {
            }
        }

        return lastLocation;
    }

    public void getLocationForObject(final ILocationCallback locationCallback) {

        L.d("[LocationHelper] getLocationForObject");

        // A null callback is not queued, but the call still goes on to start a scan or answer the
        // queue.
        if (locationCallback != null) {
            this.callbackList.add(locationCallback);
        }

        // Before onConnected has run, or without permission, the else branch answers every queued
        // callback with onError, including those waiting on a running scan, and clears
        // isWaitingForLocation.
        if (isConnected && isAuthorized()) {

            // The shortcut is skipped while a scan runs, so a new caller joins the queue and gets
            // that scan's answer.
            if (!this.isWaitingForLocation) {
                Location lastKnownLocation = getLastKnownLocation();
                if (lastKnownLocation != null) {
                    //Check if last know location is still recent enough
                    double validTime_s = ApplicationParameters.getLocationValidTime_1s(this.service);

                    // A fix moving faster than the moving-speed threshold gets the moving valid
                    // time instead. Example: with a valid time of 60 s, a fix 45,000 ms old
                    // passes, because 45,000 <= 60,000.
                    if (lastKnownLocation.getSpeed() > ApplicationParameters.getMovingLocationSpeed_1mps(this.service)) {
                        validTime_s = ApplicationParameters.getMovingLocationValidTime_1s(this.service);
                    }

                    Date now = new Date();
                    long diffInMs = now.getTime() - lastKnownLocation.getTime();

                    if (diffInMs <= (1000 * validTime_s)) {
                        L.d("Returning the last know location. %s", lastKnownLocation);
                        callbackQueries(lastKnownLocation);
                        return;
                    }
                }
            }

            if (!this.isWaitingForLocation) {
                this.isWaitingForLocation = true;
                this.lastLocations = new ArrayList<>();

                // startLocationUpdate runs on the main thread's looper, whichever thread called
                // this method.
                getLocationHandler =  new Handler(Looper.getMainLooper());
                getLocationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startLocationUpdate();
                    }
                });

                StatisticsHelper.incrementCountForKey(this.service, StatisticsHelper.GetPositionCount);

                this.timeoutHandler = new Handler(Looper.getMainLooper());
                // Each new scan schedules its own timeout; a scan that ends early cancels it.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanExpired();
                    }
                }, LOCATION_SCAN_MAX_DURATION);
            }
        }
        else {
            callbackQueries(null);
        }
    }

    /**
     * Does nothing unless updates are running. When startLocationUpdate failed, callbackQueries
     * has already answered the queue.
     */
    private void scanExpired() {
        L.d("[LocationHelper] Scan expired.");
        if (this.isUpdatingLocation) {
            stopLocationUpdates();

            Location bestLocation = null;

            for (Location loc:this.lastLocations) {
                // A smaller getAccuracy value means a tighter fix, and ties keep the earlier fix.
                // Example: accuracies of 40, 22 and 30 select the 22 fix.
                if ( bestLocation == null || loc.getAccuracy() < bestLocation.getAccuracy() ) {
                    bestLocation = loc;
                }
            }

            if (bestLocation == null) {
                bestLocation = getLastKnownLocation();
                if (bestLocation != null) {
                    L.d("[LocationHelper] Scan expired - getLastKnownLocation Lat:%s Long:%s Accuracy:%s Time:%s", bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getTime());
                }
            } else {
                if (bestLocation != null){
                    L.d("[LocationHelper] Scan expired - bestLocation Lat:%s Long:%s Accuracy:%s Time:%s", bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getTime());}
            }

            callbackQueries(bestLocation);
        }
    }

    /**
     * A callback that throws stops the loop, so later callbacks in the list get no answer; the
     * queue is still cleared and the wait flag reset.
     */
    private void callbackQueries(Location loc) {
        try {
            for(ILocationCallback callback: callbackList) {
                if (loc != null) {
                    L.d("[LocationHelper] CallBack with location: %s", loc.toString());
                    callback.onResult(loc);
                }
                else {
                    L.d("[LocationHelper] No location found. No scan result and the lastKnownLocation was null.");
                    callback.onError();
                }
            }
        } catch (Exception ex) {
            L.d("Error sending back to location : %s", ex.getMessage());
        }
        // Resetting here lets the next getLocationForObject start a new scan or use the last known
        // fix.
        this.isWaitingForLocation = false;
        this.callbackList.clear();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Fixes that arrive while no scan is waiting are ignored.
        if (this.isWaitingForLocation) {
            L.d("[LocationHelper] onLocationChanged Lat:%s Long:%s Accuracy:%s Time:%s Provider:%s", loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime(),loc.getProvider());
            this.lastLocations.add(loc);

            // Example: a fix at 12 ends the scan at once and cancels the timeout, while one at 20
            // is kept and the scan goes on.
            if (loc.getAccuracy() <= 15) {
                stopLocationUpdates();
                timeoutHandler.removeCallbacksAndMessages(null);
                callbackQueries(loc);
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // mLocationRequest is created here, before isConnected is set. startLocationUpdate is
        // reached only when isConnected is true, so it always finds a request.
        this.mLocationRequest = LocationRequest.create();
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.isConnected = true;
    }

    /**
     * isConnected is left unchanged on suspension.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        this.isConnected = false;
    }

    //endregion

    //region Location updates & scan

    private void startLocationUpdate() {
        if (!this.isUpdatingLocation) {
            try {
                // The request also expires on the provider's side after the same 10 s as the local
                // timeout.
                this.mLocationRequest.setExpirationDuration(LOCATION_SCAN_MAX_DURATION);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            } catch (SecurityException exception) {
                // Without permission the queue is answered with onError at once, and
                // isUpdatingLocation stays false, so the later timeout does nothing.
                callbackQueries(null);
                return;
            }
            L.d("[LocationHelper] started LocationUpdate.");
            this.isUpdatingLocation = true;
        }
    }

    private void stopLocationUpdates() {
        // When the client is not connected, no removal is made and isUpdatingLocation stays true.
        if (this.isConnected && this.isUpdatingLocation) {
            L.d("[LocationHelper] Stopping location updates.");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            this.isUpdatingLocation = false;
        }
    }

    //endregion
}
