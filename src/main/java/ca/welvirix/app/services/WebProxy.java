/*
 * Sends the app's requests to a remote web service and passes each reply to an ICallback. Each
 * request method builds an HttpPostMan from a path, an optional body taken from a query object,
 * and the credential string of the shared static LoginQuery. It then hands the HttpPostMan to
 * executePostman, which picks the server URL, runs the request and sorts the reply by HTTP status.
 * Request methods other than login, createAccount and sendTemporaryPassword need setLoginQuery to
 * have been called first, or they throw MissingCredentialsException before anything is sent. Two
 * server URLs are kept, and in automatic mode a network failure or a 302 can switch to the second
 * one for one minute and mark the request for retry.
 */
package ca.welvirix.app.services;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.queries.AccountQuery;
import ca.welvirix.app.services.queries.AddAllUnitsInformationRequestQuery;
import ca.welvirix.app.services.queries.AddStatisticsRequestQuery;
import ca.welvirix.app.services.queries.ChangePasswordQuery;
import ca.welvirix.app.services.queries.DeleteKitPositionsQuery;
import ca.welvirix.app.services.queries.GetTargetKitsRequestQuery;
import ca.welvirix.app.services.queries.InitiateUploadLogFileQuery;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.services.queries.RegisterKitRequestQuery;
import ca.welvirix.app.services.queries.TemporaryPasswordQuery;
import ca.welvirix.app.services.queries.UpdateKitRequestQuery;
import ca.welvirix.app.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.welvirix.app.services.queries.UpdateTargetTypeRequestQuery;
import ca.welvirix.app.services.queries.UpdateTokenAndLanguageQuery;
import ca.welvirix.app.services.queries.UpdateUserQuery;
import ca.welvirix.app.services.utils.Connectivity;
import ca.welvirix.app.services.utils.LogHelper;
import ca.welvirix.app.ui.activity.WelvirixActivity;

import java.io.File;

/**
 * Holds the Context and activity per instance, while the credentials and the fallback deadline are
 * static and shared by every instance.
 */
public class WebProxy {    
    /**
     * The window is measured in milliseconds against SystemClock.elapsedRealtime, so 60 * 1000
     * gives 60000.
     */
    static final int FALLBACK_MODE_DURATION = (60 * 1000); // 1 minute
    /**
     * Primary server URL; setting a JVM system property with this name replaces the built-in
     * default.
     */
    static final String WEBSERVICE_BASE_URL = System.getProperty("welvirix.webservice.url",
            "https://app01.tracker.example:4435/v1.3/");
    /**
     * Second server, used when setting 2 forces it or while an automatic fallback window is open;
     * a system property can override it in the same way.
     */
    static final String WEBSERVICE_FALLBACK_URL = System.getProperty("welvirix.webservice.fallback.url",
    		"https://app02.tracker.example:4435/v1.3/");
    /**
     * Deadline in elapsedRealtime milliseconds up to which fallback stays on. It starts at 0, so
     * fallback is off until turnOnFallback sets it, and all instances share one window.
     */
    private static Long fallbackModeUntil = 0l;
    
    /**
     * The check includes the deadline itself: a deadline of 160000 gives true at 160000 and false
     * at 160001. elapsedRealtime keeps counting during deep sleep, so sleep does not stretch the
     * minute.
     */
    public static synchronized boolean isInFallbackMode() {
    	return (SystemClock.elapsedRealtime() <= fallbackModeUntil);
    }
    /**
     * Credentials shared by all instances; each authenticated request reads its queryString when
     * that request is built, so replacing it affects only later calls.
     */
    private static LoginQuery loginQuery;
    private Context context;
    private WelvirixActivity welvirixActivity;
    
    public static LoginQuery getLoginQuery() {
		return loginQuery;
	}
	/**
	 * login does not call this, so the caller must store the query here before using any of the
	 * authenticated requests.
	 */
	public static void setLoginQuery(LoginQuery loginQuery) {
		WebProxy.loginQuery = loginQuery;
	}
	/**
	 * Checks only that credentials are stored, not that the server accepted them.
	 */
	public boolean isReadyToWork() {
		return WebProxy.loginQuery!=null;
	}
    /**
     * The activity serves as the Context for connectivity checks and toasts, and also as the
     * source of the website setting.
     */
    public WebProxy(WelvirixActivity context) {
        this.context = context;
        this.welvirixActivity = context; 
    }

