/*
 * Three kit detection events, each delivering an RSSIData record instead of a bare int.
 */
package ca.welvirix.app.services.callbacks;

import ca.welvirix.app.services.models.RSSIData;

public interface IKitDetectionWrapperCallback {
    void onRangeKit(RSSIData data);
    void averageBeaconInGroup(RSSIData data);
    void averageRSSI(RSSIData data);
}
