package ca.welvirix.app.services.callbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one server reply: the status code and raw body, with the body parsed on demand as a JSON
 * object or array.
 */
public class CallResponse {

    private int codeResponse;
    private String rawResponse;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    public CallResponse() { }

    /**
     * Get the response code.
     * @return int response code.
     */
    public int getResponseCode() {
        return this.codeResponse;
    }

    /**
     * Set the response code.
     * @param responseCode int response code.
     */
    public void setResponseCode(int responseCode) {
        this.codeResponse = responseCode;
    }

    /**
     * Get the raw text format of the response.
     * @return Server response as a string.
     */
    public String getRawResponse() {
        return this.rawResponse;
    }

    /**
     * Set the raw text format of the response.
     * @param response Server response as a string.
     */
    public void setRawResponse(String response) {
        this.rawResponse = response;
    }

    /**
     * Get the raw text format of the response as a json object.
     * @return Server response as a JSONObject.
     */
    public JSONObject getJSONObject() {
        try {
            if (this.jsonObject == null) {
                // Parsed once and cached. If the body is not a JSON object, the exception is only
                // printed and null is returned; every later call tries the parse again.
                this.jsonObject = new JSONObject(this.rawResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.jsonObject;
    }

    /**
     * Get the raw text format of the response as a json array.
     * @return Server response as a JSONArray.
     */
    public JSONArray getJSONArray() {
        try {
            if (this.jsonArray == null) {
                // Same caching as getJSONObject. A body that is not a JSON array gives null here,
                // so a caller must know which shape to ask for.
                this.jsonArray = new JSONArray(this.rawResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.jsonArray;
    }

}
