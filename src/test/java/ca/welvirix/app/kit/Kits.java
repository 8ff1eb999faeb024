package ca.welvirix.app.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;
import ca.welvirix.app.ui.activity.KitActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the kit tests share: a new user on the kit list, registering a kit there, the screens'
 * texts and map markers, and the calls of other phones (the user's own or the crowd's) to the stand-in web service.
 */
class Kits {

    /** A new account logs in, accepts the terms of use and is back on its (empty) kit list. */
    static Activity newUser(String email) {
        Phone.createUser(email, "pw");
        // Logging in brings up the terms of use next; accepting them returns to the list.
        Activity list = Phone.login(email, "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        Phone.back(list);
        return list;
    }

    /** The user adds a kit with its code on the registration screen and returns to the list. */
    static void register(Activity list, String code) {
        Activity registration = enterCode(list, code);
        // The registration screen closes itself once the kit is added.
        Phone.waitFor("the registration", registration::isFinishing);
        Phone.back(list);
    }

    /** A new user registers a kit with this code and opens it from the list. */
    static Activity newKit(String email, String code) {
        Activity list = newUser(email);
        register(list, code);
        return open(list, 0);
    }

    static Activity enterCode(Activity list, String code) {
        Phone.click(list, R.id.btn_add_welvirix);
        Activity registration = Phone.next();
        Phone.type(registration, R.id.activation_code_edittext, code);
        Phone.click(registration, R.id.button_register_kit);
        return registration;
    }

    static ListView kitList(Activity list) {
        return ((ListFragment) list.getFragmentManager().findFragmentById(R.id.kit_list_fragment_root)).getListView();
    }

    /** Waits for the kit list to show these names. */
    static void waitForKits(Activity list, String... names) {
        ListView view = kitList(list);
        // With no names this waits for an empty list, which also holds while no adapter is set.
        Phone.waitFor("the kits " + String.join(", ", names), () -> rows(view).equals(List.of(names)));
    }

    /** The text of each row of a list, as the user reads it. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives no rows instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, so rows off the screen are read too.
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Only visible children with text count, joined by one space, e.g. a code, "User code"
            // and "Revoke" give "<code> User code Revoke".
            if (child.getVisibility() == View.VISIBLE && text(child).length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(text(child));
            }
        }
        return text.toString();
    }

    static void tapRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Phone.idle();
    }

    /** The user taps a kit of the list and the kit screen comes up. */
    static Activity open(Activity list, int row) {
        // Row 0 needs at least one kit in the list.
        Phone.waitFor("the kit list", () -> kitList(list).getAdapter().getCount() > row);
        tapRow(kitList(list), row);
        return Phone.next();
    }

    /** The user reads the question of the dialog shown last and answers Yes. */
    static void answerYes(String title, String message) {
        // Only the dialog shown last is read, so questions must be answered in the order they come
        // up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    static String title(Activity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_textview)).getText().toString();
    }

    /** The markers that a stand-in map shows. */
    static List<Marker> markers(View map) {
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) map).getChildCount(); i++) {
            // Markers are leaf views tagged with a Marker; tagged groups are skipped.
            if (((ViewGroup) map).getChildAt(i).getTag() instanceof Marker && !(((ViewGroup) map).getChildAt(i) instanceof ViewGroup)) {
                markers.add((Marker) ((ViewGroup) map).getChildAt(i).getTag());
            }
        }
        return markers;
    }

    static boolean near(LatLng position, double latitude, double longitude) {
        // A tolerance of 0.0001 degrees, about 11 m of latitude.
        return Math.abs(position.latitude - latitude) < 0.0001 && Math.abs(position.longitude - longitude) < 0.0001;
    }

    /** Another phone calls the web service as this user (a GET without a body); returns the reply. */
    static String call(String email, String path, String body) {
        return Phone.call(TestServer.start(), path, email, body);
    }

    /**
     * A phone of this user reports positions from..from+count-1 of seed kit number kit (its kit beacon):
     * position i is i+1 hours old, at latitude 45 + i/100 and longitude -73.
     */
    static void report(String email, int kit, int from, int count) {
        // Dates are written in the JVM's time zone, with no zone in the text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder positions = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            // The kit number goes at the end of the UUID and into Minor; for kit 2 and i = 3 the
            // position is at latitude 45.03, four hours old.
            positions.append(i > from ? "," : "").append("{\"UUID\":\"3f6c1a52-8b47-4d0e-a2c9-00000000000").append(kit)
                    .append("\",\"Major\":1,\"Minor\":").append(kit).append(",\"Latitude\":").append(45 + i / 100.0)
                    .append(",\"Longitude\":-73,\"Accuracy\":20,\"Date\":\"").append(format.format(new Date(new Date().getTime() - (i + 1) * 3600000L))).append("\"}");
        }
        // Only positions are sent; the activity lists stay empty.
        call(email, "DataService.svc/AddAllUnitsInformation", "{\"KitActivities\":[],\"UnitActivities\":[],\"KitPositions\":[" + positions + "]}");
    }
}
