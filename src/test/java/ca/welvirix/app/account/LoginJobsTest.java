/*
 * Drives the app's login screens under Robolectric through the Phone helper: each test launches
 * the app, types into views and taps buttons. It then checks which activity Phone.next() reports
 * as started, or which toast appears. The create helper resets the toast shadow before tapping the
 * form's menu action, so the text it returns belongs to that tap. assertNotStarted drains the
 * started-intent queue. When a child screen finishes, the test hands it back to the login screen
 * itself, with Phone.returnResult or onActivityResult, before expecting the kit list.
 */
package ca.welvirix.app.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;
import ca.welvirix.app.ui.activity.CreateAccountActivity;
import ca.welvirix.app.ui.activity.EditPasswordActivity;
import ca.welvirix.app.ui.activity.ForgotPasswordActivity;
import ca.welvirix.app.ui.activity.KitListActivity;
import ca.welvirix.app.ui.activity.LoggedOutActivity;
import ca.welvirix.app.ui.fragment.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, log in by itself, create account, forgot password and log out, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** The create-account form's required fields, in the order it checks them. */
    private static final int[] REQUIRED = { R.id.firstname_edittext, R.id.lastname_edittext, R.id.email_edittext, R.id.confirm_email_edittext,
            R.id.password_edittext, R.id.confirm_password_edittext };

    @Test
    public void startBindsTheServiceAndShowsTheLoginForm() {
        Activity screen = Phone.launch();
        assertTrue(screen instanceof LoggedOutActivity);
        assertNotNull(((WelvirixApplication) Phone.app()).getWelvirixService());
        assertTrue(screen.findViewById(R.id.button_login).isShown());
    }

    @Test
    public void loginOpensTheKitListAndAWrongPasswordStaysOnTheForm() {
        Phone.createUser("login@example.com", "secret1");
        Activity screen = Phone.launch();
        Phone.type(screen, R.id.email_text, "login@example.com");
        Phone.type(screen, R.id.password_text, "wrong");
        Phone.click(screen, R.id.button_login);
        // Waiting for the authentication-failed toast lets the failed login complete before the
        // test checks that no kit list was started.
        Phone.waitForToast(text(R.string.login_alert_authentication_failed));
        assertNotStarted(KitListActivity.class);
        // The email field keeps the address typed above, so only the password is typed again.
        Phone.type(screen, R.id.password_text, "secret1");
        Phone.click(screen, R.id.button_login);
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    @Test
    public void aNewStartLogsInWithTheStoredCredentials() {
        Phone.createUser("auto@example.com", "secret2");
        Phone.login("auto@example.com", "secret2");
        // Empties the queue of started activities left by the first login, so the check below can
        // only pass on what the relaunch starts.
        shadowOf(Phone.app()).clearNextStartedActivities();
        // Android starting the app's process again: the application, then the service it starts.
        Phone.app().onCreate();
        Phone.launch();
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    @Test
    public void createAccountChecksTheFormThenLogsIn() {
        Activity loggedOut = Phone.launch();
        Phone.click(loggedOut, R.id.button_create_account);
        Activity form = Phone.next();
        assertTrue(form instanceof CreateAccountActivity);
        // Values match REQUIRED by index. The confirm email differs from the email only in letter
        // case, and the confirm password differs, so the two mismatch checks below are reached
        // once every field is filled.
        String[] values = { "Ann", "Lee", "new@example.com", "New@example.com", "pw1", "pw2" };
        // Before field i is typed, the create action must still report the required-field error.
        // On the last pass, for example, five fields are filled and the confirm password is empty.
        for (int i = 0; i < REQUIRED.length; i++) {
            assertEquals(text(R.string.common_required_field_error), create(form));
            Phone.type(form, REQUIRED[i], values[i]);
        }
        assertEquals(text(R.string.createaccount_alert_mail_mismatch_message), create(form));
        Phone.type(form, R.id.confirm_email_edittext, "new@example.com");
        // With the emails equal, the form moves on to the passwords, pw1 against pw2.
        assertEquals(text(R.string.common_password_mismatch_toast), create(form));
        Phone.type(form, R.id.confirm_password_edittext, "pw1");
        // Every check now passes and the form submits; the returned toast text is not needed here.
        create(form);
        // Submission completes asynchronously, so the test polls until the form is finishing
        // instead of asserting at once.
        Phone.waitFor("the form to close", form::isFinishing);
        Phone.returnResult(loggedOut, form);
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    @Test
    public void createAccountLogsInAfterThePhoneTurned() {
        Activity loggedOut = Phone.launch();
        Phone.click(loggedOut, R.id.button_create_account);
        Activity form = Phone.next();
        // The location prompt is still unanswered as the phone turns; Android cancels it to the
        // screen made again.
        LoggedOutActivity turned = (LoggedOutActivity) Phone.rotate(loggedOut);
        // The values are typed into the form opened before the rotation; only the login screen was
        // recreated.
        String[] values = { "Ann", "Lee", "turn@example.com", "turn@example.com", "pw1", "pw1" };
        for (int i = 0; i < REQUIRED.length; i++) {
            Phone.type(form, REQUIRED[i], values[i]);
        }
        create(form);
        Phone.waitFor("the form to close", form::isFinishing);
        // Android hands the form's result to the login screen made again, under the app's request code.
        turned.onActivityResult(LoginFragment.REQUEST_CREATE_ACCOUNT, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    @Test
    public void createAccountForAnExistingEmailShowsThe409Message() {
        Phone.createUser("taken@example.com", "secret3");
        Activity loggedOut = Phone.launch();
        Phone.click(loggedOut, R.id.button_create_account);
        Activity form = Phone.next();
        // Every required field gets "x" except the two email fields. They get the taken address,
        // so the form passes its own checks and the server reports the conflict.
        for (int id : REQUIRED) {
            Phone.type(form, id, id == R.id.email_edittext || id == R.id.confirm_email_edittext ? "taken@example.com" : "x");
        }
        create(form);
        Phone.waitForToast(text(R.string.createaccount_alert_fail1_message));
        // After the conflict the form stays open, so the user can change the address.
        assertFalse(form.isFinishing());
    }

    @Test
    public void forgotPasswordSendsATemporaryPasswordThatLeadsToTheForcedChange() {
        Phone.createUser("forgot@example.com", "secret4");
        Activity loggedOut = Phone.launch();
        Phone.click(loggedOut, R.id.button_forgot_password);
        Activity forgot = Phone.next();
        assertTrue(forgot instanceof ForgotPasswordActivity);
        Phone.type(forgot, R.id.forgotpass_email_edittext, "nobody@example.com");
        Phone.click(forgot, R.id.button_forgot_password);
        Phone.waitForToast(text(R.string.forgotpassword_sent_fail_toast));
        // After the failure the button is enabled again, so the user can send another request.
        assertTrue(forgot.findViewById(R.id.button_forgot_password).isEnabled());

        Phone.type(forgot, R.id.forgotpass_email_edittext, "forgot@example.com");
        // The temporary password is read from standard output, written as "email: password", so
        // System.out is captured during the request. The finally block restores it even if the
        // wait for the toast fails.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));
        try {
            Phone.click(forgot, R.id.button_forgot_password);
            Phone.waitForToast(text(R.string.forgotpassword_sent_success_toast));
        } finally {
            System.setOut(out);
        }
        assertTrue(forgot.isFinishing());
        Matcher temporary = Pattern.compile("forgot@example.com: (\\S+)").matcher(mail.toString());
        assertTrue(temporary.find());

        // The login screen is still the one launched earlier, beneath the closed forgot-password
        // screen, so the same activity is typed into.
        Phone.type(loggedOut, R.id.email_text, "forgot@example.com");
        Phone.type(loggedOut, R.id.password_text, temporary.group(1));
        Phone.click(loggedOut, R.id.button_login);
        Activity change = Phone.next();
        assertTrue(change instanceof EditPasswordActivity);
        // In this forced change the old-password row is hidden, as this assertion requires.
        assertEquals(View.GONE, change.findViewById(R.id.view_old_password).getVisibility());
        Phone.type(change, R.id.new_password_edittext, "secret5");
        Phone.type(change, R.id.new_password_confirm_edittext, "secret5");
        Phone.click(change, R.id.button_change_password);
        Phone.waitFor("the password screen to close", change::isFinishing);
        Phone.returnResult(loggedOut, change);
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    /**
     * Expected toast texts come from the app's string resources, so the tests follow the resources
     * instead of hard-coded text.
     */
    static String text(int id) {
        return Phone.app().getString(id);
    }

    /** Taps the create action and returns the toast it shows, if any. */
    private static String create(Activity form) {
        // Resetting first makes the method return null when the tap shows no toast, rather than an
        // earlier tap's text.
        ShadowToast.reset();
        shadowOf(form).clickMenuItem(R.id.action_create);
        // Runs the posted work, so any toast from the tap exists before it is read.
        Phone.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fails when the app has started that screen. */
    static void assertNotStarted(Class<? extends Activity> type) {
        // Idling first lets pending work start its activities before the queue is drained.
        Phone.idle();
        Intent intent;
        // Each started intent is removed from the queue and checked. An intent without a component
        // never fails the check.
        while ((intent = shadowOf(Phone.app()).getNextStartedActivity()) != null) {
            assertFalse("started " + intent, intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        }
    }
}
