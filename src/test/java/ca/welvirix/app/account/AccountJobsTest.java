package ca.welvirix.app.account;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;
import ca.welvirix.app.ui.activity.HelpCenterActivity;
import ca.welvirix.app.ui.activity.KitActivity;
import ca.welvirix.app.ui.activity.KitListActivity;
import ca.welvirix.app.ui.activity.TermOfUseAcceptanceActivity;
import ca.welvirix.app.ui.activity.TermOfUseActivity;
import tracker.TrackerServer;

import static ca.welvirix.app.account.LoginJobsTest.assertNotStarted;
import static ca.welvirix.app.account.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terms of use, help center, account, edit account (and the website choice) and change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The website "02": a second stand-in, set before the app reads its URLs. */
    private static final String FALLBACK;

    static {
        // Must come first: it sets the main URL and, on a first start, also points the fallback at
        // that same server, which the next lines replace.
        TestServer.start();
        FALLBACK = TrackerServer.start(0).url();
        System.setProperty("welvirix.webservice.fallback.url", FALLBACK);
    }

    /**
     * A new user gets the terms on top of the kit list. Declining only closes them, so resuming
     * the kit list brings them back, while accepting stops them for good.
     */
    @Test
    public void termsOfUseShowOverTheKitListUntilAccepted() {
        Phone.createUser("terms@example.com", "pw");
        // login returns the screen after login, the kit list; the terms are started after it and
        // picked up by next.
        Activity kitList = Phone.login("terms@example.com", "pw");
        Activity terms = Phone.next();
        assertTrue(terms instanceof TermOfUseAcceptanceActivity);
        Phone.click(terms, R.id.button_decline);
        assertTrue(terms.isFinishing());
        Phone.back(kitList);
        terms = Phone.next();
        assertTrue(terms instanceof TermOfUseAcceptanceActivity);
        Phone.click(terms, R.id.button_accept);
        assertTrue(terms.isFinishing());
        Phone.back(kitList);
        // After the accept, resuming the kit list starts no new terms screen.
        assertNotStarted(TermOfUseAcceptanceActivity.class);
    }

    /**
     * Each link opens its own screen, checked by the exact text of a TextView anywhere in its
     * content view.
     */
    @Test
    public void accountScreenShowsTheTermsAndTheHelpCenter() {
        Activity account = openAccount("help@example.com", null);
        Phone.click(account, R.id.button_term_of_use);
        Activity terms = Phone.next();
        assertTrue(terms instanceof TermOfUseActivity);
        assertTrue(shows(terms, text(R.string.term_of_use_text)));
        // Phone.next does not pause the account screen, so its button is clicked again directly.
        Phone.click(account, R.id.button_help_center);
        Activity help = Phone.next();
        assertTrue(help instanceof HelpCenterActivity);
        assertTrue(shows(help, text(R.string.help_center_text)));
    }

    @Test
    public void kitSettingsShowTheHelpCenter() {
        Phone.call(TestServer.start(), "AccountService.svc/CreateUser", null, user("kithelp@example.com", "Unit 2"));
        Phone.call(TestServer.start(), "DataService.svc/RegisterKit", "kithelp@example.com", "{\"AuthorizationCode\":\"ACT-6006\"}");
        Activity kitList = Phone.login("kithelp@example.com", "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        Phone.back(kitList);
        // With a kit registered, resuming the kit list leads to KitActivity, as asserted below.
        Activity kit = Phone.next();
        assertTrue(kit instanceof KitActivity);
        shadowOf(kit).clickMenuItem(R.id.action_details);
        Phone.idle();
        Phone.click(kit, R.id.help_center_button);
        assertTrue(Phone.next() instanceof HelpCenterActivity);
    }

    @Test
    public void accountShowsTheUserFromTheServer() {
        Activity account = openAccount("show@example.com", "Unit 2");
        assertEquals("Eve", field(account, R.id.firstname_show_account_textview));
        assertEquals("Stone", field(account, R.id.lastname_show_account_textview));
        assertEquals("1 Main St", field(account, R.id.address1_show_account_textview));
        assertEquals("Unit 2", field(account, R.id.address2_show_account_textview));
        assertEquals("555-0001", field(account, R.id.phone_show_account_textview));
    }

    /**
     * Saving with either name empty shows the required-field toast and keeps the screen open. A
     * valid save closes it, the account shows the new values, and reopening the edit screen shows
     * them too.
     */
    @Test
    public void editAccountNeedsBothNamesAndSavesToTheServer() {
        Activity account = openAccount("edit@example.com", "Unit 2");
        Activity edit = openEdit(account);
        Phone.type(edit, R.id.firstname_edittext, "");
        assertEquals(text(R.string.common_required_field_error), save(edit));
        Phone.type(edit, R.id.firstname_edittext, "Eva");
        Phone.type(edit, R.id.lastname_edittext, "");
        assertEquals(text(R.string.common_required_field_error), save(edit));
        Phone.type(edit, R.id.lastname_edittext, "Rock");
        Phone.type(edit, R.id.phone_edittext, "555-0002");
        save(edit);
        Phone.waitFor("the edit screen to close", edit::isFinishing);
        Phone.returnResult(account, edit);
        assertEquals("Eva", field(account, R.id.firstname_show_account_textview));
        assertEquals("555-0002", field(account, R.id.phone_show_account_textview));

        edit = openEdit(account);
        assertEquals("Rock", field(edit, R.id.lastname_edittext));
        assertEquals("555-0002", field(edit, R.id.phone_edittext));
        assertEquals(View.GONE, edit.findViewById(R.id.linear_layout_test_options).getVisibility());
    }

    /**
     * The account screen opens offline and never loads the user. The edit screen still saves, and
     * the account then shows the untouched first name as well as the new phone.
     */
    @Test
    public void editAccountFillsAnAccountThatDidNotLoad() {
        Phone.call(TestServer.start(), "AccountService.svc/CreateUser", null, user("offline@example.com", "Unit 2"));
        Activity kitList = Phone.login("offline@example.com", "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        // The phone has no network as the account screen opens, so its profile is not fetched.
        ConnectivityManager network = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be put back; with no active NetworkInfo,
        // Connectivity.isConnected returns false.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Phone.click(kitList, R.id.right_action_bar_btn);
        Activity account = Phone.next();
        shadowOf(network).setActiveNetworkInfo(connected);
        Activity edit = openEdit(account);
        Phone.type(edit, R.id.phone_edittext, "555-0004");
        save(edit);
        Phone.waitFor("the edit screen to close", edit::isFinishing);
        Phone.returnResult(account, edit);
        assertEquals("Eve", field(account, R.id.firstname_show_account_textview));
        assertEquals("555-0004", field(account, R.id.phone_show_account_textview));
    }

    /**
     * A save still reaches the server when its screen is gone before the reply: the reopened edit
     * screen shows the phone typed before leaving.
     */
    @Test
    public void leavingTheEditScreenBeforeTheReplyKeepsTheUpdate() {
        Activity account = openAccount("leave@example.com", "Unit 2");
        Activity edit = openEdit(account);
        Phone.type(edit, R.id.phone_edittext, "555-0003");
        // There is no idle after this click, so the reply has not been handled when the screen
        // goes.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The user goes back at once, and Android ends the screen before the reply is handled.
        edit.onBackPressed();
        Phone.close(edit);
        Phone.back(account);
        assertEquals("555-0003", field(openEdit(account), R.id.phone_edittext));
    }

    @Test
    public void testOptionsChooseTheWebsiteOfTheNextCall() {
        Phone.call(FALLBACK, "AccountService.svc/CreateUser", null, user("site@example.com", "$TestOptions$"));
        Activity edit = openEdit(openAccount("site@example.com", "$TestOptions$"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linear_layout_test_options).getVisibility());
        ((Spinner) edit.findViewById(R.id.spinner_website_to_use)).setSelection(2);
        Phone.type(edit, R.id.phone_edittext, "555-0002");
        save(edit);
        Phone.waitFor("the edit screen to close", edit::isFinishing);
        assertTrue(get(FALLBACK, "site@example.com").contains("555-0002"));
        assertTrue(get(TestServer.start(), "site@example.com").contains("555-0001"));
    }

    /**
     * Empty and mismatched new passwords get a toast right after the click. The wrong-password and
     * success toasts are waited for, and the new password then works for a fresh login.
     */
    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() {
        Activity account = openAccount("change@example.com", null);
        Phone.click(account, R.id.button_change_password);
        Activity change = Phone.next();
        assertEquals(text(R.string.editpassword_no_password_error_toast), changePassword(change, "pw", "", ""));
        assertEquals(text(R.string.common_password_mismatch_toast), changePassword(change, "pw", "new1", "new2"));
        // The return value is ignored here; this toast can come after the reply, so waitForToast
        // polls for it.
        changePassword(change, "bad", "new1", "new1");
        Phone.waitForToast(text(R.string.editpassword_bad_password_error_toast));
        changePassword(change, "pw", "new1", "new1");
        Phone.waitForToast(text(R.string.editpassword_success_toast));
        assertTrue(change.isFinishing());

        Phone.click(account, R.id.button_logout);
        Activity loggedOut = loginForm();
        // Only the password is typed, because logout leaves the e-mail filled in, as the next test
        // asserts.
        Phone.type(loggedOut, R.id.password_text, "new1");
        Phone.click(loggedOut, R.id.button_login);
        assertTrue(Phone.next() instanceof KitListActivity);
    }

    /**
     * Logout finishes the account screen and opens the login form with the e-mail kept and the
     * password blank. No kit list is started by itself.
     */
    @Test
    public void logoutReturnsToTheLoginFormWithTheUsernameAndNoLogin() {
        Activity account = openAccount("logout@example.com", null);
        Phone.click(account, R.id.button_logout);
        assertTrue(account.isFinishing());
        Activity loggedOut = loginForm();
        assertEquals("logout@example.com", field(loggedOut, R.id.email_text));
        assertEquals("", field(loggedOut, R.id.password_text));
        assertNotStarted(KitListActivity.class);
    }

    /**
     * Logs in from the launcher, accepts the terms and opens the account screen. With an address
     * line 2 the user is made on the stand-in with names, address and phone, else with Phone's.
     */
    private static Activity openAccount(String email, String address2) {
        if (address2 == null) {
            Phone.createUser(email, "pw");
        } else {
            Phone.call(TestServer.start(), "AccountService.svc/CreateUser", null, user(email, address2));
        }
        Activity kitList = Phone.login(email, "pw");
        // A new user sees the terms first; accepting them goes back to the kit list, whose right
        // action-bar button opens the account.
        Phone.click(Phone.next(), R.id.button_accept);
        Phone.click(kitList, R.id.right_action_bar_btn);
        Activity account = Phone.next();
        // The account fills in after it opens, so this waits for a first name before returning.
        Phone.waitFor("the account", () -> !field(account, R.id.firstname_show_account_textview).isEmpty());
        return account;
    }

    /**
     * The logged-out screen builds its form after it starts, so this waits until the e-mail field
     * exists.
     */
    private static Activity loginForm() {
        Activity loggedOut = Phone.next();
        Phone.waitFor("the login form", () -> loggedOut.findViewById(R.id.email_text) != null);
        return loggedOut;
    }

    private static Activity openEdit(Activity account) {
        shadowOf(account).clickMenuItem(R.id.action_edit);
        Activity edit = Phone.next();
        // Waits until the edit screen shows the loaded first name, so later typing and checks see
        // the loaded user.
        Phone.waitFor("the user", () -> !field(edit, R.id.firstname_edittext).isEmpty());
        return edit;
    }

    /**
     * Values are pasted in unescaped, so email and address2 must not hold quotes or backslashes.
     * Password pw matches what Phone.call sends.
     */
    private static String user(String email, String address2) {
        return "{\"FirstName\":\"Eve\",\"LastName\":\"Stone\",\"Address\":\"1 Main St\",\"Address2\":\"" + address2
                + "\",\"PhoneNumber\":\"555-0001\",\"Email\":\"" + email + "\",\"Password\":\"pw\"}";
    }

    private static String save(Activity edit) {
        // Cleared first, so a toast from an earlier step is not read as this save's; null means no
        // toast came.
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Phone.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String changePassword(Activity change, String old, String password, String confirm) {
        ShadowToast.reset();
        Phone.type(change, R.id.old_password_edittext, old);
        Phone.type(change, R.id.new_password_edittext, password);
        Phone.type(change, R.id.new_password_confirm_edittext, confirm);
        Phone.click(change, R.id.button_change_password);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.findViewById(android.R.id.content), text);
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; a partial match does not
     * count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The user as the stand-in at that URL stores it. */
    private static String get(String url, String email) {
        // A GET with no body, sent with that user's Basic credentials, returning the raw reply.
        return Phone.call(url, "DataService.svc/User", email, null);
    }
}
