package ca.welvirix.app.services.callbacks;

/**
 * Receives kit range readings as plain integers.
 */
public interface IKitDetectionCallback {
    void onRangeKit(int percentage);
    void averageBeaconInGroup(int average);
}
