package ca.welvirix.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ca.welvirix.app.ui.fragment.LoginFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the tests and the start runner, and nothing more: the launcher's
 * intent, the system creating the services that the app starts and handing their binders to the
 * app's connections, the activities that the app starts, and time passing on the main looper while
 * the stand-in web service answers.
 */
public class Phone {

    static {
        TestServer.start();
    }

    /**
     * Keyed by class name, one instance per service type as Android keeps. A launch clears it.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Controllers of the screens still up, so that back, rotate, close and leave can drive their
     * lifecycle.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher intent and returns the screen once the login form is up. */
    public static Activity launch() {
        // A new launch forgets the previous launch's services, so they are created and bound
        // again.
        services.clear();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = start(launcher);
        waitFor("the login screen", () -> activity.getFragmentManager().findFragmentById(R.id.logged_out_fragment_root) instanceof LoginFragment);
        return activity;
    }

    /** Does what Android does for an intent that the app or the launcher sent to an activity. */
    public static Activity start(Intent intent) {
        // Services that earlier steps started are created first, so the new screen finds them
        // running.
        startServices();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and makes the screen visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.put(controller.get(), controller);
            // Runs again for the services this screen started during setup, so that its bound
            // connections get their binders.
            startServices();
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A component the test classpath lacks fails the test at this step.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the next activity of the app that the app asked for, waiting for it if needed. The
     * permission prompts are the user's part: see grantPermissions.
     */
    public static Activity next() {
        waitFor("an activity to be started", Phone::started);
        // Takes the intent off the queue; started() has already dropped any permission prompts
        // ahead of it.
        return start(shadowOf(app()).getNextStartedActivity());
    }

    /** Whether the app has asked for an activity of its own, the permission prompts aside. */
    public static boolean started() {
        Intent intent;
        // Permission prompts have no component. They are removed from the queue here, so they
        // never count as the app's own activity.
        while ((intent = shadowOf(app()).peekNextStartedActivity()) != null && intent.getComponent() == null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            shadowOf(app()).getNextStartedActivity();
        }
        // Only peeks: the found intent stays queued for next().
        return intent != null;
    }

    /** The user grants the permissions that the activity asked for last. */
    public static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Also marks the permissions granted app-wide, so later permission checks pass too.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The new array is all zeros, and PERMISSION_GRANTED is 0, so every permission is reported
        // as granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Android resuming the screen that a finished one covered. */
    public static void back(Activity below) {
        // The lifecycle Android runs for a covered screen coming back: pause, stop, then restart,
        // start, resume.
        screens.get(below).pause().stop().restart().start().resume();
        idle();
    }

    /** The user turns the phone: Android makes the screen again from its saved state. */
    public static Activity rotate(Activity activity) {
        // recreate gives a new activity instance, so the map is re-keyed from the old instance to
        // the new one.
        ActivityController<? extends Activity> controller = screens.remove(activity).recreate();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Android ending a screen that has finished. */
    public static void close(Activity activity) {
        // Only screens that start or rotate returned can be closed; any other activity is not in
        // the map.
        screens.remove(activity).pause().stop().destroy();
    }

    /** The user leaves the app: Android stops the screens that are still up (and their timers). */
    public static void leave() {
        for (ActivityController<? extends Activity> controller : screens.values()) {
            // Finishing screens are skipped. Android only stops the others, it does not destroy
            // them.
            if (!controller.get().isFinishing()) {
                controller.pause().stop();
            }
        }
        // After this, back, rotate and close no longer know these screens.
        screens.clear();
    }

    /** The GPS gives a fix, for an app that the user let use the location. */
    public static void gps(double latitude, double longitude) {
        // Fine location is granted first, since the fix stands for an app allowed to use the
        // location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy of 8 metres.
        fix.setAccuracy(8);
        fix.setTime(new Date().getTime());
        // Wall time and elapsed realtime are both set to now, so the fix reads as fresh by either
        // clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        // The child's own intent is passed so that the parent can match the result to its request.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Creates the services that the app started and delivers their binders to its connections. */
    public static void startServices() {
        Intent intent;
        // Drains the queue, since each call takes one started service off it.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Services of other packages are not created here.
            if (!name.startsWith(app().getPackageName())) {
                continue;
            }
            Service service = services.get(name);
            // Only the first start of a type creates it and hands out binders. Later starts only
            // get onStartCommand.
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
                // Every connection bound so far gets this binder. A connection bound after this
                // gets none.
                for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
                    connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
                }
            }
            // Flags 0 and start id 1 on every start.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Lets 50 ms pass on the main looper. */
    public static void idle() {
        // Moves the looper's clock on by 50 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets time pass on the main looper until the condition holds, failing after 20 s of real time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idles before the first check, so tasks already posted run before the condition is
            // read.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // Gives the server threads real time between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        // Only the latest toast counts. An earlier toast with the right text is missed if another
        // follows it.
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, which fails the test
        // rather than passing silently.
        if (!view.performClick()) {
            throw new AssertionError("Nothing happened on a click of " + activity.getResources().getResourceEntryName(id));
        }
        idle();
    }

    /** Logs in from the launcher and returns the screen that follows (kit list or terms of use first). */
    public static Activity login(String email, String password) {
        Activity loggedOut = launch();
        type(loggedOut, R.id.email_text, email);
        type(loggedOut, R.id.password_text, password);
        click(loggedOut, R.id.button_login);
        // Often the kit list, which may then start the terms of use over itself.
        return next();
    }

    /** Makes an account on the stand-in web service, as the create-account screen does. */
    public static void createUser(String email, String password) {
        // Email and password go into the JSON unescaped, so they must contain no quote or
        // backslash.
        call(TestServer.start(), "AccountService.svc/CreateUser", null,
                "{\"FirstName\":\"Test\",\"LastName\":\"User\",\"Email\":\"" + email + "\",\"Password\":\"" + password + "\"}");
    }

    /**
     * Another phone's call to a stand-in web service, as the user whose password is "pw" (no
     * credentials without an e-mail): a GET without a body, else a POST. Returns the reply.
     */
    public static String call(String url, String path, String email, String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
            if (email != null) {
                // The password is always "pw". Accounts used with this call must have been made
                // with it.
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":pw").getBytes(StandardCharsets.UTF_8)));
            }
            if (body != null) {
                // A body makes this a POST; without one the default GET is used.
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 fails the test and names the path, so "X answered 500" points at
            // the call.
            if (con.getResponseCode() != 200) {
                throw new AssertionError(path + " answered " + con.getResponseCode());
            }
            // readAllBytes needs Java 9 or later on the test JVM.
            return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
