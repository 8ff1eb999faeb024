package ca.welvirix.app.services.exception;

/**
 * Exception that specify that an exception occurred when trying to access the credentials
 */
public class MissingCredentialsException extends Exception {

    /**
     * Default constructor
     */
    public MissingCredentialsException() {
        // Carries no message or cause; only the type tells what went wrong.
        super();
    }

}
