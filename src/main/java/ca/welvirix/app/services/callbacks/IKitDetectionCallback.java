/*
 * Callback contract delivering a ranged RSSI value and a group average as ints.
 */
package ca.welvirix.app.services.callbacks;

public interface IKitDetectionCallback {
    void onRangeKit(int rssi);
    void averageBeaconInGroup(int average);
}
