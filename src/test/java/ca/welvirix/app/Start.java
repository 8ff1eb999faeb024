package ca.welvirix.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, against the stand-in web service, and prints the login
 * screen; with -Dwelvirix.login and -Dwelvirix.password it logs in and prints the screens that
 * follow, and with -Dwelvirix.create="First Last" as well it first makes that account on the app's
 * create-account screen, which then logs in. Run by name (README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Starts the server, or reuses the one already up, and shows its URL for manual calls.
        System.out.println("Tracker web service stand-in at " + TestServer.start());
        Activity screen = Phone.launch();
        print(screen);
        String login = System.getProperty("welvirix.login");
        if (login == null) {
            return;
        }
        // Without a password property the form gets an empty password.
        String password = System.getProperty("welvirix.password", "");
        if (System.getProperty("welvirix.create") != null) {
            // The account is made on the app's own create-account screen, which then logs in.
            Phone.click(screen, R.id.button_create_account);
            Activity create = Phone.next();
            // " User" is appended so a single name still gives a last name: "Eve" gives Eve and
            // User, while "Eve Stone" gives Eve and Stone and ignores the extra "User".
            String[] names = (System.getProperty("welvirix.create") + " User").split(" ");
            Phone.type(create, R.id.firstname_edittext, names[0]);
            Phone.type(create, R.id.lastname_edittext, names[1]);
            Phone.type(create, R.id.email_edittext, login);
            Phone.type(create, R.id.confirm_email_edittext, login);
            Phone.type(create, R.id.password_edittext, password);
            Phone.type(create, R.id.confirm_password_edittext, password);
            print(create);
            shadowOf(create).clickMenuItem(R.id.action_create);
            // A finished screen means the account was made. A toast without finishing means it was
            // refused, and that screen is printed instead.
            Phone.waitFor("the new account", () -> create.isFinishing() || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            if (!create.isFinishing()) {
                print(create);
                return;
            }
            // Hands the result to the login screen, which goes on to log in.
            Phone.returnResult(screen, create);
        } else {
            Phone.type(screen, R.id.email_text, login);
            Phone.type(screen, R.id.password_text, password);
            Phone.click(screen, R.id.button_login);
        }
        // Either the app starts a screen or a toast reports why it did not, such as a bad
        // password.
        Phone.waitFor("the next screen", () -> Phone.started() || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        if (!Phone.started()) {
            print(screen);
            return;
        }
        print(Phone.next());
        // A second screen can follow, such as the terms of use over the kit list.
        if (Phone.started()) {
            print(Phone.next());
        }
    }

    private static void print(Activity activity) {
        Phone.idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
    }

    private static void print(View view) {
        // Hidden views and all their children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so they must be tested before the TextView branch.
        if (view instanceof EditText) {
            System.out.println("   field: [" + ((EditText) view).getText() + "] " + ((EditText) view).getHint());
        } else if (view instanceof Button) {
            System.out.println("   button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
