/*
 * Drives one Robolectric test in which the owner's phone follows a kit by its beacons, from its
 * kit screen into the detection screen, using the radio helpers shared with BeaconMonitoringTest.
 * The test starts with Bluetooth off and checks that the kit's region is monitored only after
 * bluetooth(true). detect and range inject region events and ranged beacons, and the screen state
 * is polled with Phone.waitFor because the screens update on their own timers. Private fields of
 * the custom views and of the chart are read through ReflectionHelpers, so renaming those fields
 * breaks the test even when the screens still work.
 */
package ca.welvirix.app.background;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.altbeacon.beacon.MonitorNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.KitDetectionActivity;

import static ca.welvirix.app.background.BeaconMonitoringTest.COMMUNITY;
import static ca.welvirix.app.background.BeaconMonitoringTest.beacon;
import static ca.welvirix.app.background.BeaconMonitoringTest.bluetooth;
import static ca.welvirix.app.background.BeaconMonitoringTest.detect;
import static ca.welvirix.app.background.BeaconMonitoringTest.device;
import static ca.welvirix.app.background.BeaconMonitoringTest.kitUuid;
import static ca.welvirix.app.background.BeaconMonitoringTest.monitored;
import static ca.welvirix.app.background.BeaconMonitoringTest.owner;
import static ca.welvirix.app.background.BeaconMonitoringTest.passes;
import static ca.welvirix.app.background.BeaconMonitoringTest.range;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Proximity detection from the kit's screen, and the Bluetooth state that the kit's nearness rests
 * on. The radio's part is played as in BeaconMonitoringTest.
 */
@RunWith(RobolectricTestRunner.class)
public class KitDetectionTest {

    @Test
    public void nearKitIsTrackedOnCirclesTimelineAndChart() {
        device(false);
        owner("track@test.ca", "ACT-2002");
        Activity kit = Phone.next();
        // monitored() is compared with this whole string (UUID, major, minor and region name
        // joined by bars), so any change in the region's name or in how the parts are joined fails
        // both assertions below.
        String kitRegion = kitUuid(2) + "|1|2|KitBeacon";
        assertFalse(monitored().contains(kitRegion));
        // The region being absent before this call and present after it ties the kit's monitoring
        // to the Bluetooth state rather than to the login.
        bluetooth(true);
        assertTrue(monitored().contains(kitRegion));

        // Start tracking shows while the phone is inside the kit's region, which Bluetooth off forgets.
        View track = kit.findViewById(R.id.start_tracking_button);
        detect(MonitorNotifier.INSIDE, beacon(kitUuid(2), 1, 2, -60));
        Phone.waitFor("the kit nearby", () -> track.getVisibility() == View.VISIBLE);
        bluetooth(false);
        Phone.waitFor("the kit no longer nearby", () -> track.getVisibility() != View.VISIBLE);
        bluetooth(true);
        // Turning Bluetooth back on is not treated as nearness here: the test reports the region
        // entered again before it waits for the button.
        detect(MonitorNotifier.INSIDE, beacon(kitUuid(2), 1, 2, -60));
        Phone.waitFor("the kit nearby again", () -> track.getVisibility() == View.VISIBLE);

        Phone.click(kit, R.id.start_tracking_button);
        // Phone.next() gives the detection screen that the tap started, and the ranging below goes
        // to that screen.
        Activity detection = Phone.next();
        // The kit's authentication beacons count, averaged (-60 and -66 give -63, 77 %); a zero
        // signal and other beacons do not.
        range(beacon(COMMUNITY, 102, 1, -60), beacon(COMMUNITY, 102, 2, -66), beacon(COMMUNITY, 102, 1, 0), beacon(COMMUNITY, 103, 1, -30));
        // Worked average: only the two major-102 beacons with a non-zero signal count, giving (-60
        // + -66) / 2 = -63. If the -30 beacon were also counted, the average would be (-60 - 66 -
        // 30) / 3 = -52 and the percentage would differ. The text and the circles are read right
        // after range returns, while the timeline's 5 s average is only awaited.
        assertEquals("77%", ((TextView) detection.findViewById(R.id.rssi_list)).getText().toString());
        assertEquals(77, (int) ReflectionHelpers.getField(detection.findViewById(R.id.proximity_circles_view), "proximityPercent"));
        View timeline = detection.findViewById(R.id.proximity_timeline_view);
        Phone.waitFor("the 5 s average on the timeline", () -> ((List<?>) ReflectionHelpers.getField(timeline, "proximityPercents")).contains(77));

        View chartRoot = detection.findViewById(R.id.kit_detection_chart_fragment_root);
        LineChart chart = detection.findViewById(R.id.levels_chart);
        // The same menu item toggles between the tracking fragment and the chart fragment; it is
        // clicked again further down to hide the chart.
        shadowOf(detection).clickMenuItem(R.id.action_switch_view);
        assertEquals(View.VISIBLE, chartRoot.getVisibility());
        assertEquals(View.INVISIBLE, detection.findViewById(R.id.kit_track_fragment_root).getVisibility());
        // A point a second; the buttons move the chart's window to its start and back to its end.
        Phone.waitFor("the chart's points", () -> chart.getData().getEntryCount() > 1);
        // The chart plots the averaged RSSI itself (-63), not the 77 % shown on the circles.
        assertEquals(-63f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0);
        Phone.click(detection, R.id.btn_goto_first);
        passes(3);
        // viewX is a private field of the chart read through reflection. It is expected to be 0
        // after jumping to the start and equal to the entry count after jumping to the end, each
        // read after passes(3).
        assertEquals(0f, (float) ReflectionHelpers.getField(chart, "viewX"), 0);
        Phone.click(detection, R.id.btn_goto_end);
        passes(3);
        assertEquals(chart.getData().getEntryCount(), (float) ReflectionHelpers.getField(chart, "viewX"), 0);
        shadowOf(detection).clickMenuItem(R.id.action_switch_view);
        assertEquals(View.INVISIBLE, chartRoot.getVisibility());

        // The kit's settings open the same detection.
        shadowOf(kit).clickMenuItem(R.id.action_details);
        // The details menu stays on the kit screen, so Phone.idle() is used here rather than
        // Phone.next(), and scan_rssi is then found on the kit activity itself.
        Phone.idle();
        Phone.click(kit, R.id.scan_rssi);
        Activity scan = Phone.next();
        assertTrue(scan instanceof KitDetectionActivity);
        // The scan screen is titled with the kit's name, which here is the default vehicle name
        // string.
        assertEquals(kit.getString(R.string.default_vehicle_name), scan.getTitle().toString());
    }
}
