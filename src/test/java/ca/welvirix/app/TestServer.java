package ca.welvirix.app;

import tracker.TrackerServer;

/**
 * Starts the stand-in tracker web service once per JVM and points WebProxy's base and fallback
 * URLs at it. Call it before the app's classes load.
 */
public class TestServer {

    public static synchronized String start() {
        String url = System.getProperty("welvirix.webservice.url");
        // The property is also the once-per-JVM flag. A URL set beforehand is used as is: no
        // server starts and the fallback is left untouched.
        if (url == null) {
            url = TrackerServer.start(0).url();
            System.setProperty("welvirix.webservice.url", url);
            System.setProperty("welvirix.webservice.fallback.url", url);
        }
        return url;
    }
}
