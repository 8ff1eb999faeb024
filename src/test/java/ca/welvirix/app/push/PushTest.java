/*
 * Feeds push messages to MyFirebaseMessagingService and checks what the user gets. With a screen
 * in front, the text appears as a banner in the card container; after screens are paused, it
 * appears as a system notification. The tests also check which kit the banner's View button or the
 * notification's intent opens. Messages are plain data maps, built mostly by found(), and push()
 * hands them to a service created as Android would create it, then lets queued work run. kitList
 * logs a user in from the launcher with kits already registered, and pause() and a reflective
 * resume play Android's part in moving screens to and from the front. A separate test checks the
 * push token, language and version that login leaves on the server's Device record.
 */
package ca.welvirix.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;
import ca.welvirix.app.services.gcm.MyFirebaseMessagingService;
import ca.welvirix.app.ui.activity.KitActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Accounts made by these tests and by kitList, which LogsTest also uses, log in with this
     * password.
     */
    static final String PASSWORD = "pw";

    @Test
    public void pushWithScreenUpShowsBannerWhoseViewOpensKit() throws JSONException {
        Activity list = kitList("banner@push.example", "ACT-1001", "ACT-2002");
        // The sent time 1001 becomes the key of this message's record in the NotificationsData
        // preferences.
        push(found("kit-2", "Blue bike"), null, 1001);

        // The banner text is DisplayName, ": " and AlertText.
        View banner = banner(list, "Jane: Blue bike");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(Phone.app().getSharedPreferences("NotificationsData", 0).getString("1001", "").contains("KitId: kit-2"));

        assertEquals("View", text(banner, R.id.button));
        banner.findViewById(R.id.button).performClick();
        // The click starts two screens; the first is skipped, and the second is the kit screen for
        // kit-2.
        Phone.next();
        assertEquals("kit-2", ((KitActivity) Phone.next()).getKitInfo().getString("KitId"));
    }

    @Test
    public void pushWithNoScreenUpNotifiesAndTapOpensKit() throws JSONException {
        Activity list = kitList("tap@push.example", "ACT-3003", "ACT-4004");
        // Once the kit list is paused, no screen is in front, so the message becomes a system
        // notification.
        pause(list);
        push(found("kit-4", "Red bike"), null, 1002);

        Notification notification = shadowOf(notifications()).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("Jane: Red bike", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The system starts the tapped notification's intent.
        Phone.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("kit-4", ((KitActivity) Phone.next()).getKitInfo().getString("KitId"));
    }

    @Test
    public void otherMessagesShowTheirTextOnly() {
        Activity screen = Phone.launch();
        Map<String, String> moved = found("kit-9", "Your kit moved");
        moved.put("NotificationType", "KitMoved");
        push(moved, null, 2001);
        // A KitMoved message gets a banner with its alert text but no View button.
        assertNull(banner(screen, "Your kit moved").findViewById(R.id.button));

        // Without data a message is only logged.
        push(new HashMap<String, String>(), "Nothing to show", 2002);
        assertNull(banner(screen, "Nothing to show"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Even a message with no data is stored under its sent time, as a bare line break.
        assertEquals("\r\n", Phone.app().getSharedPreferences("NotificationsData", 0).getString("2002", null));

        // A notification body replaces the text built from the data.
        pause(screen);
        push(moved, "Seen near the station", 2003);
        Notification notification = shadowOf(notifications()).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("Seen near the station", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void loginSendsPushTokenLanguageAndVersion() throws JSONException {
        String email = "token@push.example";
        Phone.createUser(email, PASSWORD);
        Phone.login(email, PASSWORD);
        // The token reaches the server after login returns, so this polls the Device record.
        Phone.waitFor("the push token on the server", () -> device(email).has("RegistrationId"));
        JSONObject device = device(email);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("RegistrationId"));
        assertEquals("English", device.getString("SystemLanguage"));
        assertEquals("1.0.252", device.getString("VersionName"));

        // A token handed out as JSON: only its token part is sent.
        Phone.app().getSharedPreferences("FirebaseInstanceId", 0).edit()
                .putString("Token", "{\"token\":\"tok-42\",\"timestamp\":\"1500000000\",\"appVersion\":\"252\"}").commit();
        Phone.login(email, PASSWORD);
        Phone.waitFor("the new token on the server", () -> "tok-42".equals(device(email).optString("RegistrationId")));
    }

    /** The push service delivering a message to the app's messaging service, created as Android does. */
    static void push(Map<String, String> data, String body, long sentTime) {
        // create() runs the service's onCreate before the message is delivered, as with a real
        // start.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, body, sentTime));
        Phone.idle();
    }

    static Map<String, String> found(String kitId, String alertText) {
        Map<String, String> data = new HashMap<>();
        data.put("NotificationType", "WelvirixFound");
        data.put("KitId", kitId);
        data.put("AlertText", alertText);
        data.put("DisplayName", "Jane");
        return data;
    }

    /**
     * A new user with the kits of these activation codes logs in from the launcher and accepts the
     * terms; returns the kit list, back in front and loading the kits.
     */
    static Activity kitList(String email, String... codes) {
        Phone.createUser(email, PASSWORD);
        for (String code : codes) {
            // Kits are registered on the server before login so the list loads them on its first
            // fetch.
            call(email, "RegisterKit", "{\"AuthorizationCode\":\"" + code + "\"}");
        }
        Activity loggedOut = Phone.launch();
        Phone.type(loggedOut, R.id.email_text, email);
        Phone.type(loggedOut, R.id.password_text, PASSWORD);
        Phone.click(loggedOut, R.id.button_login);
        Activity list = Phone.next();
        // Login starts the kit list and then the terms screen on top of it.
        Activity terms = Phone.next();
        Phone.click(terms, R.id.button_accept);
        pause(loggedOut, list, terms);
        // Android brings the kit list back once the terms screen is gone.
        ReflectionHelpers.callInstanceMethod(list, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        Phone.idle();
        return list;
    }

    /** Android's part when screens leave the front. */
    static void pause(Activity... screens) {
        for (Activity screen : screens) {
            ReflectionHelpers.callInstanceMethod(screen, "performPause");
        }
    }

    /** What the stand-in web service holds for the user (DataService.svc/User). */
    static JSONObject user(String email) {
        try {
            // A JSONException becomes an AssertionError, so a bad reply fails the test with its
            // cause, and device() can be used inside waitFor conditions.
            return new JSONObject(call(email, "User", null));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject device(String email) {
        try {
            return user(email).getJSONObject("Device");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A DataService.svc call as the user: GET without a body, else POST; returns the reply. */
    static String call(String email, String path, String body) {
        // The path is given without the DataService.svc/ prefix, which is added here.
        return Phone.call(TestServer.start(), "DataService.svc/" + path, email, body);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The banner showing this text on the screen, or null. */
    private static View banner(Activity screen, String text) {
        // Checks each card's message text; null when no card matches, which the test of a message
        // without data relies on.
        ViewGroup cards = (ViewGroup) screen.findViewById(R.id.card_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (text.equals(text(cards.getChildAt(i), R.id.message_textview))) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
