/*
 * Carries a kit id and a custom name and serialises them as one JSON object for a kit update.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateKitRequestQuery implements IQuery {

    private String kitId;
    private String customName;

    public String getKitId() {
        return kitId;
    }

    public void setKitId(String kitId) {
        this.kitId = kitId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * A null field is left out, because JSONObject.put with a null value removes the key. With
     * only kitId set to "k1", the result is {"KitId":"k1"}.
     */
    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("KitId", kitId);
            params.put("CustomName", customName);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
