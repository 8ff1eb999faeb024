/*
 * Application object that starts and binds the background WelvirixService, then routes credential
 * and per-user preference calls through it. onCreate starts the service, binds to it and registers
 * the activity lifecycle handler. The binding fills welvirixService asynchronously, so the
 * credential methods depend on the connection having completed. onLogin and reloadUserPreference
 * point mUserPreferences at a SharedPreferences file named after the login, and the terms-of-use
 * and website-choice methods read and write that file. Credential changes are copied into the
 * static WebProxy login query so later web calls use the same login and password.
 */
package ca.welvirix.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import ca.welvirix.app.security.Credentials;
import ca.welvirix.app.security.CredentialsManager;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.services.utils.LogHelper;
import ca.welvirix.app.ui.activity.WelvirixActivity;
import ca.welvirix.app.ui.listener.AuthenticationListener;
import ca.welvirix.app.ui.listener.TermOfUseListener;

import com.crashlytics.android.Crashlytics;
import com.michaelflisar.lumberjack.L;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class WelvirixApplication extends Application
        implements AuthenticationListener,
        TermOfUseListener {

    public static final String CROWDSOURCING_IDENTIFIER = "Crowdsourcing";

    static final String TERM_OF_USE_VERSION_NAME = "TermOfUseV2.0";

    static final String WEBSITE_TO_USE_SHARED_PREFERENCES_NAME = "WebsiteToUse";


    /**
     * Per-user preferences file that is null until onLogin or reloadUserPreference runs. The
     * getters below treat null as meaning no user is loaded yet.
     */
    private SharedPreferences mUserPreferences;
    /**
     * Set only by the service connection callbacks, so it is null before binding completes and
     * after a disconnect.
     */
    private WelvirixService welvirixService = null;

    public WelvirixLifecycleHandler lifecycleHandler;

    public String kitIdToOpen;

    private WelvirixActivity mCurrentActivity = null;

    /**
     * True when the service's credentials manager holds credentials. It needs the service to be
     * bound, because it goes through getCredentialsManager.
     */
    public boolean isAuthenticated() {
        return getCredentialsManager().getCredentials() != null;
    }

    public CredentialsManager getCredentialsManager() {
        return getWelvirixService().getCredentialsManager();
    }

    public WelvirixActivity getCurrentActivity() { return mCurrentActivity;}
    public void setCurrentActivity(WelvirixActivity activity) { mCurrentActivity = activity;}


    public WelvirixService getWelvirixService() {
        return welvirixService;
    }

    /**
     * Logs and returns without storing anything when the service is not bound yet.
     */
    private void updateServiceCredentials(Credentials credentials) {
        if (welvirixService == null) {
            L.d("Unable to update the service credentials. The TagIrisService is null.");
            return;
        }

        welvirixService.updateServiceCredentials(credentials);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogHelper.Initialize(this);

        Fabric.with(this, new Crashlytics());

        // Starting the service keeps it running apart from this binding. The bind below passes
        // flags 0, which does not create the service on its own, so it connects to the instance
        // started here.
        Intent startServiceIntent = new Intent(getApplicationContext(), WelvirixService.class);
        getApplicationContext().startService(startServiceIntent);

        Intent bindServiceIntent = new Intent(this, WelvirixService.class);
        bindService(bindServiceIntent, serviceConnection, 0);

        // add lifecycle callabck listener
        lifecycleHandler = new WelvirixLifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast holds only because the service runs in this process and returns its own
            // WelvirixBinder.
            WelvirixService.WelvirixBinder b = (WelvirixService.WelvirixBinder) binder;
            // From here on, getWelvirixService and the credential methods have a service to
            // delegate to.
            welvirixService = b.getService();
            L.d("Connected to WelvirixService.");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            welvirixService = null;
            L.d("Disconnected to WelvirixService.");

        }
    };


    /**
     * Saves the query's login and password as the persisted credentials, shares the query with
     * WebProxy and switches mUserPreferences to the file named by the login. It always returns
     * false, and loginResult is not read.
     */
    @Override
    public boolean onLogin(LoginQuery query, JSONObject loginResult) {

        WebProxy.setLoginQuery(query);

        Credentials credentials = new Credentials();
        credentials.setUsername(query.getLogin());
        credentials.setPassword(query.getPassword());

        getCredentialsManager().setCredentials(credentials);
        getCredentialsManager().store();

        mUserPreferences = getSharedPreferences(query.getLogin(), Context.MODE_PRIVATE);

        return false;
    }

    /**
     * Restores the per-user preferences for the given login. When stored credentials exist, it
     * also rebuilds the WebProxy login query from them; with no stored credentials only the
     * preferences switch.
     */
    public void reloadUserPreference(String login) {
        mUserPreferences = getSharedPreferences(login, Context.MODE_PRIVATE);
        Credentials credentials = getCredentialsManager().getCredentials();

        if (credentials != null ) {
            LoginQuery query = new LoginQuery();
            query.setLogin(credentials.getUsername());
            query.setPassword(credentials.getPassword());
            WebProxy.setLoginQuery(query);
        }
    }

    /**
     * Clears only the stored credentials; mUserPreferences and the WebProxy login query keep their
     * values.
     */
    public void onLogout() {
        getCredentialsManager().clearStoredCredentials();
    }

    /**
     * Expects both stored credentials and a WebProxy login query to exist. It writes the new
     * password to both so the stored login and the login in use stay equal.
     */
    public void onPasswordModified(String newPassword) {
        Credentials credentials =  getCredentialsManager().getCredentials();
        credentials.setPassword(newPassword);
        getCredentialsManager().setCredentials(credentials);
        getCredentialsManager().store();
        LoginQuery loginQuery = WebProxy.getLoginQuery();
        loginQuery.setPassword(credentials.getPassword());
        WebProxy.setLoginQuery(loginQuery);
    }

    //region Term Of Use

    @Override
    public boolean mustShowTermOfUse() {
        // Only the presence of the key counts, not the stored boolean. Because the key name
        // carries the terms version, a user who accepted another version is asked again. Returns
        // false while no user is loaded.
        return mUserPreferences != null &&
            !mUserPreferences.contains(TERM_OF_USE_VERSION_NAME);
    }

    @Override
    public void onAcceptTermOfUse() {
        // Acceptance is recorded in the current user's file; with no user loaded, nothing is
        // saved.
        if (mUserPreferences != null) {
            mUserPreferences.edit().putBoolean(TERM_OF_USE_VERSION_NAME, true).apply();
        }
    }
    //endregion

    //region website to use

    public int getWebsiteToUse() {
        // Returns -1 when no user preferences are loaded and 0 when the user file has no saved
        // choice.
        return mUserPreferences == null ? -1 : mUserPreferences.getInt(
                WEBSITE_TO_USE_SHARED_PREFERENCES_NAME, 0);
    }

    /**
     * Requires a loaded user file, since unlike the getter it has no null check.
     */
    public void setWebsiteToUse(int value) {
        mUserPreferences.edit().putInt(WEBSITE_TO_USE_SHARED_PREFERENCES_NAME, value).apply();
    }

    public WelvirixLifecycleHandler getLifecycleHandler()
    {
        return lifecycleHandler;
    }
    //endregion
}
