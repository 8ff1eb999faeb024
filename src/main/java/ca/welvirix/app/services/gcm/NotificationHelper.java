package ca.welvirix.app.services.gcm;

import android.app.Activity;
import android.content.Intent;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;

/**
 * Handles the creation of the notification banner / toast.
 */
public class NotificationHelper {

    /**
     * Show a toast message to notify the user. If an OnClickWrapper is given, it handles
     * clicks on the toast.
     */
    public static void ShowNotificationBanner(final Activity act, Intent notificationData, OnClickWrapper onClick){
        // Get the notification data
        String notificationType = notificationData.getStringExtra("NotificationType");
        // AlertText is the main text for both banner types. If it is missing, the banner text is
        // null.
        String kitName = notificationData.getStringExtra("AlertText");

        // Is it a Welvirix found notification or another type of notification.
        if(notificationType != null && notificationType.equals("WelvirixFound")) {
            String displayName = notificationData.getStringExtra("DisplayName");
            String fullNotificationText = String.format("%s: %s", displayName, kitName);

            // Only a WelvirixFound message gets the button style with a "View" action.
            SuperCardToast superCardToast = new SuperCardToast(act, SuperToast.Type.BUTTON, Style.getStyle(Style.GREEN, SuperToast.Animations.POPUP));
            superCardToast.setDuration(SuperToast.Duration.EXTRA_LONG);
            superCardToast.setText(fullNotificationText);
            superCardToast.setButtonIcon(SuperToast.Icon.Light.INFO, "View");

            if(onClick != null){
                // The whole intent is passed to the click handler, so it can read the same extras.
                superCardToast.setOnClickWrapper(onClick, notificationData);
            }

            superCardToast.show();
        } else {
            // Other notifications only show the alert text, without the display name
            SuperCardToast superCardToast = new SuperCardToast(act, SuperToast.Type.STANDARD, Style.getStyle(Style.GRAY, SuperToast.Animations.POPUP));
            superCardToast.setDuration(SuperToast.Duration.EXTRA_LONG);
            superCardToast.setText(kitName);

            if(onClick != null){
                superCardToast.setOnClickWrapper(onClick, notificationData);
            }

            superCardToast.show();
        }
    }
}
