package ca.welvirix.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.services.gcm.FirebaseHelper;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.services.utils.LocationHelper;
import ca.welvirix.app.ui.fragment.LoginFragment;
import ca.welvirix.app.ui.listener.AuthenticationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity handling login or account creation.
 */
public class LoggedOutActivity extends WelvirixActivity implements AuthenticationListener
{
    private LoginFragment mLoginFragment;
    private View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_out);

        hideActionBar();
        // This snippet hides the system bars (if a user accesses anything on the screen at the bottom or side of the screen, you want to hide the system bars again on smaller devices)
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                hideTaskBar();
            }
        });

        mRoot = (ViewGroup) findViewById(R.id.logged_out_fragment_root);

        if (savedInstanceState == null) {
            // The login fragment depends on the background service. This retries every 100 ms on
            // the main thread until the service is bound, then adds the fragment once; it stops
            // when the screen is destroyed first.
            final Handler waitServiceConnectionHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if (isDestroyed()) {
                        return;
                    }
                    if (getWelvirixApplication().getWelvirixService() == null) {
                        waitServiceConnectionHandler.postDelayed(this, 100);
                    }
                    else {
                        addDefaultFragment();
                    }
                }
            };

            waitServiceConnectionHandler.post(runnable);
        } else {
            mLoginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.logged_out_fragment_root);
        }

        String kitId = getIntent().getStringExtra("KitId");
        if (kitId != null) {
            // Stored on the application so the kit can still be opened after the login flow
            // completes.
            getWelvirixApplication().kitIdToOpen = kitId;
        }
    }

    private void addDefaultFragment()
    {
        mLoginFragment = new LoginFragment();
        // Allows state loss because the delayed post may commit after the activity has saved its
        // state.
        getFragmentManager().beginTransaction().add(getRoot().getId(), mLoginFragment).commitAllowingStateLoss();
    }

    /**
     * Returns true when a password change is required and the password screen has been opened.
     * Otherwise returns false.
     */
    @Override
    public boolean onLogin(LoginQuery user, JSONObject userJSON)
    {
        getWelvirixApplication().onLogin(user, userJSON);

        FirebaseHelper.sendRegistrationToServer(this);

        // We must allow the use to change his password if needed
        Boolean mustChangePassword = false;
        try {
            // A missing MustChangePassword field leaves the flag false.
            mustChangePassword = userJSON.getBoolean("MustChangePassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mustChangePassword)
        {
            Intent intent = new Intent(this, EditPasswordActivity.class);
            intent.putExtra("forgot-password", true);
            startActivityForResult(intent, LoginFragment.REQUEST_CHANGE_PASSWORD);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            // Result of the create-account request: log in with the returned user and password.
            case LoginFragment.REQUEST_CREATE_ACCOUNT:
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == RESULT_OK)
                {
                    mLoginFragment.setFields(data.getStringExtra("user"), data.getStringExtra("password"));
                    mLoginFragment.login();
                }
                break;

            // The forced password change: only the new password is filled in before logging in
            // again.
            case LoginFragment.REQUEST_CHANGE_PASSWORD:
                if (resultCode == RESULT_OK)
                {
                    mLoginFragment.setFields(null, data.getStringExtra("password"));
                    mLoginFragment.login();
                }
                break;
        }
    }

    // This method is called once the user has answered to the permission popup. requestCode is the permission code provided earlier.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The form is rebuilt once the location permission popup is answered, whatever the
            // choice.
            case LocationHelper.PERMISSIONS_REQUEST_LOCATION: {
                mLoginFragment.initForm();
                break;
            }
        }
    }
    /**
     * The system bars are hidden again on resume and focus change, because either can bring them
     * back.
     */
    @Override
    public void onResume(){
        super.onResume();
        hideTaskBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideTaskBar();
    }
}
