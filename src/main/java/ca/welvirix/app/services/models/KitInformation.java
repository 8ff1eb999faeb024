/*
 * Parses a kit JSON object into an optional KitPosition and a target type.
 */
package ca.welvirix.app.services.models;

import org.json.JSONException;
import org.json.JSONObject;

public class KitInformation {

    private KitPosition kitPositionLog;
    private int targetType;

    public KitInformation(JSONObject kit) {
        try {
            // A missing or null KitPositionLog leaves the position null.
            if (!kit.isNull("KitPositionLog")) {
                this.kitPositionLog = new KitPosition(kit.getJSONObject("KitPositionLog"));
            }
            // The position is parsed first, so it survives even if TargetType is missing or not
            // numeric; in that case targetType stays 0.
            this.targetType = kit.getInt("TargetType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public KitPosition getKitPosition() {
        return this.kitPositionLog;
    }

    public int getTargetType() {
        return this.targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }
}
