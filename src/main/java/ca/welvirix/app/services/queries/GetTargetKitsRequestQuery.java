/*
 * Builds the JSON body of a request for target kits near a position, from fields the setters fill
 * before queryString is called. Unset numbers go out as 0, and a null date leaves the Date key
 * out, since JSONObject.put removes a key given null.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the kits being searched for around the device's last known position.
 */
public class GetTargetKitsRequestQuery implements IQuery {

    private String date;
    private float latitude;
    private float longitude;
    private int accuracy;

    public void setDate(String date) {
        this.date = date;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("Date", date);
            // A NaN or infinite float makes put throw, and the catch then returns only the keys
            // already put.
            params.put("Latitude", latitude);
            params.put("Longitude", longitude);
            params.put("Accuracy", accuracy);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
