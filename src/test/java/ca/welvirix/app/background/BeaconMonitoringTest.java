package ca.welvirix.app.background;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Kit visits seen by beacon monitoring, from the app's start to the server and the kit's screen.
 * The radio's part is played by handing real AltBeacon beacons to the app's own BeaconManager
 * notifiers, as the library would; the helpers here serve the other tests of this package too.
 * Each class keeps to one test: the app's singletons and AltBeacon's outlive a test's application.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitoringTest {
    /**
     * Kit UUIDs share this UUID's first three groups.
     */
    static final String COMMUNITY = "3f6c1a52-8b47-4d0e-a2c9-5e71b0d4c8a1";

    /**
     * Only kit numbers 0 to 9 make the last group 12 digits long: kitUuid(5) ends in
     * "000000000005", while 12 would give 13 digits.
     */
    static String kitUuid(int kit) {
        return "3f6c1a52-8b47-4d0e-a2c9-00000000000" + kit;
    }

    static Beacon beacon(String uuid, int major, int minor, int rssi) {
        // Major and minor go in as decimal strings. The transmit power is the same for every
        // beacon.
        return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    static BeaconManager radio() {
        return BeaconManager.getInstanceForApplication(Phone.app());
    }

    /**
     * The radio finding the beacon inside or outside the monitored regions that it matches, told
     * as the library's IntentHandler tells it.
     */
    static void detect(int state, Beacon beacon) {
        // Regions and notifiers are copied first, because a notifier can start or stop monitoring
        // while being told. The crowdsourcing index moving does this, and iterating the live
        // collections could then fail.
        for (Region region : new ArrayList<>(radio().getMonitoredRegions())) {
            if (region.matchesBeacon(beacon)) {
                for (MonitorNotifier notifier : new ArrayList<>(radio().getMonitoringNotifiers())) {
                    notifier.didDetermineStateForRegion(state, region);
                    // The notifier hears the state first, then the local state is updated, then
                    // the enter or exit follows, in that order.
                    MonitoringStatus.getInstanceForApplication(Phone.app()).updateLocalState(region, state);
                    if (state == MonitorNotifier.INSIDE) {
                        notifier.didEnterRegion(region);
                    } else {
                        notifier.didExitRegion(region);
                    }
                }
            }
        }
        // Runs the work the notifiers posted, so callers can check its effects at once.
        Phone.idle();
    }

    /** The radio ranging the beacons in the regions being ranged that they match. */
    static void range(Beacon... beacons) {
        for (Region region : new ArrayList<>(radio().getRangedRegions())) {
            List<Beacon> seen = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    seen.add(beacon);
                }
            }
            for (RangeNotifier notifier : new ArrayList<>(radio().getRangingNotifiers())) {
                // A region with no matching beacon is never reported, not even as an empty list.
                if (!seen.isEmpty()) {
                    notifier.didRangeBeaconsInRegion(seen, region);
                }
            }
        }
        Phone.idle();
    }

    static List<String> monitored() {
        List<String> ids = new ArrayList<>();
        for (Region region : radio().getMonitoredRegions()) {
            ids.add(region.getUniqueId());
        }
        return ids;
    }

    /** A phone with Bluetooth LE, whose user has granted location, with a GPS fix. */
    static void device(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Phone.gps(45.50, -73.60);
    }

    /** The adapter turning Bluetooth on or off and telling it. */
    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Phone.idle();
    }

    /** The 15-minute alarm going off. */
    static void alarm() {
        try {
            // With no alarm scheduled, the peek gives null. The catch turns the resulting
            // exception, like a failed send, into an AssertionError.
            alarmManager().peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs the work the alarm's intent started.
        Phone.idle();
    }

    static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
    }

    static void passes(int seconds) {
        // Moves only the main looper's clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A user who registers the kits of these codes on the app and opens it again: the kit list. */
    static Activity owner(String email, String... codes) {
        Phone.createUser(email, "pw");
        Activity list = Phone.login(email, "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        for (String code : codes) {
            Phone.click(list, R.id.btn_add_welvirix);
            Activity register = Phone.next();
            Phone.type(register, R.id.activation_code_edittext, code);
            Phone.click(register, R.id.button_register_kit);
            Phone.waitFor("the kit registered", register::isFinishing);
        }
        // Opened again, the app logs in with the stored credentials and lists the kits.
        Phone.launch();
        return Phone.next();
    }

    /** Fixture: a call to the stand-in web service as the user, answering its body. */
    static String server(String email, String path, String body) {
        return Phone.call(TestServer.start(), "DataService.svc/" + path, email, body);
    }

    /** The kit's positions that the server gives its user, newest first. */
    static List<JsonObject> positions(String email, String kitId) {
        List<JsonObject> list = new ArrayList<>();
        // The upper time bound is now in seconds plus 60, so positions just recorded fall inside
        // it. At 1000 s, the bound is 1060.
        for (JsonElement e : JsonParser.parseString(server(email, "GetBatchKitPositions/" + kitId + "/" + (new Date().getTime() / 1000 + 60), null)).getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /**
     * The first position with an authentication level in the given direction, or null when there
     * is none; the waits below rely on that null.
     */
    static JsonObject withLevel(List<JsonObject> positions, boolean enter) {
        for (JsonObject p : positions) {
            if (!p.get("AuthenticationLevel").isJsonNull() && p.get("IsEnterRegion").getAsBoolean() == enter) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void kitVisitsAreRecordedWithPositionsAndAuthenticationLevels() {
        device(true);
        Phone.createUser("other@test.ca", "pw");
        server("other@test.ca", "RegisterKit", "{\"AuthorizationCode\":\"ACT-3003\"}");
        Activity list = owner("visit@test.ca", "ACT-1001", "ACT-2002", "ACT-4004");
        assertTrue(monitored().containsAll(Arrays.asList(kitUuid(1) + "|1|1|KitBeacon", kitUuid(2) + "|1|2|KitBeacon")));

        // Entering kit 1 starts a session that ranges its units, its authentication beacons and
        // the community: the beacon of another user's kit is a sighting. The alarm sends them.
        Beacon kit1 = beacon(kitUuid(1), 1, 1, -60);
        detect(MonitorNotifier.INSIDE, kit1);
        // Community major 103 is the beacon of the other user's kit 3, which gives the sighting
        // checked below.
        range(beacon(kitUuid(1), 7, 7, -70), beacon(COMMUNITY, 101, 1, -60), beacon(COMMUNITY, 101, 2, -65), beacon(COMMUNITY, 103, 1, -80));
        // The session must end before the alarm, so its results are queued when the alarm sends.
        passes(10);
        alarm();
        Phone.waitFor("the entry on the server", () -> withLevel(positions("visit@test.ca", "kit-1"), true) != null);
        JsonObject enter = withLevel(positions("visit@test.ca", "kit-1"), true);
        assertEquals(2, enter.get("AuthenticationLevel").getAsInt());
        assertEquals(45.50, enter.get("Latitude").getAsDouble(), 1e-6);
        JsonObject sighting = positions("other@test.ca", "kit-3").get(0);
        assertEquals("Crowdsourcing", sighting.get("FirstName").getAsString());
        assertEquals(45.50, sighting.get("Latitude").getAsDouble(), 1e-6);

        // Kit 2, entered within EnterKitRegionRangingEvery, is recorded at once with level 0; left
        // and entered again within FilterShortReenterRegionDelay, its exit is dropped.
        Beacon kit2 = beacon(kitUuid(2), 1, 2, -60);
        detect(MonitorNotifier.INSIDE, kit2);
        detect(MonitorNotifier.OUTSIDE, kit2);
        detect(MonitorNotifier.INSIDE, kit2);
        // Leaving kit 1 elsewhere records the exit with the level measured for it.
        Phone.gps(45.51, -73.61);
        detect(MonitorNotifier.OUTSIDE, kit1);
        // At kit 4's breadcrumbing beacon, which has the kit's UUID, an authentication runs on the
        // kit's beacons; leaving it records the exit with that level.
        Beacon crumb = beacon(kitUuid(4), 204, 1, -60);
        detect(MonitorNotifier.INSIDE, crumb);
        range(beacon(COMMUNITY, 104, 1, -60));
        passes(10);
        detect(MonitorNotifier.OUTSIDE, crumb);

        // Kit 1's screen sends what is queued and shows the kit's position, as does its history.
        ListView kits = list.findViewById(android.R.id.list);
        // Item 0 is taken as kit 1's row, as the checks on kit-1 below assume.
        kits.performItemClick(kits.getAdapter().getView(0, null, kits), 0, 0);
        Activity kit = Phone.next();
        Phone.waitFor("the exit on the server", () -> withLevel(positions("visit@test.ca", "kit-1"), false) != null);
        JsonObject exit = withLevel(positions("visit@test.ca", "kit-1"), false);
        assertEquals(2, exit.get("AuthenticationLevel").getAsInt());
        assertEquals(45.51, exit.get("Latitude").getAsDouble(), 1e-6);
        Phone.waitFor("the breadcrumbing exit on the server", () -> withLevel(positions("visit@test.ca", "kit-4"), false) != null);
        assertEquals(1, withLevel(positions("visit@test.ca", "kit-4"), false).get("AuthenticationLevel").getAsInt());
        List<JsonObject> visits2 = positions("visit@test.ca", "kit-2");
        // One position only: the dropped exit leaves the entry alone.
        assertEquals(1, visits2.size());
        assertTrue(visits2.get(0).get("IsEnterRegion").getAsBoolean());
        assertEquals(0, visits2.get(0).get("AuthenticationLevel").getAsInt());
        ListView shown = kit.findViewById(R.id.list_positions);
        Phone.waitFor("the position on the kit's screen", () -> shown.getAdapter() != null && shown.getAdapter().getCount() > 0);
        Phone.click(kit, R.id.view_position_history_button);
        ListView history = kit.findViewById(R.id.list_positions_history);
        Phone.waitFor("the kit's history", () -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
    }
}
