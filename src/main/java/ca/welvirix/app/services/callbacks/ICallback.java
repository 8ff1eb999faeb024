package ca.welvirix.app.services.callbacks;

/**
 * Interface to receive callback when the server has returned
 * values from its GET / POST request.
 */
public interface ICallback {

    /**
     * Called when the server has returned values from its GET / POST request.
     */
    void onResult(CallResponse cr);

    /**
     * Called when an error occurred while calling the server.
     */
    void onError(int codeResponse);

}
