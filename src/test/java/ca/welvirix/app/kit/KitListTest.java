/*
 * Three Robolectric tests drive the kit list screen through the Kits and Phone helpers:
 * registering kits by activation code on the server those helpers talk to, waiting for the list
 * rows, and opening a kit. The map test has a second account report positions, waits until the
 * KitsLastLocations preferences hold one entry per kit, then switches the list fragment to the map
 * and taps marker views found by their tag. The registration test matches the toast text for each
 * server answer, including failures after the password is changed on the server. leave() runs
 * after each test.
 */
package ca.welvirix.app.kit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.AccountActivity;
import ca.welvirix.app.ui.activity.KitActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The kit list, the map of all kits and registering a kit (seed kits 1 to 5). */
@RunWith(RobolectricTestRunner.class)
public class KitListTest {

    /**
     * Phone.leave() runs after every test, whether it passed or failed.
     */
    @After
    public void leave() {
        Phone.leave();
    }

    @Test
    public void kitListShowsTheKitsAndOpensOne() {
        Activity list = Kits.newUser("list@x.ca");
        Kits.register(list, "ACT-1001");
        Kits.waitForKits(list, "My Welvirix");
        // The kit's beacons are kept for the background jobs (and last positions: see the map).
        assertTrue(Phone.app().getSharedPreferences("KitBeacons", 0).contains("3f6c1a52-8b47-4d0e-a2c9-000000000001"));
        // The check is by key only; the value stored under the beacon UUID is not looked at.
        assertTrue(Phone.app().getSharedPreferences("BreadcrumbingBeacons", 0).contains("3f6c1a52-8b47-4d0e-a2c9-000000000001"));

        // optString returns "" when KitId is absent, so a missing field fails the comparison
        // instead of throwing.
        KitActivity kit = (KitActivity) Kits.open(list, 0);
        assertEquals("kit-1", kit.getKitInfo().optString("KitId"));

        // On the next start of the app, the list opens its only kit by itself.
        Phone.launch();
        // The first next() is the list, and the second is the kit screen it opened by itself
        // because the account holds one kit.
        Phone.next();
        assertEquals("kit-1", ((KitActivity) Phone.next()).getKitInfo().optString("KitId"));
    }

    @Test
    public void mapShowsKitsAtTheirPlaceAndOpensThem() {
        Activity list = Kits.newUser("map@x.ca");
        Kits.register(list, "ACT-2002");
        Kits.register(list, "ACT-3003");
        Kits.waitForKits(list, "My Welvirix", "My Welvirix");
        Phone.createUser("crowd-map@x.ca", "pw");
        // Both kits get a position reported by another account, so each of them has a last
        // position.
        Kits.report("crowd-map@x.ca", 2, 0, 1);
        Kits.report("crowd-map@x.ca", 3, 0, 1);
        // Coming back to the list makes it load again. The wait expects exactly 2 stored last
        // locations, one for each registered kit.
        Phone.back(list);
        Phone.waitFor("the kits' last positions", () -> Phone.app().getSharedPreferences("KitsLastLocations", 0).getAll().size() == 2);

        View map = list.findViewById(R.id.all_kits_locations_map);
        // The map and list fragment roots both sit inside this view, and the left action bar
        // button switches which one is visible.
        View root = list.getFragmentManager().findFragmentById(R.id.kit_list_fragment_root).getView();
        list.getActionBar().getCustomView().findViewById(R.id.left_action_bar_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.kit_map_fragment_root).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.kit_list_fragment_root).getVisibility());
        // Kits.markers reads the map's markers, and markerView finds each marker's view through
        // the tag that holds the Marker object.
        Phone.waitFor("the map", () -> Kits.markers(map).size() == 1);
        // Both kits stand at one spot: one cluster there; a tap on it spreads them apart.
        Marker cluster = Kits.markers(map).get(0);
        assertTrue(Kits.near(cluster.options.position, 45, -73));
        markerView(map, cluster).performClick();
        Phone.waitFor("the kits spread apart", () -> Kits.markers(map).size() == 2);
        List<Marker> markers = Kits.markers(map);
        assertEquals("My Welvirix", markers.get(0).getTitle());
        assertTrue(Kits.near(markers.get(0).options.position, 45, -73) && Kits.near(markers.get(1).options.position, 45, -73));
        // near() accepts both spread markers at 45, -73, so they move less than its tolerance, yet
        // their positions must still differ.
        assertNotEquals(markers.get(0).options.position, markers.get(1).options.position);

        // A tap on a kit shows its info window, which opens the kit.
        markerView(map, markers.get(1)).performClick();
        assertTrue(Phone.next() instanceof KitActivity);

        // A second tap on the left button toggles back to the list.
        list.getActionBar().getCustomView().findViewById(R.id.left_action_bar_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.kit_list_fragment_root).getVisibility());
        list.getActionBar().getCustomView().findViewById(R.id.right_action_bar_btn).performClick();
        // The account screen is started from the application context, so its intent is read from
        // the application's shadow rather than from the list activity.
        assertEquals(AccountActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationShowsEachResult() {
        Activity list = Kits.newUser("register@x.ca");
        // An empty code is refused with a toast, and enterCode returns the registration screen
        // that the next attempts reuse.
        Activity registration = Kits.enterCode(list, "");
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        String[][] results = {
                {"NOPE-0000", "This activation code was refused."},
                {"EXP-5005", "This activation code has expired."},
        };
        for (String[] result : results) {
            Phone.type(registration, R.id.activation_code_edittext, result[0]);
            Phone.click(registration, R.id.button_register_kit);
            Phone.waitForToast(result[1]);
        }
        // None of the refused codes closed the screen; only skipping finishes it, as the next two
        // lines show.
        assertFalse(registration.isFinishing());
        Phone.click(registration, R.id.button_skip_registration);
        assertTrue(registration.isFinishing());

        Kits.register(list, "ACT-4004");
        Kits.waitForKits(list, "My Welvirix");
        // Registering the same code a second time gets the already-used answer from the server.
        registration = Kits.enterCode(list, "ACT-4004");
        Phone.waitForToast("This activation code was already used.");

        // The password changed on another phone: registering and loading the list fail.
        Base64.Encoder base64 = Base64.getEncoder();
        // The server now holds the new password while the phone still has "pw", so the phone's
        // next calls that need the account fail.
        Kits.call("register@x.ca", "DataService.svc/ChangePassword", "{\"OldPassword\":\"" + base64.encodeToString("pw".getBytes())
                + "\",\"Password\":\"" + base64.encodeToString("new".getBytes()) + "\"}");
        Phone.type(registration, R.id.activation_code_edittext, "ACT-5005");
        Phone.click(registration, R.id.button_register_kit);
        Phone.waitForToast("The kit could not be registered. Please try again.");
        // Finishing the registration and going back makes the list load again, and that load fails
        // with the generic error for the same reason.
        registration.finish();
        Phone.back(list);
        Phone.waitForToast("The information could not be loaded or saved. Please try again.");
    }

    /**
     * Only the map's direct children are scanned, and tags are compared by reference, so the
     * Marker must be the very object that Kits.markers returned. If nothing matches, an
     * AssertionError names the marker's title.
     */
    private static View markerView(View map, Marker marker) {
        for (int i = 0; i < ((ViewGroup) map).getChildCount(); i++) {
            if (((ViewGroup) map).getChildAt(i).getTag() == marker) {
                return ((ViewGroup) map).getChildAt(i);
            }
        }
        throw new AssertionError("No marker " + marker.getTitle());
    }
}
