/*
 * Counts activity starts, stops, resumes and pauses across the whole app to tell when the app
 * becomes visible or hidden, and notifies an optional callback. The application registers it once,
 * and the callback is set afterwards through setWelvirixLifeCycleCallback. Visibility is derived
 * as started > stopped.
 */
package ca.welvirix.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import ca.welvirix.app.services.callbacks.ILifeCycleHandlerCallback;

public class WelvirixLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    public ILifeCycleHandlerCallback mCallback;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Log.w("onActivityResumed", "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("onActivityPaused", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        Log.w("onActivityStarted", "application is visible: " + (started > stopped));
        // Fires on every start while started exceeds stopped, not only the first. One started
        // activity (1 > 0) notifies, and a second one started on top (2 > 0) notifies again.
        if((started > stopped) && (mCallback != null)) {
            mCallback.onEnterForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w("onActivityStopped", "application is visible: " + (started > stopped));
        // A new activity starts before the previous one stops, so switching screens leaves started
        // ahead (2 started, 1 stopped) and no background event fires. It fires only once the
        // counts are equal, for example 2 started and 2 stopped.
        if((started <= stopped) && (mCallback != null)) {
            mCallback.onEnterBackground();
        }
    }

    public void setWelvirixLifeCycleCallback(ILifeCycleHandlerCallback callback)
    {
        mCallback = callback;
    }
}
