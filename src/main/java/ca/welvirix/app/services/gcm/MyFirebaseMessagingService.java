/*
 * Handles incoming Firebase messages. It converts the data payload to a Bundle, stores a text dump
 * of it in private preferences keyed by send time, and, when the payload is non-empty, broadcasts
 * it to this app's receivers. The ordered broadcast starts with RESULT_CANCELED and ends in a
 * final receiver. If no receiver changes that code, the final receiver falls back to a system
 * notification that opens KitListActivity with the kit id. Every notification uses the same id, so
 * a new one replaces the previous one.
 */
package ca.welvirix.app.services.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.KitListActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null data map yields an empty Bundle, so the later getString lookups return null
        // instead of throwing.
        Bundle data = convertMap(message.getData());

        String kitName = data.getString("AlertText");
        String displayName = data.getString("DisplayName");
        // For example, DisplayName "Alpha" and AlertText "Kit 4" give "Alpha: Kit 4"; if both keys
        // are missing, the text becomes "null: null".
        String fullNotificationText = String.format("%s: %s", displayName, kitName);

        // A notification body, when the message carries one, replaces the composed text.
        if (message.getNotification() != null) {
            fullNotificationText = message.getNotification().getBody();
        }

        String dataString = "";
        for (String key : data.keySet()) {

            Object value = data.get(key);
            // Each entry adds one "key: value" line ending in CRLF, and a trailing CRLF closes the
            // dump.
            dataString += String.format("%s: %s \r\n", key, value.toString());
        }
        dataString += "\r\n";

        SharedPreferences settings = getSharedPreferences("NotificationsData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key is the send time in milliseconds, so two messages sent in the same millisecond
        // overwrite each other; commit writes synchronously.
        editor.putString(Long.toString(message.getSentTime()), dataString);
        editor.commit();

        // An empty payload is still stored, but it is neither broadcast nor turned into a
        // notification.
        if(!data.isEmpty()) {
            SendIntentToActivities(fullNotificationText, data);
        }
    }

    private Bundle convertMap(Map<String, String> data) {
        Bundle receivedNotification = new Bundle(data != null ? data.size() : 0);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                receivedNotification.putString(entry.getKey(), entry.getValue());
            }
        }
        return receivedNotification;
    }

    /**
     * Send an ordered broadcast so that all running activities receive the message.
     * If no receiver changes the result code, a notification is shown instead.
     * @param content Message to be shown.
     */
    private void SendIntentToActivities(final String content, final Bundle extras){
        Intent intent = new Intent("WelvirixNotification");
        intent.putExtras(extras);
        // Only this app's receivers get the message.
        intent.setPackage(getPackageName());

        // The anonymous receiver runs last, after every other receiver. Since RESULT_CANCELED is
        // the initial code, it remains unless an activity's receiver sets another one.
        sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = getResultCode();
                if (resultCode == Activity.RESULT_CANCELED) {
                    // KitId comes from the payload extras copied onto the broadcast, and is null
                    // when the payload has none.
                    String kitId = intent.getStringExtra("KitId");

                    sendNotification(content, kitId);
                }
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }

    /**
     * Show an interactive notification to the user.
     */
    private void sendNotification(String content, String kitId) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), KitListActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP brings an existing KitListActivity forward by finishing the activities above
        // it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("KitId", kitId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so only the latest kit id is delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getText(R.string.application_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        // The fixed id replaces any notification already shown instead of stacking a new one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
