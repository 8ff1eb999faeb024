package ca.welvirix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * WelvirixReceiver is a Broadcast Receiver which will launch the one and only Welvirix service android service
 * It handles boot events and starting the android Welvirix service.
 */

public class WelvirixReceiver extends BroadcastReceiver {
    private static final String TAG = WelvirixReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // we launch our Welvirix service which will handle everything itself
        Log.d(TAG, "BOOT_COMPLETED");
        // Any broadcast received here starts the service; the action is not checked.
        Intent myIntent = new Intent(context, WelvirixService.class);
        context.startService(myIntent);
    }
}
