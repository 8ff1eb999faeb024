/*
 * Six Robolectric tests drive the kit screen through the Kits and Phone helpers. They change data
 * on the server as another phone would, using Kits.call with a service path and a JSON body, then
 * wait on the screen for the effect. Positions reach the screen either from Kits.report or from
 * the phone's own fix set by Phone.gps, and ListView rows are read back as strings. Beacon
 * sightings are injected by calling every ranging notifier of the app's BeaconManager for every
 * ranged region. swipeDelete and history replay touches and taps on the position history, and
 * leave() runs after each test.
 */
package ca.welvirix.app.kit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The kit screen, reporting a kit lost, its position history and deleting a position (seed kits 1 to 6). */
@RunWith(RobolectricTestRunner.class)
public class KitScreenTest {

    @After
    public void leave() {
        // Phone.leave() runs after every test, whether it passed or failed.
        Phone.leave();
    }

    @Test
    public void kitScreenShowsTheLastPositionAndTheStatus() {
        Activity list = Kits.newUser("screen@x.ca");
        Kits.register(list, "ACT-1001");
        Phone.createUser("crowd-screen@x.ca", "pw");
        // The position comes from a second account, which is why the owner's row below is labelled
        // as seen by another user.
        Kits.report("crowd-screen@x.ca", 1, 0, 1);
        Activity kit = Kits.open(list, 0);
        assertEquals("My Welvirix", Kits.title(kit));
        ListView positions = kit.findViewById(R.id.list_positions);
        Phone.waitFor("the last position", () -> Kits.rows(positions).size() == 1);
        // Only the end of the row is compared, because the start depends on when the report was
        // made.
        assertTrue(Kits.rows(positions).get(0).endsWith(" Seen by another user"));
        assertTrue(Kits.near(Kits.markers(kit.findViewById(R.id.locations_map)).get(0).options.position, 45, -73));
        assertEquals(View.VISIBLE, kit.findViewById(R.id.find_welvirix_button).getVisibility());

        // The banner follows the type that the server gives the kit.
        String[][] banners = {{"1", "Stolen"}, {"3", "Found"}};
        for (String[] banner : banners) {
            // After each type change the screen is finished and reopened from the refreshed list,
            // so the banner comes from a fresh load of the kit.
            Kits.call("screen@x.ca", "DataService.svc/UpdateTargetType", "{\"KitId\":\"kit-1\",\"TargetType\":" + banner[0] + "}");
            kit.finish();
            Phone.back(list);
            kit = Kits.open(list, 0);
            assertEquals(banner[1], ((TextView) kit.findViewById(R.id.status_bar_textview)).getText().toString());
        }

        // Another phone of the user deletes the position and reports the kit lost: the screen keeps the position it saved.
        String all = Kits.call("screen@x.ca", "DataService.svc/GetBatchKitPositions/kit-1/" + new Date().getTime() / 1000, null);
        // GetBatchKitPositions is called with the current time in seconds (milliseconds / 1000).
        // Its answer is sent back unchanged as the DeleteKitLocations body, which deletes every
        // position it listed.
        Kits.call("screen@x.ca", "DataService.svc/DeleteKitLocations", all);
        Kits.call("screen@x.ca", "DataService.svc/UpdateTargetType", "{\"KitId\":\"kit-1\",\"TargetType\":2}");
        TextView status = kit.findViewById(R.id.status_bar_textview);
        // The banner changes on the screen that is already open, while the rows are expected to
        // stay as they were loaded.
        Phone.waitFor("the lost banner", () -> status.getText().toString().equals("Search in progress"));
        List<String> rows = Kits.rows(kit.findViewById(R.id.list_positions));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).endsWith(" Seen by another user"));
    }

    @Test
    public void kitScreenWithoutPositionShowsThePhonesLocation() {
        // The fix is set before the kit screen opens, so it is available when the new kit has no
        // reported position.
        Phone.gps(46.5, -71.25);
        Activity kit = Kits.newKit("self@x.ca", "ACT-2002");
        ListView positions = kit.findViewById(R.id.list_positions);
        Phone.waitFor("the phone's location", () -> Kits.rows(positions).size() == 1);
        // trim() drops the padding around the label before it is compared with "Now Me".
        assertEquals("Now Me", Kits.rows(positions).get(0).trim());
        assertTrue(Kits.near(Kits.markers(kit.findViewById(R.id.locations_map)).get(0).options.position, 46.5, -71.25));
    }

    @Test
    public void reportLostThenCancelTheSearch() {
        Phone.gps(46.5, -71.25);
        Activity kit = Kits.newKit("lost@x.ca", "ACT-3003");
        Phone.createUser("crowd-lost@x.ca", "pw");

        Phone.click(kit, R.id.find_welvirix_button);
        // Kits.answerYes is handed the dialog's exact title and message before it confirms.
        Kits.answerYes("Lost kit", "Do you want to report this kit lost and start searching for it?");
        Phone.waitForToast("The kit was reported lost. The search has started.");
        assertEquals("Search in progress", ((TextView) kit.findViewById(R.id.status_bar_textview)).getText().toString());
        assertEquals(View.INVISIBLE, kit.findViewById(R.id.find_welvirix_button).getVisibility());
        assertEquals(View.VISIBLE, kit.findViewById(R.id.cancel_search_button).getVisibility());
        // The crowd's phones now look for the kit.
        assertTrue(Kits.call("crowd-lost@x.ca", "DataService.svc/GetTargetKits", "{}").contains("000000000003"));

        // Cancelling goes through its own confirmation dialog, and afterwards the crowd account no
        // longer receives the kit among its target kits.
        Phone.click(kit, R.id.cancel_search_button);
        Kits.answerYes("Cancel the search", "Do you want to stop searching for this kit?");
        Phone.waitForToast("The search was cancelled.");
        assertEquals(View.VISIBLE, kit.findViewById(R.id.find_welvirix_button).getVisibility());
        assertEquals(View.INVISIBLE, kit.findViewById(R.id.cancel_search_button).getVisibility());
        assertFalse(Kits.call("crowd-lost@x.ca", "DataService.svc/GetTargetKits", "{}").contains("000000000003"));

        // Once another phone of the user has removed the kit, the report and the history fail.
        Kits.call("lost@x.ca", "DataService.svc/DeleteKit/kit-3", null);
        Phone.click(kit, R.id.find_welvirix_button);
        Kits.answerYes("Lost kit", "Do you want to report this kit lost and start searching for it?");
        Phone.waitForToast("The kit could not be updated.");
        // The failed update leaves the find button visible, so the screen did not switch to the
        // lost state.
        assertEquals(View.VISIBLE, kit.findViewById(R.id.find_welvirix_button).getVisibility());
        Phone.click(kit, R.id.view_position_history_button);
        Phone.waitForToast("The information could not be loaded or saved. Please try again.");
        // The user goes back, opens the history again and leaves the kit before its load fails.
        int toasts = ShadowToast.shownToastCount();
        kit.onBackPressed();
        Phone.waitFor("the kit screen's load to fail", () -> ShadowToast.shownToastCount() > toasts);
        // The history is opened and the activity finished and closed at once, so its load can only
        // fail after the screen is gone. The one-second wait lets that late answer arrive before
        // the test ends.
        kit.findViewById(R.id.view_position_history_button).performClick();
        kit.getFragmentManager().executePendingTransactions();
        kit.finish();
        Phone.close(kit);
        long later = new Date().getTime() + 1000;
        Phone.waitFor("the history's load to fail", () -> new Date().getTime() > later);
    }

    @Test
    public void kitInRangeCancelsReportLostAndShowsThePhoneUntilItLeaves() {
        // The loops below reach only regions the app is already ranging, so Bluetooth is enabled
        // and BLE support declared before any screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Phone.gps(46.5, -71.25);
        Activity list = Kits.newUser("range@x.ca");
        Kits.register(list, "ACT-4004");
        Phone.createUser("crowd-range@x.ca", "pw");
        Kits.report("crowd-range@x.ca", 4, 0, 1);
        Activity kit = Kits.open(list, 0);
        ListView positions = kit.findViewById(R.id.list_positions);
        Phone.waitFor("the last position", () -> Kits.rows(positions).size() == 1);
        String last = Kits.rows(positions).get(0);
        // The radio hears one of the kit's authentication beacons.
        Beacon beacon = new Beacon.Builder().setId1("3f6c1a52-8b47-4d0e-a2c9-5e71b0d4c8a1").setId2("104").setId3("2").setRssi(-60).setTxPower(-59).build();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(Phone.app());
        // The one beacon goes to every notifier for every ranged region. If no region is being
        // ranged, nothing is delivered and the banner wait below times out.
        for (Region region : beaconManager.getRangedRegions()) {
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
            }
        }
        // The banner says so at its next refresh (every 5 s), and a report of the kit lost is cancelled.
        TextView banner = kit.findViewById(R.id.status_bar_textview);
        Phone.waitFor("the proximity banner", () -> banner.getText().toString().equals("Your kit is near"));
        assertEquals(View.VISIBLE, kit.findViewById(R.id.start_tracking_button).getVisibility());
        Phone.click(kit, R.id.find_welvirix_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the kit near, the find button shows an Action cancelled dialog instead of the
        // lost-report confirmation.
        assertEquals("Action cancelled", shadowOf(dialog).getTitle().toString());
        assertEquals("You are near your kit.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // While the kit is near, the list follows the phone; once the kit is gone, its last position is back.
        Phone.gps(46.6, -71.3);
        // While the kit is near, a new fix replaces the reported position with the live "Now Me"
        // row.
        Phone.waitFor("the phone's location", () -> Kits.rows(positions).get(0).trim().equals("Now Me"));
        long gone = new Date().getTime() + 16000;
        // More than 16 s of wall-clock time pass after the single sighting, with no further
        // ranging, before the tracking button is expected to be hidden.
        Phone.waitFor("16 s without the kit", () -> new Date().getTime() > gone);
        Phone.waitFor("the kit out of range", () -> kit.findViewById(R.id.start_tracking_button).getVisibility() == View.INVISIBLE);
        // A fresh fix after the kit has left must not show up: the list is expected to hold
        // exactly the saved last row again.
        Phone.gps(46.7, -71.35);
        Phone.waitFor("the kit's last position", () -> Kits.rows(positions).equals(List.of(last)));
    }

    @Test
    public void historyListsThePositionsNewestFirstAndLoadsOlderOnes() {
        Activity kit = Kits.newKit("history@x.ca", "ACT-5005");
        Phone.createUser("crowd-history@x.ca", "pw");
        Kits.report("history@x.ca", 5, 0, 1);
        // The two reports add up to the 26 rows awaited after scrolling, of which the first load
        // shows 20.
        Kits.report("crowd-history@x.ca", 5, 1, 25);
        ListView history = history(kit, 20);
        List<String> rows = Kits.rows(history);
        // Each assertion's message is the row itself, so a failure prints the row that did not
        // match.
        assertTrue(rows.get(0), rows.get(0).endsWith(" Test User"));
        assertTrue(rows.get(1), rows.get(1).endsWith(" Seen by another user"));
        // The first 19 characters are compared as text and must strictly decrease, so every row is
        // older than the one above it and no two rows share that prefix.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).substring(0, 19).compareTo(rows.get(i).substring(0, 19)) > 0);
        }

        // Selecting row 19, the last of the first load, makes the list fetch older positions: 6
        // more, for 26 in all.
        history.setSelection(19);
        Phone.waitFor("the older positions", () -> Kits.rows(history).size() == 26);
        // Row 24 is the second-to-last, and tapping it puts a marker near 45.24, -73 on the
        // history map inside the kit fragment.
        Kits.tapRow(history, 24);
        View map = kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root).getView().findViewById(R.id.map_history);
        assertTrue(Kits.near(Kits.markers(map).get(0).options.position, 45.24, -73));
    }

    @Test
    public void swipeDeletesAPosition() {
        Activity kit = Kits.newKit("delete@x.ca", "ACT-6006");
        Phone.createUser("crowd-delete@x.ca", "pw");
        // Four positions from another account give the four rows that history(kit, 4) waits for.
        Kits.report("crowd-delete@x.ca", 6, 0, 4);
        ListView history = history(kit, 4);
        List<String> rows = Kits.rows(history);

        // Deleting row 1 of r0..r3 leaves r0, r2 and r3 in that order.
        swipeDelete(history, 1);
        Phone.waitFor("the row to go", () -> Kits.rows(history).size() == 3);
        assertEquals(List.of(rows.get(0), rows.get(2), rows.get(3)), Kits.rows(history));
        // Two rows deleted in quick succession, the second before the first is answered.
        swipeDelete(history, 0);
        // The rows stay in place until the server answers, so index 1 here is still the original
        // r2. r0 and r2 go, and only r3 remains.
        swipeDelete(history, 1);
        Phone.waitFor("the rows to go", () -> Kits.rows(history).size() == 1);
        assertEquals(List.of(rows.get(3)), Kits.rows(history));
        String left = Kits.call("delete@x.ca", "DataService.svc/GetBatchKitPositions/kit-6/" + new Date().getTime() / 1000, null);
        // Occurrences of KitActivityLogId in the raw JSON are counted as the split pieces minus
        // one. For example, "a KitActivityLogId b" splits into 2 pieces, which means 1 position is
        // left on the server.
        assertEquals(1, left.split("KitActivityLogId").length - 1);
    }

    /** The user swipes a row of the history to the left and taps Delete. */
    private static void swipeDelete(ListView history, int row) {
        View view = history.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}}) {
            // Every event sits at the row's vertical middle and carries the same timestamp. The
            // touch goes down at 10/12 of the list's width and moves and lifts at 2/12, a leftward
            // drag of two thirds; a 1200 px list gives 1000 then 200.
            history.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], history.getWidth() * step[1] / 12f, y, 0));
        }
        // The Delete button is the first child of the row's second child. isShown() confirms that
        // the swipe revealed it before the click.
        View delete = ((ViewGroup) ((ViewGroup) view).getChildAt(1)).getChildAt(0);
        assertEquals("Delete", ((TextView) delete).getText().toString());
        assertTrue(delete.isShown());
        delete.performClick();
    }

    /** The history button on the kit screen; waits for the rows that its first load gives. */
    private static ListView history(Activity kit, int rows) {
        Phone.click(kit, R.id.view_position_history_button);
        ListView history = kit.findViewById(R.id.list_positions_history);
        // The wait is for exactly this many rows, so a first load of any other size makes it time
        // out.
        Phone.waitFor("the history", () -> Kits.rows(history).size() == rows);
        return history;
    }
}
