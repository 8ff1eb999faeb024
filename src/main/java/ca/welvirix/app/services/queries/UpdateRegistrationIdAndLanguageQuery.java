/*
 * Carries a registration id, the system language and the app version name, and serialises them as
 * a single JSON object.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRegistrationIdAndLanguageQuery implements IQuery {

    private String registrationId;
    private String systemLanguage;
    private String versionName;

    /**
     * Leaves all three fields null until the setters are called; queryString on such a query
     * returns {}.
     */
    public UpdateRegistrationIdAndLanguageQuery() {

    }

    /**
     * Takes all three values at once, so one call gives a complete query.
     */
    public UpdateRegistrationIdAndLanguageQuery(String registrationId, String systemLanguage, String versionName) {
        this.registrationId = registrationId;
        this.systemLanguage = systemLanguage;
        this.versionName = versionName;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getSystemLanguage() {
        return systemLanguage;
    }

    public void setSystemLanguage(String systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Fields that are still null are omitted, because JSONObject.put with a null value removes the
     * key. With all three set, the object has RegistrationId, SystemLanguage and VersionName. A
     * JSONException is only printed, and the object built so far is returned.
     */
    public String queryString(){
        JSONObject params = new JSONObject();
        try {
            params.put("RegistrationId", registrationId);
            params.put("SystemLanguage", systemLanguage);
            params.put("VersionName", versionName);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return params.toString();

    }

}
