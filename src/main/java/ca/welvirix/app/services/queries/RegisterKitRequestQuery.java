/*
 * Builds the one-key JSON body that carries the authorization code. With no code set, put is given
 * null, which leaves the key out and makes the body an empty object.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a kit to the user with the authorization code typed in.
 */
public class RegisterKitRequestQuery implements IQuery {

    private String authorizationCode;

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("AuthorizationCode", authorizationCode);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
