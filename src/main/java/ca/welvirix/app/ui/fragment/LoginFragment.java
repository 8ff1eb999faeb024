/*
 * Shows the login form and logs in automatically when both a username and a password were stored.
 * login sends the typed email and password through WebProxy. On success, the host's
 * AuthenticationListener gets first say: if onLogin returns false, this code opens the kit list,
 * stores the application parameters and the crowdsourcing beacons, warns when the password must
 * change, and fetches target kits. onAttach requires the host to implement AuthenticationListener
 * and keeps the activity for the kit-list intent. onCreateView loads the credentials before
 * initForm reads them.
 */
package ca.welvirix.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.security.Credentials;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.models.BeaconInfo;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.services.utils.ApplicationParameters;
import ca.welvirix.app.services.utils.BluetoothTools;
import ca.welvirix.app.services.utils.LocationHelper;
import ca.welvirix.app.services.utils.SendDataToServerHelper;
import ca.welvirix.app.services.utils.SharedPreferencesHelper;
import ca.welvirix.app.ui.activity.CreateAccountActivity;
import ca.welvirix.app.ui.activity.ForgotPasswordActivity;
import ca.welvirix.app.ui.activity.KitListActivity;
import ca.welvirix.app.ui.listener.AuthenticationListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginFragment extends WelvirixFragment {

    //Request codes for result handling
    public static final int REQUEST_CREATE_ACCOUNT = 1;
    public static final int REQUEST_CHANGE_PASSWORD = 2;

    private Button mLogin;

    private AuthenticationListener mListener;

    private EditText email_text;
    private EditText password_text;

    /**
     * Set from stored credentials and again after a successful login. onResume writes it back into
     * the email field.
     */
    private String mUsername;
    private String mPassword;

    /**
     * Set in onAttach and used as the context of the kit-list intent.
     */
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mLogin = (Button) view.findViewById(R.id.button_login);
        Button mCreateLogin = (Button) view.findViewById(R.id.button_create_account);
        Button mForgotPassword = (Button) view.findViewById(R.id.button_forgot_password);

        email_text = (EditText) view.findViewById(R.id.email_text);
        password_text = (EditText) view.findViewById(R.id.password_text);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        mCreateLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getWelvirixActivity(), CreateAccountActivity.class);
                // Started through the activity, so the result reaches the activity's
                // onActivityResult.
                getWelvirixActivity().startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
            }
        });

        mForgotPassword.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getWelvirixActivity().startActivity(intent);
            }
        });

        // Must run before initForm, which reads mUsername and mPassword.
        loadCredentials();

        //Show location permission dialog if not already enabled
        LocationHelper locationHelper = LocationHelper.getInstance(getWelvirixService());
        // Checked each time the view is created, so the prompts repeat until they are granted.
        if (!locationHelper.isAuthorized())
            locationHelper.requestAuthorization(getActivity());

        //Show bluetooth permission dialog if not already enabled
        if (!BluetoothTools.doesUserHavePermission(getActivity()))
            BluetoothTools.requestAuthorization(getActivity());

        this.initForm();
        return view;
    }

    private void loadCredentials() {
        if (getWelvirixActivity().getWelvirixApplication().getCredentialsManager().loadStoredCredentials() == true) {
            Credentials loadedCreds = getWelvirixActivity().getWelvirixApplication().getCredentialsManager().getCredentials();
            this.mUsername = loadedCreds.getUsername();
            this.mPassword = loadedCreds.getPassword();
        }
    }


    //Fills the form with the stored credentials and, if both username and password
    //were loaded from the credentials manager, logs in automatically.
    public void initForm() {
        // Both values must be non-null. Empty strings still count as credentials and trigger the
        // automatic login.
        Boolean hasCredentials = !(this.mUsername == null || this.mPassword == null);

        email_text.setText(mUsername);
        password_text.setText(mPassword);

        // Login automatically if data was retrieved
        if (hasCredentials) {
            mLogin.requestFocus();
            // The automatic login starts while the view is still being created, and its result
            // arrives later through the callback.
            login();
        }
    }

    private void clearFields() {
        email_text.setText("");
        password_text.setText("");
    }

    public void setFields(String userName, String password) {
        if (userName != null)
            email_text.setText(userName);
        if (password != null)
            password_text.setText(password);
    }


    @Override
    public void onResume() {
        super.onResume();

        //Restore the last known username
        email_text.setText(mUsername);

        //Hide top left back button
        getWelvirixActivity().toggleTopLeftBackButton(false);
    }


    //Calls the login method of the server and triggers UI updates
    public void login() {
        final LoginQuery loginQuery = new LoginQuery();
        loginQuery.setLogin(email_text.getText().toString());
        loginQuery.setPassword(password_text.getText().toString());

        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        webProxy.login(loginQuery, new ICallback() {

            @Override
            public void onResult(CallResponse response) {
                // After onAttach mListener is never null, so onLogin decides. A return of true
                // skips all the handling below.
                if (mListener == null || mListener.onLogin(loginQuery, response.getJSONObject()) == false) {
                    mUsername = email_text.getText().toString();
                    // Both fields are cleared before leaving. onResume later restores only the
                    // username.
                    clearFields();

                    Intent intent = new Intent(mActivity,
                            KitListActivity.class);
                    // The kit list opens before the response is parsed, so a parse error does not
                    // stop the navigation.
                    LoginFragment.this.startActivity(intent);

                    //Parse user login response to get application parameters
                    Boolean mustChangePassword = false;
                    // A missing key throws and skips the rest of the try block. If
                    // ApplicationParameters is absent, the beacons are not cached and
                    // mustChangePassword stays false.
                    try {
                        ApplicationParameters.updateApplicationParameters(getActivity(), response.getJSONObject().getJSONObject("ApplicationParameters"));

                        //Cache crowdsourcing beacons in shared preferences
                        JSONArray crowdsourcingBeaconsJsonArray = response.getJSONObject().getJSONArray("CrowdsourcingBeacons");
                        ArrayList<BeaconInfo> crowdsourcingBeaconsArray = new ArrayList<BeaconInfo>();
                        for (int i = 0; i < crowdsourcingBeaconsJsonArray.length(); i++) {
                            BeaconInfo crowdsourcingBeacon = new BeaconInfo();
                            crowdsourcingBeacon.FillFromJsonObject(crowdsourcingBeaconsJsonArray.getJSONObject(i));
                            crowdsourcingBeaconsArray.add(crowdsourcingBeacon);
                        }
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
                        sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, crowdsourcingBeaconsArray);

                        //Check if new or changed password is required, handle this response
                        mustChangePassword = response.getJSONObject().getBoolean("MustChangePassword");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mustChangePassword) {
                        Toast.makeText(getActivity(), R.string.login_alert_must_change_password, Toast.LENGTH_LONG).show();
                    }

                    SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
                    // Runs even when parsing failed.
                    sendDataToServerHelper.getTargetKits();
                }
            }

            @Override
            public void onError(int responseCode) {
                // Clears the login query WebProxy holds statically, so a failed attempt leaves
                // none in place.
                WebProxy.setLoginQuery(null);
                Toast.makeText(getActivity(), R.string.login_alert_authentication_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement AuthenticationListener fails here, when it attaches,
            // not later at login.
            mListener = (AuthenticationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationListener");
        }
        this.mActivity = activity;
    }


}
