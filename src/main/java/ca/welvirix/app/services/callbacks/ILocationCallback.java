package ca.welvirix.app.services.callbacks;

import android.location.Location;

/**
 * Interface to receive callback when the GPS location has been fetch.
 */
public interface ILocationCallback {

    /**
     * Called when the GPS location has been fetch.
     */
    void onResult(Location loc);

    /**
     * Called when an error occurred while fetching the GPS location.
     */
    void onError();

}
