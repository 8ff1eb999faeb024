package ca.welvirix.app.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.LoggedOutActivity;

import static ca.welvirix.app.background.BeaconMonitoringTest.passes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banners that a screen shows while Bluetooth, location or the network is off, one at a time,
 * and the dialogs that tapping them opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAlertsTest {

    /** The text of the banners on the screen. */
    static String banner(Activity screen) {
        // Each card's text is appended in child order with no separator, so two banners on screen
        // would give one run-on string that matches neither message.
        StringBuilder text = new StringBuilder();
        ViewGroup cards = screen.findViewById(R.id.card_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            text.append(texts(cards.getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * A TextView gives its own text; any other group gives its descendants' texts, depth first and
     * joined with no separator; a view that is neither gives "".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The user taps the banner and answers its dialog, after checking its title. */
    static void answer(Activity screen, int title, int button) {
        ViewGroup cards = screen.findViewById(R.id.card_container);
        long now = SystemClock.uptimeMillis();
        // Only the first card is touched, since the banners show one at a time. A single
        // ACTION_DOWN at (10, 10) inside it is the whole tap.
        cards.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Idles after the click so that the caller's next check sees the button's effect.
        Phone.idle();
    }

    static void shows(Activity screen, int message) {
        passes(5);
        // The banners' text must equal the message exactly, so a second banner on screen at the
        // same time fails the wait.
        Phone.waitFor(screen.getString(message), () -> banner(screen).equals(screen.getString(message)));
    }

    @Test
    public void bannersOpenDialogsThatActAsTheyOffer() {
        LocationManager location = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        // Location and the network are off before the screen starts, so their banners have cause
        // to follow Bluetooth's.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Launched as Phone does, keeping the screen's controller to send it to the background.
        Phone.startServices();
        Intent launcher = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        ActivityController<LoggedOutActivity> controller = Robolectric.buildActivity(LoggedOutActivity.class, launcher).setup();
        Activity screen = controller.get();

        // Bluetooth first: its dialog turns it on.
        shows(screen, R.string.alert_bluetooth_banner_message);
        answer(screen, R.string.alert_bluetooth_title, DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Then location, dismissed; then the network, whose dialog closes without dismissing it.
        shows(screen, R.string.alert_location_banner_message);
        answer(screen, R.string.alert_location_title, DialogInterface.BUTTON_NEGATIVE);
        shows(screen, R.string.alert_internet_banner_message);
        answer(screen, R.string.alert_internet_title, DialogInterface.BUTTON_NEGATIVE);
        // The network's negative button only closed the dialog, so the same banner is back.
        shows(screen, R.string.alert_internet_banner_message);
        answer(screen, R.string.alert_internet_title, DialogInterface.BUTTON_POSITIVE);
        passes(5);
        // Nothing shows now, even though location was only dismissed and the network is still off.
        assertEquals("", banner(screen));

        // Back from the background, dismissed banners show again; location's opens its settings.
        controller.pause().stop();
        // Coming back from the background brings back the location banner that was dismissed
        // before.
        controller.restart().resume();
        shows(screen, R.string.alert_location_banner_message);
        answer(screen, R.string.alert_location_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
