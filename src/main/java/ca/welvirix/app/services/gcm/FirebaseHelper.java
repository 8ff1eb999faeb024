/*
 * Reads the current Firebase instance token and the device's default display language, then posts
 * both, with a fixed version name, to the server through WebProxy. The single static method does
 * all the work. The inner FirebaseToken class only serves as a Gson target when the token string
 * is itself JSON. Outcomes are only logged, and a MissingCredentialsException from the proxy is
 * printed and swallowed, so callers get no sign of success or failure.
 */
package ca.welvirix.app.services.gcm;

import android.util.Log;

import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.welvirix.app.ui.activity.WelvirixActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.Locale;

public class FirebaseHelper {

    public static void sendRegistrationToServer(final WelvirixActivity pActivity) {
        // getDisplayLanguage returns the language name in the default locale's own language, such
        // as "English" or "français", not an ISO code.
        String regLanguage = Locale.getDefault().getDisplayLanguage();
        String regId = FirebaseInstanceId.getInstance().getToken();

        // A null or empty token skips the server call entirely, and nothing here retries it later.
        if (regId != null && !regId.isEmpty()) {
            UpdateRegistrationIdAndLanguageQuery data = new UpdateRegistrationIdAndLanguageQuery();

            // A token containing "timestamp" is a JSON object holding the actual token.
            if (regId.contains("timestamp")) {
                Gson gson = new Gson();
                FirebaseToken token = gson.fromJson(regId, FirebaseToken.class);

                data.setRegistrationId(token.token);
            } else {
                data.setRegistrationId(regId);
            }

            data.setSystemLanguage(regLanguage);
            data.setVersionName("1.0.252");

            WebProxy proxy = new WebProxy(pActivity);
            try {
                proxy.updateRestrationIdAndLanguage(data, new ICallback() {
                    @Override
                    public void onResult(CallResponse cr) {
                        Log.i("GCMHelper", "Successfully updated the RegistrationId on the server.");
                    }

                    @Override
                    public void onError(int codeResponse) {
                        Log.e("GCMHelper", "An error occurred when updating the RegistrationId on the server.");
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson fills these fields by name from the JSON token string; only token is read afterwards.
     */
    public class FirebaseToken {
        public String token;
        public String timestamp;
        public String appVersion;

        public FirebaseToken() { }
    }
}
