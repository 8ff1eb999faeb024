package ca.welvirix.app.services.queries;

import android.util.Base64;

/**
 * Login and password of the user; queryString is the HTTP Basic token sent with every
 * authenticated call.
 */
public class LoginQuery implements IQuery {

    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String queryString(){
        // Built on each call, so a password changed through setPassword is sent from then on.
        // NO_WRAP keeps the token on one line, as a header value must be.
        return Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
    }
}
