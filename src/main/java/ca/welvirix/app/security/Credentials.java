package ca.welvirix.app.security;

/**
 * Username and password in plain text; CredentialsManager encrypts them when it stores them.
 */
public class Credentials {

    /**
     * Both fields start null and keep whatever the setters pass, with no check or trim.
     */
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
