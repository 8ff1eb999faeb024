/*
 * Checks that saving account settings against an unreachable website shows the update-failure
 * toast. Before any test runs, the static block starts the test server and sets the fallback
 * website property to a local port where nothing listens. The test creates a user whose Address2
 * is "$TestOptions$", logs in and opens the edit screen. It waits for the test options, selects
 * spinner index 2 and saves.
 */
package ca.welvirix.app.account;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;

import static org.robolectric.Shadows.shadowOf;

/** A call to the website chosen in the test options while nothing answers there. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteDownTest {

    static {
        TestServer.start();
        // The website "02": an address of this machine where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("welvirix.webservice.fallback.url", "http://127.0.0.1:" + closed.getLocalPort() + "/v1.3/");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void savingToAWebsiteThatIsDownShowsTheFailure() {
        Phone.call(TestServer.start(), "AccountService.svc/CreateUser", null, "{\"FirstName\":\"Eve\",\"LastName\":\"Stone\","
                + "\"Address2\":\"$TestOptions$\",\"Email\":\"down@example.com\",\"Password\":\"pw\"}");
        Activity kitList = Phone.login("down@example.com", "pw");
        Phone.click(Phone.next(), R.id.button_accept);
        Phone.click(kitList, R.id.right_action_bar_btn);
        Activity account = Phone.next();
        shadowOf(account).clickMenuItem(R.id.action_edit);
        Activity edit = Phone.next();
        // The test options appear only after the screen loads the account, so the test polls for
        // them before touching the spinner.
        Phone.waitFor("the test options", () -> edit.findViewById(R.id.linear_layout_test_options).getVisibility() == View.VISIBLE);
        ((Spinner) edit.findViewById(R.id.spinner_website_to_use)).setSelection(2);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Phone.waitForToast(Phone.app().getString(R.string.editaccount_update_fail_message));
    }
}