    /**
     * The context and the activity may differ. When welvirixActivity is null, getWsURL and
     * turnOnFallback behave as under setting 1, so the base URL is always used and fallback never
     * turns on.
     */
    public WebProxy(Context _context, WelvirixActivity welvirixActivity) {
        this.context = _context;
        this.welvirixActivity = welvirixActivity;
    }

    /**
     * The given query's credential string is sent as a GET with an empty body. The query is not
     * stored in loginQuery, so a successful login still needs setLoginQuery.
     */
    public void login(LoginQuery loginQuery, final ICallback callback){
        String login_string = loginQuery.queryString();
        HttpPostMan login = new HttpPostMan("", "DataService.svc/Login", login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(login, callback);
    }
    
    /**
     * Like every request below that reads loginQuery, this fails fast with
     * MissingCredentialsException when none is stored, before connectivity is checked or anything
     * is sent.
     */
    public void getUserInfos(final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan getUserInfos = new HttpPostMan("", "DataService.svc/User", login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getUserInfos, callback);
    }

    public void updateUser(UpdateUserQuery updateUserQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = updateUserQuery.queryString();
        // For POSTs the first argument carries the query object's text as the body, and the stored
        // credentials go in the third.
        HttpPostMan updateUser = new HttpPostMan(query_string, "DataService.svc/UpdateUser", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(updateUser, callback);
    }
    
    public void updateTokenAndLanguage(UpdateTokenAndLanguageQuery updateTokenAndLanguageQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = updateTokenAndLanguageQuery.queryString();
        HttpPostMan updateTokenAndLanguage = new HttpPostMan(query_string, "DataService.svc/UpdateTokenAndLanguage", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(updateTokenAndLanguage, callback);
    }
    
    public void updateRestrationIdAndLanguage(UpdateRegistrationIdAndLanguageQuery updateRegistrationIdAndLanguageQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = updateRegistrationIdAndLanguageQuery.queryString();
        HttpPostMan updateRegistrationIdAndLanguage = new HttpPostMan(query_string, "DataService.svc/UpdateRegistrationIdAndLanguage", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(updateRegistrationIdAndLanguage, callback);
    }

    public void changePassword(ChangePasswordQuery changePasswordQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = changePasswordQuery.queryString();
        HttpPostMan changePassword = new HttpPostMan(query_string, "DataService.svc/ChangePassword", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(changePassword, callback);
    }

    public void registerKit(RegisterKitRequestQuery registerKitRequestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = registerKitRequestQuery.queryString();
        HttpPostMan registerKit = new HttpPostMan(query_string, "DataService.svc/RegisterKit", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(registerKit, callback);
    }

    public void getKitAuthorizations(String kitId, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
        String login_string = WebProxy.loginQuery.queryString();
        // The kit id is appended to the path as given, so a kitId of "A1" yields
        // DataService.svc/GetKitAuthorizations/A1; no body is sent.
        HttpPostMan getKitAuthorizations = new HttpPostMan("", "DataService.svc/GetKitAuthorizations/"+kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getKitAuthorizations, callback);
    }
    
    public void revokeKitAuthorization(String kitId, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan revokeKitAuthorization = new HttpPostMan("", "DataService.svc/RevokeKitAuthorization/"+kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(revokeKitAuthorization, callback);
    }

    public void generateAccessAuthorizationVoucher(String kitId, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan generateAccessAuthorizationVoucher = new HttpPostMan("", "DataService.svc/GenerateAccessAutorizationVoucher/"+kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(generateAccessAuthorizationVoucher, callback);
    }

    public void generateTransfertAuthorizationVoucher(String kitId, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan generateTransfertAuthorizationVoucher = new HttpPostMan("", "DataService.svc/GenerateTransfertAutorizationVoucher/"+kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(generateTransfertAuthorizationVoucher, callback);
    }

    public void deleteKit(String kitId, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan deleteKit = new HttpPostMan("", "DataService.svc/DeleteKit/"+kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(deleteKit, callback);
    }

    public void getAllDisplayKits(final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan getAllDisplayKits = new HttpPostMan("", "DataService.svc/GetAllDisplayKits", login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getAllDisplayKits, callback);
    }

    public void updateKit(UpdateKitRequestQuery updateKitRequestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = updateKitRequestQuery.queryString();
        HttpPostMan updateKit = new HttpPostMan(query_string, "DataService.svc/UpdateKit", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(updateKit, callback);
    }
    
    public void updateTargetType(UpdateTargetTypeRequestQuery updateTargetTypeRequestQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = updateTargetTypeRequestQuery.queryString();
        HttpPostMan updateTargetType = new HttpPostMan(query_string, "DataService.svc/UpdateTargetType", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(updateTargetType, callback);
    }

    public void getLastKitPosition(String kitId, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan getLastKitPosition = new HttpPostMan("", "DataService.svc/GetLastestKitInformation/"+ kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getLastKitPosition, callback);
    }
    
    public void getLastRegistredUser(String kitId, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        HttpPostMan getLastRegistredUser = new HttpPostMan("", "DataService.svc/GetLastRegistredUser/"+ kitId, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getLastRegistredUser, callback);
    }


    public void getBatchKitPositions(String kitId, String fromDate, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        // Both values go into the path in order, as given: kitId "A1" and fromDate "x" produce
        // DataService.svc/GetBatchKitPositions/A1/x. Any format that fromDate must follow is for
        // the caller to meet.
        String uri = String.format("DataService.svc/GetBatchKitPositions/%s/%s", kitId, fromDate);
        HttpPostMan getBatchKitPositions  = new HttpPostMan("", uri, login_string, HttpPostMan.HTTPMethod.Get);
        executePostman(getBatchKitPositions, callback);
    }


    public void getTargetKits(GetTargetKitsRequestQuery requestQuery, final ICallback callback) throws MissingCredentialsException{
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = requestQuery.queryString();
        HttpPostMan getTargetKits = new HttpPostMan(query_string, "DataService.svc/GetTargetKits", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(getTargetKits, callback);
    }
    
    public void addAllUnitsInformation(AddAllUnitsInformationRequestQuery requestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = requestQuery.queryString();
        HttpPostMan addAllUnitsInformation = new HttpPostMan(query_string, "DataService.svc/AddAllUnitsInformation", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(addAllUnitsInformation, callback);
    }

    public void addStatistics(AddStatisticsRequestQuery requestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = requestQuery.queryString();
        HttpPostMan addStatistics  = new HttpPostMan(query_string, "DataService.svc/AddStatistics", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(addStatistics, callback);
    }


    public void deleteKitLocations(DeleteKitPositionsQuery requestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = requestQuery.queryString();
        HttpPostMan deleteKitLocations  = new HttpPostMan(query_string, "DataService.svc/DeleteKitLocations", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(deleteKitLocations, callback);
    }
    
    public void initiateUploadLogFile(InitiateUploadLogFileQuery requestQuery, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        String query_string = requestQuery.queryString();
        HttpPostMan initiateUploadLogFile = new HttpPostMan(query_string, "DataService.svc/InitiateUploadLogFile", login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(initiateUploadLogFile, callback);
    }

    /**
     * The log file's text is the whole body, posted for the task that initiateUploadLogFile
     * returned.
     */
    public void uploadLogFile(String taskId, File logs, final ICallback callback) throws MissingCredentialsException {
        if (WebProxy.loginQuery == null) {
        	throw new MissingCredentialsException();
        }
    	String login_string = WebProxy.loginQuery.queryString();
        // The file is read when this line runs, before executePostman checks connectivity, so the
        // read still happens when no request will be sent.
        HttpPostMan uploadLogFile = new HttpPostMan(LogHelper.readTextFile(logs), "DataService.svc/UploadLogFile/"+taskId, login_string, HttpPostMan.HTTPMethod.Post);
        executePostman(uploadLogFile, callback);
    }
    
    /**
     * Needs no stored credentials: the third argument is empty, and the request goes to the
     * account service path instead of the data service.
     */
    public void createAccount(AccountQuery requestQuery,final ICallback callback){
        String query = requestQuery.queryString();
        HttpPostMan createAccount = new HttpPostMan(query, "AccountService.svc/CreateUser", "", HttpPostMan.HTTPMethod.Post);
        executePostman(createAccount,callback);
    }

    /**
     * Sends no credentials either, so it can be used before any login has succeeded.
     */
    public void sendTemporaryPassword(TemporaryPasswordQuery requestQuery, final ICallback callback){
        String query_string = requestQuery.queryString();
        HttpPostMan sendTemporaryPassword = new HttpPostMan(query_string, "AccountService.svc/SendTemporaryPassword", "", HttpPostMan.HTTPMethod.Post);
        executePostman(sendTemporaryPassword,callback);
    }

    /**
     * When Connectivity reports no connection, the method returns without sending and neither
     * callback method runs, so a caller waiting for a result gets none. Otherwise the URL is
     * chosen just before execute, so each request follows the current website setting and fallback
     * window.
     */
    public <T> void executePostman(final HttpPostMan postman, final ICallback callback) {
        if(Connectivity.isConnected(context)){ 	     
        	postman.setURL(getWsURL());
            postman.execute(new HttpPostMan.ResponseListener<T>() {
                @Override
                public void onResponse(CallResponse response) {
                    // Codes not listed here, including 200 and codes such as 403 or 503, go to
                    // onResult, so callers must check the code in the response themselves.
                    switch (response.getResponseCode()) {
                    // A 302 is treated as a sign that the base server is unavailable, not followed
                    // as a redirect. When fallback mode has just been turned on, the request is
                    // pointed at the new URL and marked for retry. Otherwise, in forced mode or
                    // when fallback is already on, the callback gets the error.
                    case 302:
                    	if (turnOnFallback()) {
                    		postman.setURL(getWsURL());
                    		postman.setRetry(true);
                    	} else {
                    		callback.onError(response.getResponseCode());
                    	}
                    	 break;
                    // These statuses reach the callback as errors, with the status itself as the
                    // code.
                    case 401:
                    case 410:
                    case 500:
                    case 400:
                    	callback.onError(response.getResponseCode());
                        break;
                    // A 404 only shows the must-update toast to the user, and the callback is not
                    // called at all.
                    case 404:
                        showMustUpdateMessage();
                        break;
                    default:
                        callback.onResult(response);
                        break;
                    }
                    // Runs after every branch, so a thread waiting on this postman's monitor is
                    // woken whether the reply was delivered, reported or marked for retry. The new
                    // URL and the retry flag are set before this point, so the woken thread sees
                    // them.
                    synchronized(postman) {
                    	postman.notify();
                    }
                }
				@Override
				public void onError(Exception ex) {
	            	// Same rule as for a 302: only a failure in automatic mode outside an open
	            	// window switches servers and asks for a retry.
	            	if (turnOnFallback()) {
	            		postman.setURL(getWsURL());
	            		postman.setRetry(true);
	            	} else {
	            		// No HTTP status: the request failed on the network.
	            		callback.onError(0);
	            	}
                    synchronized(postman) {
                    	postman.notify();
                    }
				}
            });
        }
    }
    
    private void showMustUpdateMessage(){
        Toast.makeText(context, R.string.common_alert_must_update, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Picks the server from the application's website setting: 1 forces the base URL, 2 forces the
     * fallback URL, and 0 or any other value follows the fallback window. Example: under setting 0
     * with a deadline of 160000, a call at 120000 returns the fallback URL and a call at 170000
     * returns the base URL. Without an activity the setting defaults to 1.
     */
    private synchronized String getWsURL() {
    	int websiteToUse = 1;
    	if (welvirixActivity!=null) {
    		websiteToUse = welvirixActivity.getWelvirixApplication().getWebsiteToUse();
    	}
		Log.d("WebProxy", String.format("The WebsiteToUse is (%d).", websiteToUse));
    	String wsUrl;
    	switch (websiteToUse) {
    	case 1:
    		wsUrl = WEBSERVICE_BASE_URL;
    		break;
    	case 2:
    		wsUrl = WEBSERVICE_FALLBACK_URL;
    		break;
    	case 0:
    	default:
    		if (!WebProxy.isInFallbackMode()) {
    			wsUrl = WEBSERVICE_BASE_URL;
    		} else {
    			wsUrl = WEBSERVICE_FALLBACK_URL;
    		}
    		break;
    	}
    	return wsUrl;
    }
    
    /**
     * Returns true only when this call opens a new window, which tells the caller to retry on the
     * switched URL. Forced settings 1 and 2, or a window that is already open, return false, so
     * the error goes to the callback instead. Example: a failure at 100000 sets the deadline to
     * 160000 and returns true; another at 120000 returns false; one at 170000 opens a new window.
     */
    private synchronized boolean turnOnFallback() {
    	int websiteToUse = 1;
    	if (welvirixActivity!=null) {
    		websiteToUse = welvirixActivity.getWelvirixApplication().getWebsiteToUse();
    	}
    	boolean fallbackEnabled = false;
    	if ((websiteToUse == 1) || (websiteToUse == 2)) {
    		// Do nothing when in "forced mode".
    	} else {
    		if (!WebProxy.isInFallbackMode()) {
    			fallbackEnabled = true;
    			// The window is counted from the failure that opened it, so later failures inside
    			// the window do not extend it.
    			WebProxy.fallbackModeUntil = SystemClock.elapsedRealtime() + WebProxy.FALLBACK_MODE_DURATION;
    			Log.d("WebProxy", String.format("Fallback mode enabled for %d seconds.", WebProxy.FALLBACK_MODE_DURATION));
    		}
    	}
    	return fallbackEnabled;
    }
}
