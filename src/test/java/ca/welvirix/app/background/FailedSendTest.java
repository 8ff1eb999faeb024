package ca.welvirix.app.background;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;

import static ca.welvirix.app.background.BackgroundServiceTest.seed;
import static ca.welvirix.app.background.BeaconMonitoringTest.COMMUNITY;
import static ca.welvirix.app.background.BeaconMonitoringTest.alarm;
import static ca.welvirix.app.background.BeaconMonitoringTest.alarmManager;
import static ca.welvirix.app.background.BeaconMonitoringTest.beacon;
import static ca.welvirix.app.background.BeaconMonitoringTest.detect;
import static ca.welvirix.app.background.BeaconMonitoringTest.device;
import static ca.welvirix.app.background.BeaconMonitoringTest.kitUuid;
import static ca.welvirix.app.background.BeaconMonitoringTest.monitored;
import static ca.welvirix.app.background.BeaconMonitoringTest.passes;
import static ca.welvirix.app.background.BeaconMonitoringTest.positions;
import static ca.welvirix.app.background.BeaconMonitoringTest.range;
import static ca.welvirix.app.background.BeaconMonitoringTest.server;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sends to the web service after a round that could not finish: one sent without the credentials,
 * and one whose next batch found the network gone. The stand-in here answers 0-minute intervals,
 * so that each alarm sends and fetches everything.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedSendTest {

    static {
        // With all three intervals at 0, every alarm() sends positions and statistics and fetches
        // the target kits.
        seed("SendKitPositionsAndActivitiesEvery_1m", 0, "SendStatisticsEvery_1m", 0, "GetTargetKitsEvery_1m", 0);
    }

    /** A community ranging session in which the radio sees these beacons. */
    static void sighting(Beacon... beacons) {
        // The community region beacon opens the session on INSIDE and closes it on OUTSIDE. The
        // beacons ranged in between are the ones reported.
        Beacon community = beacon(COMMUNITY, 1, 9, -70);
        detect(MonitorNotifier.INSIDE, community);
        range(beacons);
        passes(10);
        detect(MonitorNotifier.OUTSIDE, community);
    }

    @Test
    public void sendsGoOnAfterMissingCredentialsAndALostNetwork() {
        device(true);
        Phone.createUser("owner@test.ca", "pw");
        for (String code : new String[] { "ACT-3003", "ACT-4004", "ACT-5005", "ACT-6006" }) {
            // The owner registers four kits. The sightings below use majors 103, 104 and 106 and
            // are checked under kit-3, kit-4 and kit-6.
            server("owner@test.ca", "RegisterKit", "{\"AuthorizationCode\":\"" + code + "\"}");
        }
        Phone.createUser("finder@test.ca", "pw");
        Phone.login("finder@test.ca", "pw");
        Phone.click(Phone.next(), R.id.button_accept);

        // The password changed on another phone: the next start's login with the stored one fails,
        // and the alarm's round goes without credentials.
        Base64.Encoder base64 = Base64.getEncoder();
        // ChangePassword takes the old and new passwords Base64-encoded from their UTF-8 bytes.
        server("finder@test.ca", "ChangePassword", "{\"OldPassword\":\"" + base64.encodeToString("pw".getBytes(StandardCharsets.UTF_8))
                + "\",\"Password\":\"" + base64.encodeToString("new".getBytes(StandardCharsets.UTF_8)) + "\"}");
        Activity loggedOut = Phone.launch();
        Phone.waitForToast(Phone.app().getString(R.string.login_alert_authentication_failed));
        // kit-5 is made lost while the finder has no credentials, so only the fetch after the next
        // login can learn of it.
        server("owner@test.ca", "UpdateTargetType", "{\"KitId\":\"kit-5\",\"TargetType\":2}");
        sighting(beacon(COMMUNITY, 103, 1, -70));
        alarm();
        // Logged in again, the app fetches the lost kits and sends the sighting.
        Phone.type(loggedOut, R.id.email_text, "finder@test.ca");
        Phone.type(loggedOut, R.id.password_text, "new");
        Phone.click(loggedOut, R.id.button_login);
        Phone.next();
        // The region key is UUID|major|minor|name, as in the other tests' monitored() checks.
        Phone.waitFor("the lost kit's beacon monitored", () -> monitored().contains(kitUuid(5) + "|1|5|TargetKitBeacon"));
        Phone.waitFor("the sighting on the server", () -> !positions("owner@test.ca", "kit-3").isEmpty());

        // 56 sightings make two batches; the network goes once the first is on its way. The next
        // round sends what is left and a new sighting.
        List<Beacon> seen = new ArrayList<>();
        for (int minor = 1; minor <= 55; minor++) {
            seen.add(beacon(COMMUNITY, 300, minor, -70));
        }
        // 55 community beacons under major 300 and one of kit-4's make 56. Only kit-4's position
        // is checked later, to show that the first batch arrived.
        seen.add(beacon(COMMUNITY, 104, 1, -70));
        sighting(seen.toArray(new Beacon[0]));
        ConnectivityManager connectivity = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        try {
            // The scheduled alarm's PendingIntent is sent directly, not through alarm(), so that
            // the network can be cut while this round runs. send() can throw a checked exception,
            // which is wrapped so that it fails the test.
            alarmManager().peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Posted to the main looper, so the network goes only when that looper next runs, after
        // the round has started.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        Phone.waitFor("the first batch on the server", () -> !positions("owner@test.ca", "kit-4").isEmpty());
        // Half a second of wall time for the first batch's reply to arrive while the network is
        // gone.
        long replied = System.currentTimeMillis() + 500;
        Phone.waitFor("its reply", () -> System.currentTimeMillis() > replied);
        // The same NetworkInfo saved before the cut is put back.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        sighting(beacon(COMMUNITY, 106, 1, -70));
        alarm();
        // kit-6's position arriving shows that the round after the lost network still sends.
        Phone.waitFor("the new sighting on the server", () -> !positions("owner@test.ca", "kit-6").isEmpty());
    }
}
