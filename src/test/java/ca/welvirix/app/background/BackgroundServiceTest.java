package ca.welvirix.app.background;

import android.app.AlarmManager;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.MonitorNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;
import ca.welvirix.app.WelvirixService;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service: its start with the app and at boot, the 15-minute sync, the statistics
 * blocks and the crowdsourcing index, and target kits. The stand-in web service here answers
 * parameters of 0-minute statistics blocks and wake-up limits of 1 and 0, so that each counted event
 * closes the block before it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    static {
        // Runs in the static block, so the seed's parameters are in place before any test of the
        // class runs.
        seed("StatisticsBlockDuration_1m", 0, "WakeCountUpperLimitPerBlock", 1, "WakeCountLowerLimitPerBlock", 0);
    }

    /** Starts the stand-in with the seed's application parameters of these names set to these values. */
    static void seed(Object... namesAndValues) {
        try {
            // The path is relative to the working directory. A read or write failure ends the test
            // as an AssertionError.
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/kits.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject parameters = seed.getAsJsonObject("ApplicationParameters");
            // Arguments come as name, value pairs. An odd count overruns the array, and a value
            // that is not a Number fails the cast.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                parameters.addProperty((String) namesAndValues[i], (Number) namesAndValues[i + 1]);
            }
            // The changed seed goes to a temporary file, deleted when the JVM exits, so the seed
            // file itself is never changed.
            Path file = Files.createTempFile("kits", ".json");
            file.toFile().deleteOnExit();
            Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("tracker.seed", file.toString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True when any of the user's statistics blocks has both this crowdsourcing index and this
     * wake count.
     */
    static boolean hasBlock(String email, int crowdsourcingIndex, int wakes) {
        for (JsonElement e : JsonParser.parseString(server(email, "User", null)).getAsJsonObject().getAsJsonArray("Statistics")) {
            JsonObject block = e.getAsJsonObject();
            if (block.get("CrowdsourcingIndex").getAsInt() == crowdsourcingIndex && block.get("BeaconWakeCount").getAsInt() == wakes) {
                return true;
            }
        }
        return false;
    }

    /** Lets the clock move on, so that the next count falls in a later block. */
    static void later() {
        try {
            // With 0-minute blocks, a clock reading only a few milliseconds later is enough to
            // start a new block.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void serviceSyncsStatisticsAndTargetKitsAndStartsAgainAtBoot() {
        device(true);
        Phone.createUser("lost@test.ca", "pw");
        server("lost@test.ca", "RegisterKit", "{\"AuthorizationCode\":\"ACT-5005\"}");
        server("lost@test.ca", "RegisterKit", "{\"AuthorizationCode\":\"ACT-6006\"}");
        Phone.createUser("finder@test.ca", "pw");
        Phone.login("finder@test.ca", "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        // Started with the app, the service keeps a 15-minute alarm and monitors the first
        // crowdsourcing beacon.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduled.type);
        // 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
        assertEquals(15 * 60 * 1000, scheduled.interval);
        assertEquals(WelvirixService.ACTION_NAME, shadowOf(scheduled.operation).getSavedIntent().getAction());
        assertTrue(monitored().contains(COMMUNITY + "|1|CrowdsourcingBeacon"));

        // A block with a wake-up moves the crowdsourcing index up: the next beacon is monitored.
        Phone.gps(45.50, -73.60);
        Beacon community = beacon(COMMUNITY, 1, 9, -70);
        detect(MonitorNotifier.INSIDE, community);
        // The wait splits the entry and the exit below into different blocks, and the second entry
        // then closes a block that holds a wake-up.
        later();
        detect(MonitorNotifier.OUTSIDE, community);
        detect(MonitorNotifier.INSIDE, community);
        assertTrue(monitored().contains(COMMUNITY + "|2|CrowdsourcingBeacon"));
        detect(MonitorNotifier.OUTSIDE, community);

        // The alarm sends the statistics blocks and fetches the kits reported lost.
        server("lost@test.ca", "UpdateTargetType", "{\"KitId\":\"kit-5\",\"TargetType\":2}");
        alarm();
        Phone.waitFor("the lost kit's beacons monitored", () -> monitored().contains(kitUuid(5) + "|1|5|TargetKitBeacon"));
        // A target kit is also watched through the community beacon of its major, here 105 for kit
        // 5.
        assertTrue(monitored().contains(COMMUNITY + "|105|1|TargetKitBeacon"));
        Phone.waitFor("the statistics on the server", () -> hasBlock("finder@test.ca", 1, 1));
        // Within its interval, the next alarm fetches nothing.
        server("lost@test.ca", "UpdateTargetType", "{\"KitId\":\"kit-6\",\"TargetType\":2}");
        alarm();
        later();
        Phone.idle();
        assertFalse(monitored().contains(kitUuid(6) + "|1|6|TargetKitBeacon"));

        // The lost kit in range wakes the phone, which closes the sync's quiet block: the index goes
        // back down. What the session ranges is sent at its end.
        Phone.gps(45.52, -73.62);
        // The position moves first, so the sighting carries 45.52.
        detect(MonitorNotifier.INSIDE, beacon(kitUuid(5), 1, 5, -70));
        assertTrue(monitored().contains(COMMUNITY + "|1|CrowdsourcingBeacon"));
        assertFalse(monitored().contains(COMMUNITY + "|2|CrowdsourcingBeacon"));
        range(beacon(COMMUNITY, 105, 1, -70));
        // Ten seconds on the main looper let the ranging session end, and its sighting is sent.
        passes(10);
        Phone.waitFor("the sighting on the server", () -> !positions("lost@test.ca", "kit-5").isEmpty());
        JsonObject sighting = positions("lost@test.ca", "kit-5").get(0);
        assertEquals("Crowdsourcing", sighting.get("FirstName").getAsString());
        assertEquals(45.52, sighting.get("Latitude").getAsDouble(), 1e-6);

        // At boot the service starts again, with the stored credentials.
        WelvirixApplication app = (WelvirixApplication) Phone.app();
        WelvirixService before = app.getWelvirixService();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.launch();
        // The boot broadcast leaves the application with a new service instance.
        assertNotSame(before, app.getWelvirixService());
        assertEquals("finder@test.ca", app.getWelvirixService().getCredentialsManager().getCredentials().getUsername());
    }
}
