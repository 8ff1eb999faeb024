package ca.welvirix.app.push;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.welvirix.app.Phone;
import ca.welvirix.app.R;
import ca.welvirix.app.TestServer;
import ca.welvirix.app.ui.activity.KitActivity;
import ca.welvirix.app.ui.fragment.KitLocationFragment;
import ca.welvirix.app.ui.fragment.ReportProblemFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reporting a problem over a kit screen; its own JVM, as the file logging goes to the files folder
 * of the first application of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    @Test
    public void reportNeedsDescriptionThenSendsLogsForTask() throws JSONException {
        PushTest.kitList("report@push.example", "ACT-5005");
        // The only kit opens on the first load.
        KitActivity kit = (KitActivity) Phone.next();
        // Nothing in the app shows the report screen; added as the kit screen adds its screens.
        kit.navigateTo(new ReportProblemFragment(), "ReportProblem");
        Phone.idle();

        // With no description the send is refused with the required-field toast, and nothing
        // reaches the server yet.
        Phone.click(kit, R.id.send_logs_button);
        Phone.waitForToast(kit.getString(R.string.common_required_field_error));
        Phone.type(kit, R.id.problem_description_edittext, "The map stays empty");
        Phone.click(kit, R.id.send_logs_button);
        Phone.waitForToast(kit.getString(R.string.report_problem_success_message));
        // After a successful send the report screen is gone and the kit root shows the location
        // screen again.
        assertTrue(kit.getFragmentManager().findFragmentById(R.id.kit_fragment_root) instanceof KitLocationFragment);

        // Index 0 holds the accepted report, which shows that the refused first try left no task.
        JSONObject task = PushTest.user("report@push.example").getJSONArray("LogTasks").getJSONObject(0);
        assertEquals("kit-5", task.getString("KitId"));
        assertEquals("The map stays empty", task.getString("Description"));
        // The attached log must hold a line logged earlier in this process, which is why the class
        // needs its own JVM.
        assertTrue(task.getString("Log").contains("There is no unit data to send to the server."));

        // A temporary password asked from another phone makes the server refuse the next report;
        // the inputs come back for another try.
        Phone.call(TestServer.start(), "AccountService.svc/SendTemporaryPassword", null, "{\"Email\":\"report@push.example\"}");
        kit.navigateTo(new ReportProblemFragment(), "ReportProblem");
        Phone.idle();
        Phone.type(kit, R.id.problem_description_edittext, "Still empty");
        Phone.click(kit, R.id.send_logs_button);
        Phone.waitForToast(kit.getString(R.string.common_alert_information_error));
        // The refusal shows the information error and leaves the send button enabled.
        assertTrue(kit.findViewById(R.id.send_logs_button).isEnabled());
    }
}
