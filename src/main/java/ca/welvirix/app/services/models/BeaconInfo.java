/*
 * Beacon identity made of a UUID, Major and Minor, either given to the constructor or filled from
 * a JSON object.
 */
package ca.welvirix.app.services.models;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconInfo {
    public UUID BeaconUUID;
    public Integer Major;
    public Integer Minor;

    public BeaconInfo()
    {

    }

    public BeaconInfo(UUID pBeaconUUID, Integer pMajor, Integer pMinor)
    {
        this.BeaconUUID = pBeaconUUID;
        this.Major = pMajor;
        this.Minor = pMinor;
    }

    /**
     * Load the beacon information from a JSONObject.
     */
    public void FillFromJsonObject(JSONObject jObj) {
        try {
            this.BeaconUUID = UUID.fromString(jObj.getString("UUID"));
            // A JSON null or missing Major or Minor becomes a null field instead of an error.
            this.Major = (jObj.isNull("Major") ? null : jObj.getInt("Major"));
            this.Minor = (jObj.isNull("Minor") ? null : jObj.getInt("Minor"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
