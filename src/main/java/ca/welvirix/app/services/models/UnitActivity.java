/*
 * Unit record of a UUID, Major, Minor and SeenDate, converted to JSON with matching keys.
 */
package ca.welvirix.app.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitActivity {
    public String UUID;
    public Integer Major;
    public Integer Minor;
    public String SeenDate;

    /**
     * Null fields are left out of the output, since put with a null value removes the key.
     */
    public JSONObject toJSONObject(){
        JSONObject out = new JSONObject();
        try {
            out.put("UUID", this.UUID);
            out.put("Major", this.Major);
            out.put("Minor", this.Minor);
            out.put("SeenDate", this.SeenDate);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return out;
    }
}
