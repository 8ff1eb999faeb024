/*
 * Carries a kit id, a target type, a coordinate with its accuracy and a position date, and
 * serialises them as one JSON object. TargetType is sent as the enum's numeric code, not its name.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTargetTypeRequestQuery implements IQuery {

    private String kitId;
    private TargetType targetType;
    /**
     * Boxed, so unset coordinates are null. The double getters throw NullPointerException when
     * unboxing them, and queryString leaves the key out.
     */
    private Double latitude;
    private Double longitude;
    /**
     * A primitive, so Accuracy is always sent, as 0 when never set.
     */
    private int accuracy;
    private String positionDate;

    public String getKitId() {
        return kitId;
    }

    public void setKitId(String kitId) {
        this.kitId = kitId;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("KitId", kitId);
            // targetType must be set: null throws NullPointerException here, outside the
            // JSONException handling. Lost, for example, sends 2.
            params.put("TargetType", targetType.value);
            // A NaN or infinite coordinate makes put throw JSONException. That exception is
            // printed, and the keys after it are skipped.
            params.put("Latitude", latitude);
            params.put("Longitude", longitude);
            params.put("Accuracy", accuracy);
            params.put("PositionDate", positionDate);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }

    /**
     * Numeric code for each target type; queryString reads value directly, which Java permits
     * because the enum is nested in this class.
     */
    public enum TargetType {
        None(0),
        Stolen(1),
        Lost(2),
        Found(3),
        Proximity(4);

        private int value;

        private TargetType(int value) {
            this.value = value;
        }
    }

}
