/*
 * Carries a push token, the system language and the app version name, and serialises them as a
 * single JSON object.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTokenAndLanguageQuery implements IQuery {

    private String token;
    private String systemLanguage;
    private String versionName;

    /**
     * All three fields stay null until set, and queryString then returns {}.
     */
    public UpdateTokenAndLanguageQuery() {

    }

    /**
     * Takes all three values at once, so one call gives a complete query.
     */
    public UpdateTokenAndLanguageQuery(String token, String systemLanguage, String versionName) {
        this.token = token;
        this.systemLanguage = systemLanguage;
        this.versionName = versionName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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
     * Null fields are dropped, because JSONObject.put with a null value removes the key. A
     * JSONException is only printed, and the object built so far is returned.
     */
    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("Token", token);
            params.put("SystemLanguage", systemLanguage);
            params.put("VersionName", versionName);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }

}
