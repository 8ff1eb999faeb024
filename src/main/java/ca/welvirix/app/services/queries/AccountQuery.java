package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a user account: the user fields of UpdateUserQuery plus the email and password that
 * become the login.
 */
public class AccountQuery extends UpdateUserQuery {

    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            // Starts from the parent's JSON so the user fields and the login share one object. If
            // parsing fails, the empty object above is sent as "{}".
            params = new JSONObject(super.queryString());
            // A null email or password leaves its key out, since JSONObject.put removes a key
            // given null.
            params.put("Email", email);
            params.put("Password", password);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
