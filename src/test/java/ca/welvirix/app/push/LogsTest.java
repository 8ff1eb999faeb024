/*
 * Turns on the account's test options by saving the address line "$TestOptions$", then uses them
 * to open the Bluetooth logs screen and to mail the logs. The path runs from the kit list to the
 * account, into the edit form, saves, and opens edit again, where the test options panel becomes
 * visible. A mail handler is registered with the package manager so the send button can start a
 * chooser. The chooser's wrapped email intent is checked for the support address and an attached
 * log file, which is read from disk and searched for a known log line.
 */
package ca.welvirix.app.push;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.ui.activity.LogsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test options of the account; its own JVM, as the file logging goes to the files folder of
 * the first application of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void testOptionsOpenLogsAndMailThem() throws IOException {
        Activity list = PushTest.kitList("logs@push.example");
        Phone.click(list, R.id.right_action_bar_btn);
        Activity account = Phone.next();
        shadowOf(account).clickMenuItem(R.id.action_edit);
        Activity edit = Phone.next();
        // Waits until the form shows the loaded last name before typing the address line.
        Phone.waitFor("the account", () -> "User".equals(((TextView) edit.findViewById(R.id.lastname_edittext)).getText().toString()));
        Phone.type(edit, R.id.address2_edittext, "$TestOptions$");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Phone.waitFor("the account saved", edit::isFinishing);
        // Opening edit again after the save is what brings up the test options.
        shadowOf(account).clickMenuItem(R.id.action_edit);
        Activity options = Phone.next();
        Phone.waitFor("the test options", () -> options.findViewById(R.id.linear_layout_test_options).getVisibility() == View.VISIBLE);

        Phone.click(options, R.id.button_bluetooth_logs);
        assertTrue(Phone.next() instanceof LogsActivity);

        // A mail app is installed.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        // Registers an activity that answers ACTION_SENDTO mailto:, so the mail intent resolves.
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        Phone.click(options, R.id.button_send_logs);
        // Takes the next started activity, which must be the chooser wrapping the email intent.
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI's path is a real file, so the log text is read straight from it.
        String logs = new String(Files.readAllBytes(Paths.get(attachment.getPath())));
        assertTrue(logs, logs.contains("There is no unit data to send to the server."));
    }
}
