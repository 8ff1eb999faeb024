package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a temporary password to be sent to the given email.
 */
public class TemporaryPasswordQuery implements IQuery {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            // With a null email the key is left out and the body is "{}". Nothing checks the
            // address form.
            params.put("Email", email);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
