package ca.welvirix.app.services.models;

import ca.welvirix.app.services.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about the position of a Kit.
 */
public class KitPosition {
    private String firstName;
    private String lastName;
    private Date date;
    private Double latitude;
    private Double longitude;

    /**
     * The accuracy in meters
     */
    private int accuracy;
    private String kitActivityLogId;

    public Boolean isEnterRegion;
    public Integer authenticationLevel;
    public Boolean isHidden;
    public Boolean isKitUser;

    /**
     * Fields are read in order, so a missing or malformed key stops parsing there. Later fields
     * stay null, or 0 for accuracy, and the error is only printed.
     */
    public KitPosition(JSONObject jsonObject) {

        try {
            kitActivityLogId = jsonObject.getString("KitActivityLogId");
            // The false flag is passed straight to DateUtils.parseString; its meaning lives in
            // that helper.
            date = DateUtils.parseString(jsonObject.getString("Date"), false);
            firstName = jsonObject.getString("FirstName");
            lastName = jsonObject.getString("LastName");
            latitude = jsonObject.getDouble("Latitude");
            longitude = jsonObject.getDouble("Longitude");
            accuracy = jsonObject.getInt("Accuracy");
            isEnterRegion = jsonObject.getBoolean("IsEnterRegion");
            // AuthenticationLevel is optional and stays null when it is absent or null. Every
            // other key is required.
            if (!jsonObject.isNull("AuthenticationLevel")) {
                authenticationLevel = jsonObject.getInt("AuthenticationLevel");
            }
            isHidden = jsonObject.getBoolean("IsHidden");
            isKitUser = jsonObject.getBoolean("IsKitUser");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a KitPosition with the first name, Latitude and Longitude.
     */
    public KitPosition(String firstName, Double latitude, Double longitude, int accuracy) {
        // The Crowdsourcing first name has a special label in both list adapters.
        this.setFirstName(firstName);
        this.setLastName("");
        this.setDate(new Date());
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setAccuracy(accuracy);
    }

    /**
     * Get the first name of the kit user.
     *
     * @return first name of the kit user.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Set the first name of the kit user.
     *
     * @param firstName of the kit user.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Get the last name of the kit user.
     *
     * @return last name of the kit user.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Set the last name of the kit user.
     *
     * @param lastName of the kit user.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Get the date of the position fetch.
     *
     * @return date of the position.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Set the date of the position fetch.
     *
     * @param date of the position.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Get the latitude of the kit.
     *
     * @return latitude of the kit.
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Set the latitude of the kit.
     *
     * @param latitude of the kit.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Get the longitude of the kit.
     *
     * @return longitude of the kit.
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Set the longitude of the kit.
     *
     * @param longitude of the kit.
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Get the accuracy of the position.
     *
     * @return Accuracy in meters.
     */
    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Set the accuracy of the position.
     *
     * @param accuracy in meters.
     */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Get the position ID.
     */
    public String getKitActivityLogId() {
        return kitActivityLogId;
    }

    /**
     * Set the position ID.
     */
    public void setKitActivityLogId(String kitActivityLogId) {
        this.kitActivityLogId = kitActivityLogId;
    }

    /**
     * Get the flag associated when this position was at the exact region of the kit.
     */
    public Boolean getEnterRegion() {
        return isEnterRegion;
    }

    /**
     * Set the EnterRegion flag.
     */
    public void setEnterRegion(Boolean enterRegion) {
        isEnterRegion = enterRegion;
    }

    /**
     * Get the authentication level.
     */
    public Integer getAuthenticationLevel() {
        return authenticationLevel;
    }

    /**
     * Set the authentication level.
     */
    public void setAuthenticationLevel(Integer authenticationLevel) {
        this.authenticationLevel = authenticationLevel;
    }

    /**
     * Get the flag of when the kit is hidden.
     */
    public Boolean getHidden() {
        return isHidden;
    }

    /**
     * Set the hidden flag.
     */
    public void setHidden(Boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Get the flag of whether the user is present on the kit user list.
     */
    public Boolean getKitUser() {
        return isKitUser;
    }

    /**
     * Set the flag of whether the user is present on the kit user list.
     */
    public void setKitUser(Boolean kitUser) {
        isKitUser = kitUser;
    }

}
