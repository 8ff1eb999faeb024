/*
 * Long-running background service that owns the credentials manager, keeps beacon registrations in
 * step with the Bluetooth state and runs a periodic background sync. onCreate loads stored
 * credentials and seeds the WebProxy login query. It then registers a Bluetooth state receiver,
 * schedules a repeating alarm whose broadcast reaches a receiver registered at runtime, and
 * refreshes registered beacons. Each alarm broadcast refreshes beacon states, starts a server sync
 * and then polls on the main thread until the sync reports completion. onDestroy unregisters both
 * receivers that onCreate registered.
 */
package ca.welvirix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import ca.welvirix.app.security.Credentials;
import ca.welvirix.app.security.CredentialsManager;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.services.utils.BeaconsManager;
import ca.welvirix.app.services.utils.SendDataToServerHelper;

import com.michaelflisar.lumberjack.L;

public class WelvirixService extends Service {
    /*
        This service is in charge of handling the service bindings
     */

    private final IBinder mBinder = new WelvirixBinder();
    private CredentialsManager mCredentialsManager;
    public static final String ACTION_NAME = "ca.welvirix.app.BACKGROUND_FETCH";

    /**
     * Returns null until onCreate has run initCredentialsInfo.
     */
    public CredentialsManager getCredentialsManager() {
        if (mCredentialsManager == null) {
            return null;
        }
        return mCredentialsManager;
    }

    public WelvirixService getService() {
        return WelvirixService.this;
    }

    /**
     * Returned by onBind. Clients in the same process cast the binder to this type to reach the
     * service instance directly.
     */
    public class WelvirixBinder extends Binder {

        WelvirixService getService() {
            // Returns the instance of this service for interaction with the calling object.
            return WelvirixService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        L.d("onCreate");

        initCredentialsInfo();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);

        setRecurringAlarm(this);

        refreshRegisteredBeacons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(backgroundFetchReceiver);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored because all setup happens in onCreate.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Loads stored credentials into mCredentialsManager. When any exist, it rebuilds the static
     * WebProxy login query from them, so web calls carry the saved login right after the service
     * starts.
     */
    private void initCredentialsInfo() {
        mCredentialsManager = new CredentialsManager(this);
        mCredentialsManager.loadStoredCredentials();
        // Restore the login query from the stored credentials
        Credentials info = mCredentialsManager.getCredentials();
        if (info != null) {
            LoginQuery query = new LoginQuery();
            query.setLogin(info.getUsername());
            query.setPassword(info.getPassword());
            WebProxy.setLoginQuery(query);
        }
    }

    /**
     * Saves the given credentials through a new CredentialsManager instance rather than through
     * mCredentialsManager.
     */
    public void updateServiceCredentials(Credentials credentials) {
        CredentialsManager credentialsManager = new CredentialsManager(this);
        credentialsManager.setCredentials(credentials);
        credentialsManager.store();
    }

    public void refreshRegisteredBeacons() {
        // update beacon manager
        BeaconsManager beaconsManager = BeaconsManager.getInstance(this);
        beaconsManager.refreshRegisteredBeacons();
    }

    public void clearRegisteredBeacons() {
        // update beacon manager
        BeaconsManager beaconsManager = BeaconsManager.getInstance(this);
        beaconsManager.clearRegisteredBeacons();
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no case below
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Beacon registrations are cleared when Bluetooth is fully off and rebuilt
                    // when it is fully on; the transitional states only log.
                    case BluetoothAdapter.STATE_OFF:
                        L.d("Bluetooth off");
                        clearRegisteredBeacons();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        L.d("Bluetooth on");
                        refreshRegisteredBeacons();

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    };

    final private BroadcastReceiver backgroundFetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            L.d("Background fetch start");

            // first let's scan beacons to ensure we got the last enter/exit informations
            BeaconsManager beaconManager = BeaconsManager.getInstance(getService());
            // Refreshing beacon states first means the sync below sends the latest enter and exit
            // transitions.
            beaconManager.refreshRegisteredBeaconsStates();

            final SendDataToServerHelper dataHelper = new SendDataToServerHelper(getService());
            dataHelper.syncDataWithServerIfNeeded();

            // check every 250 ms if the last fetch was completed

            // Create the Handler object on the main thread
            final Handler backgroundFetchHandler = new Handler(Looper.getMainLooper());
            // Define the code block to be executed
            Runnable runnableCode = new Runnable() {
                @Override
                public void run() {
                    if (dataHelper.isBackgroundFetchCompleted() == false) {
                        // Re-posts itself every 250 ms on the main looper until the helper reports
                        // completion. A fetch lasting about one second is checked roughly five
                        // times.
                        backgroundFetchHandler.postDelayed(this, 250);
                    }
                    else {
                        L.d("Background fetch completed");
                   }
                }
            };
            // post runs the first check right away rather than after a delay.
            backgroundFetchHandler.post(runnableCode);
        }
    };


    private void setRecurringAlarm(Context context) {
        Intent downloader = new Intent(ACTION_NAME);
        downloader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action instead
        // of creating a second one. Setting an alarm with an equal PendingIntent replaces the
        // earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, downloader, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The inexact alarm lets the system batch deliveries around this period.
        long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // The first alarm is due one interval from now, about fifteen minutes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);

        IntentFilter intentFilter = new IntentFilter(ACTION_NAME);
        // The receiver is registered at runtime, so alarm broadcasts are handled only while this
        // service instance is alive.
        registerReceiver(backgroundFetchReceiver, intentFilter);

        L.d("Set alarmManager.setInexactRepeating to : %s ", interval);

    }
}
