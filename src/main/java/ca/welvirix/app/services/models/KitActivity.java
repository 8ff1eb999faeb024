/*
 * Record of one kit activity, turned into a JSONObject whose keys match the field names.
 */
package ca.welvirix.app.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitActivity {
    public String RefId;
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String Date;
    public Boolean IsEnterRegion;
    public Boolean IsBreadcrumbing;
    public Integer AuthenticationLevel;

    public KitLocation kitLocation;

    /**
     * Null fields are dropped from the output, because org.json's put with a null value removes
     * the key. kitLocation is not written at all.
     */
    public JSONObject toJSONObject(){
        JSONObject out = new JSONObject();
        try {
            out.put("RefId", this.RefId);
            out.put("UUID", this.UUID);
            out.put("Major", this.Major);
            out.put("Minor", this.Minor);
            out.put("Date", this.Date);
            out.put("IsEnterRegion", this.IsEnterRegion);
            out.put("IsBreadcrumbing", this.IsBreadcrumbing);
            out.put("AuthenticationLevel", this.AuthenticationLevel);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return out;
    }
}
