/*
 * Kit location sample holding beacon ids, a date, coordinates and an accuracy, serialized to JSON
 * with keys matching the field names.
 */
package ca.welvirix.app.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitLocation {
    public String RefActivityId;
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String Date;
    public Double Latitude;
    public Double Longitude;

    /**
     * The accuracy in meters.
     */
    public int Accuracy;

    /**
     * Null object fields are dropped, because put with a null value removes the key. Accuracy is a
     * primitive int, so it is always written, even as 0.
     */
    public JSONObject toJSONObject(){
        JSONObject out = new JSONObject();
        try {
            out.put("RefActivityId", this.RefActivityId);
            out.put("UUID", this.UUID);
            out.put("Major", this.Major);
            out.put("Minor", this.Minor);
            out.put("Date", this.Date);
            // A NaN or infinite coordinate makes put throw, so the keys after it are missing from
            // the result.
            out.put("Latitude", this.Latitude);
            out.put("Longitude", this.Longitude);
            out.put("Accuracy", this.Accuracy);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return out;
    }
}
