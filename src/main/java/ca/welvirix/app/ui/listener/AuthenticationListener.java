package ca.welvirix.app.ui.listener;

import ca.welvirix.app.services.queries.LoginQuery;

import org.json.JSONObject;

public interface AuthenticationListener {

    /**
     * Called after login with the query used and the login reply returned.
     */
    public boolean onLogin(LoginQuery loginQuery, JSONObject loginResult);
}
