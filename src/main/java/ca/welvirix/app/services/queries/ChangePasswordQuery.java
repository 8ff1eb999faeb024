/*
 * Holds an old and a new password for a password change. Both are kept Base64-encoded and sent
 * that way in one JSON object under OldPassword and Password.
 */
package ca.welvirix.app.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordQuery implements IQuery {

    private String oldPassword;
    private String newPassword;

    public ChangePasswordQuery() {

    }

    public ChangePasswordQuery(String oldPassword, String newPassword) {
        setOldPassword(oldPassword);
        setNewPassword(newPassword);
    }

    public String getOldPassword() {
        // Decodes the stored value and trims it, so leading or trailing whitespace in a password
        // is lost when read back, though the encoded value that is sent keeps it.
        return new String(Base64.decode(oldPassword.getBytes(), Base64.DEFAULT)).trim();
    }

    public void setOldPassword(String oldPassword) {
        // Base64.DEFAULT ends its output with a line break, which trim drops: "abc" is stored as
        // "YWJj", not "YWJj\n". A null argument throws NullPointerException from getBytes.
        this.oldPassword = Base64.encodeToString(oldPassword.getBytes(), Base64.DEFAULT).trim();
    }

    public String getNewPassword() {
        return new String(Base64.decode(newPassword.getBytes(), Base64.DEFAULT)).trim();
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = Base64.encodeToString(newPassword.getBytes(), Base64.DEFAULT).trim();
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("OldPassword", oldPassword);
            params.put("Password", newPassword);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
