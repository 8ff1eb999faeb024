/*
 * Builds a JSON array naming kit positions to delete, one object per position carrying only its
 * KitActivityLogId. It has its own queryString but does not implement IQuery.
 */
package ca.welvirix.app.services.queries;

import ca.welvirix.app.services.models.KitPosition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKitPositionsQuery {

    /**
     * Null after the no-argument constructor, so addKitLocation and queryString need a list set
     * first.
     */
    private ArrayList<KitPosition> kitPositions;

    public ArrayList<KitPosition> getKitPositions() {
        return kitPositions;
    }

    public void setKitPositions(ArrayList<KitPosition> kitPositions) {
        this.kitPositions = kitPositions;
    }

    public void addKitLocation(KitPosition kitPosition){
        kitPositions.add(kitPosition);
    }

    public DeleteKitPositionsQuery() {

    }

    public DeleteKitPositionsQuery(ArrayList<KitPosition> kitPositions) {
        this.kitPositions = kitPositions;
    }

    public String queryString(){
        JSONArray jArray = new JSONArray();
        try {

            // Two positions give an array of two objects, each with a single KitActivityLogId key;
            // an empty list gives [].
            for (KitPosition position: kitPositions){
                JSONObject params = new JSONObject();
                params.put("KitActivityLogId", position.getKitActivityLogId());
                jArray.put(params);
            }

        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return jArray.toString();
    }
}
