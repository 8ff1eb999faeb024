/*
 * Builds the JSON request body that starts a log-file upload from a kit id and a problem
 * description, which are set through the constructor or the setters before queryString is read.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class InitiateUploadLogFileQuery implements IQuery {

    private String kitId;
    private String problemDescription;

    public InitiateUploadLogFileQuery() {
    }

    public InitiateUploadLogFileQuery(String kitId, String problemDescription) {
        this.kitId = kitId;
        this.problemDescription = problemDescription;
    }

    public void setKitId(String kitId) {
        this.kitId = kitId;
    }

    public void setDescription(String description) {
        this.problemDescription = description;
    }

    @Override
    public String queryString() {
        /* Params */
        JSONObject params = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset kit id or description is left
            // out of the body instead of being sent as null.
            params.put("KitId",kitId);
            params.put("Description",problemDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }
}
