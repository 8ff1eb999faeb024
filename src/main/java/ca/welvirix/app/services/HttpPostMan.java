/*
 * Runs a single HTTP GET or POST on its own thread, with a JSON content type and a Basic
 * Authorization header. It returns the outcome to a listener on the main looper. A 2xx reply has
 * its body read into a CallResponse, and any other status only sets the code; exceptions go to
 * onError instead. setURL must be called before execute, because the request address is the stored
 * URL followed by path_extension. After each attempt the thread waits on its own monitor, and it
 * repeats only if mustTerminate is false once it wakes.
 */
package ca.welvirix.app.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ca.welvirix.app.services.callbacks.CallResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostMan<T> extends Thread {

    public enum HTTPMethod {
        Get("GET"),
        Post("POST");

        private String value;

        HTTPMethod(String value) {
            this.value = value;
        }
    }

    public interface ResponseListener<T>{
        void onResponse(CallResponse response);
        void onError(Exception ex);

    }

    /**
     * Both the status code and the body text of the latest attempt stay in these fields.
     */
    private int responseCode;
    private StringBuffer responseStr;
    private String URL;
    private  String request;
    private  String credentials;
    private HTTPMethod method;

    private String path_extension;
    /**
     * True means the run loop will not repeat after its current pass.
     */
    private boolean mustTerminate = true;
    private ResponseListener<T> listener;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private int timeout;

    /* In Milliseconds */
    public static int TIMEOUT = 5000;


    /**
     * The credentials string is placed verbatim after "Basic ", so it must already be encoded.
     * request is sent only for Post. The timeout is copied from TIMEOUT here, so a later change to
     * TIMEOUT affects only new instances.
     */
    public HttpPostMan(String request, String path_extension, String credentials, HTTPMethod method){
        this.request = request;
        this.path_extension = path_extension;
        this.credentials = credentials;
        this.method = method;
        this.timeout = TIMEOUT;
    }

    public void setURL(String URL){
        this.URL = URL;
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }
    public void setRetry(boolean shouldRetry){
        this.mustTerminate = !shouldRetry;
    }

    /**
     * A Thread can be started only once, so a second execute on the same instance throws
     * IllegalThreadStateException.
     */
    public void execute(ResponseListener<T> listener){
        this.listener = listener;
        this.start();
    }

    @Override
    public void run() {
        // Declared outside the loop so that a repeated pass can disconnect the previous
        // connection.
        HttpURLConnection con = null;
        do {
            // Holding this monitor is required for the wait() below; without it, wait() throws
            // IllegalMonitorStateException.
            synchronized (this) {
                try {


                    mustTerminate = true;
                    if (con != null) {
                        con.disconnect();
                    }
                    // If setURL was never called, this builds "null" plus the extension, and the
                    // resulting MalformedURLException reaches onError.
                    URL url = new URL(this.URL + path_extension);
                    Log.d("HttpPostMan", String.format("Requesting %s ...", url));
                    con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(timeout);
                    con.setConnectTimeout(timeout);
                    con.setRequestMethod(method.value);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Basic " + credentials);
                    // Send post request
                    if (method == HTTPMethod.Post) {
                        con.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                        byte[] buf = request.getBytes("UTF-8");
                        wr.write(buf, 0, buf.length);
                        wr.flush();
                        wr.close();
                    }

                    // Sends the request if it is still pending and blocks until the status arrives
                    // or the timeout expires.
                    responseCode = con.getResponseCode();

                    responseStr = new StringBuffer();
                    CallResponse response = new CallResponse();

                    // For example, 204 yields an empty raw response, while 404 yields a
                    // CallResponse with only its code set and the body unread.
                    if (responseCode >= 200 && responseCode < 300) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        String inputLine;

                        // readLine drops line terminators, so a multi-line body is joined without
                        // newlines.
                        while ((inputLine = in.readLine()) != null) {
                            responseStr.append(inputLine);
                        }
                        in.close();
                        con.disconnect();

                        response.setResponseCode(responseCode);
                        response.setRawResponse(responseStr.toString());

                    } else {
                        response.setResponseCode(responseCode);
                    }

                    // Posting to the main looper makes the listener run on the UI thread rather
                    // than on this worker thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onResponse(response);
                        }
                    });

                } catch (final Exception ex) {

                    // Timeouts, I/O errors and URL errors all arrive here and are reported through
                    // onError.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(ex);
                        }
                    });

                }
                try {
                    // Blocks until another thread calls notify on this object or interrupts it.
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt always ends the loop, whatever setRetry requested.
                    this.mustTerminate = true;
                }
            }
            //end loop, do not retry
        }while (!mustTerminate);
    }
}
