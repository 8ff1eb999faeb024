/*
 * Builds one JSON request body that holds three lists: kit activities, kit locations and unit
 * activities. Each item is turned into JSON by its own toJSONObject. The lists start empty.
 * Callers either replace them through the setters or fill them in place through the getters, which
 * return the live lists, and then call queryString.
 */
package ca.welvirix.app.services.queries;

import ca.welvirix.app.services.models.KitActivity;
import ca.welvirix.app.services.models.KitLocation;
import ca.welvirix.app.services.models.UnitActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAllUnitsInformationRequestQuery implements IQuery {

    /**
     * Each list starts empty, so an untouched query still sends all three keys, each holding an
     * empty array [].
     */
    private ArrayList<KitActivity> kitActivities = new ArrayList<KitActivity>();
    private ArrayList<KitLocation> kitLocations = new ArrayList<KitLocation>();
    private ArrayList<UnitActivity> unitActivities = new ArrayList<UnitActivity>();

    public ArrayList<KitActivity> getKitActivities() {
        return kitActivities;
    }

    public void setKitActivities(ArrayList<KitActivity> kitActivities) {
        this.kitActivities = kitActivities;
    }

    public ArrayList<KitLocation> getKitLocations() {
        return kitLocations;
    }

    public void setKitLocations(ArrayList<KitLocation> kitLocations) {
        this.kitLocations = kitLocations;
    }

    public ArrayList<UnitActivity> getUnitActivity() {
        return unitActivities;
    }

    public void setUnitActivity(ArrayList<UnitActivity> unitActivities) {
        this.unitActivities = unitActivities;
    }

    /**
     * Serialises the three lists one after another into one object. A JSONException is only
     * printed, so the returned string keeps whatever keys were put before it. A list set to null
     * throws NullPointerException in its loop, and that is not caught here.
     */
    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            JSONArray jsonKitActivities =new JSONArray();
            for (KitActivity kitActivity: kitActivities)
            {
                jsonKitActivities.put(kitActivity.toJSONObject());
            }
            params.put("KitActivities",jsonKitActivities);

            JSONArray jsonKitLocations =new JSONArray();
            for (KitLocation kitLocation: kitLocations)
            {
                jsonKitLocations.put(kitLocation.toJSONObject());
            }
            // The kit location list is sent under the key KitPositions, not KitLocations.
            params.put("KitPositions", jsonKitLocations);

            JSONArray jsonUnitActivities =new JSONArray();
            for (UnitActivity unitActivity: unitActivities)
            {
                jsonUnitActivities.put(unitActivity.toJSONObject());
            }
            params.put("UnitActivities", jsonUnitActivities);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
