/*
 * Lets the user describe a problem with a kit and upload the app's log file in two requests. The
 * send button calls initiateSendLogs, which posts the kit id and description. Its response
 * supplies a TaskId, which sendLogs uses to upload the log file taken from LogHelper. The button
 * and text field are disabled while a request is pending and re-enabled when either request
 * reports an error. A successful upload closes the screen.
 */
package ca.welvirix.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.queries.InitiateUploadLogFileQuery;
import ca.welvirix.app.services.utils.LogHelper;
import ca.welvirix.app.ui.activity.KitActivity;

import org.json.JSONException;

public class ReportProblemFragment extends WelvirixFragment {

    private EditText txtProblemDescription;
    private Button btnSendLogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_report_problem, container, false);
        txtProblemDescription = (EditText) view.findViewById(R.id.problem_description_edittext);
        btnSendLogs = (Button) view.findViewById(R.id.send_logs_button);
        btnSendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateSendLogs();
            }
        });
        setTitle();

        return view;
    }

    /**
     * Assumes the hosting activity is a KitActivity; any other host fails here with a
     * ClassCastException.
     */
    private KitActivity getKitActivity() {
        return (KitActivity) getWelvirixActivity();
    }

    private void setTitle() {
        try {
            // A null name or the literal text "null" falls back to the default vehicle name, while
            // a missing key throws and leaves the title unchanged.
            String customName = getKitActivity().getKitInfo().getString("CustomName");
            if (customName != null && !customName.equals("null")) {
                setActivityTitle(customName);
            } else {
                setActivityTitle(getString(R.string.default_vehicle_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks or unlocks both inputs together so a second report can't be started while one is
     * pending; the Boolean is unboxed, so passing null throws.
     */
    public void setEnabledBtnSendLogs(Boolean value) {
        btnSendLogs.setEnabled(value);
        txtProblemDescription.setEnabled(value);
    }

    public void initiateSendLogs() {
        // An empty description sends nothing and only shows the required-field message.
        if (txtProblemDescription.getText().length() > 0) {
            InitiateUploadLogFileQuery initiateUploadLogFileQuery = new InitiateUploadLogFileQuery();
            // If KitId can't be read, the exception is only logged and the request still goes out
            // without a kit id.
            try {
                initiateUploadLogFileQuery.setKitId(getKitActivity().getKitInfo().getString("KitId"));
                initiateUploadLogFileQuery.setDescription(txtProblemDescription.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebProxy webProxy = new WebProxy(getWelvirixActivity());
            try {
                webProxy.initiateUploadLogFile(initiateUploadLogFileQuery, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {
                        // The response can arrive after the fragment has left its activity;
                        // returning here avoids touching a context that is gone.
                        if (ReportProblemFragment.this.getActivity() == null) {
                            return;
                        }
                        try {
                            // The TaskId from this first call ties the upload in sendLogs to this
                            // report; if it is missing, the exception is logged and the controls
                            // stay disabled.
                            String taskId = response.getJSONObject().getString("TaskId");
                            sendLogs(taskId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int responseCode) {
                        if (ReportProblemFragment.this.getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                            setEnabledBtnSendLogs(true);
                        }
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                // Returning here skips the disable below, so after a credentials failure the
                // controls stay usable for another try.
                return;
            }
            // Disabled only once the request has been handed to WebProxy; the error callbacks turn
            // the controls back on.
            setEnabledBtnSendLogs(false);
        } else {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step: uploads the log file under the task id from the first call, then reports the
     * outcome and restores the controls.
     */
    public void sendLogs(String taskId) {
        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        try {
            webProxy.uploadLogFile(taskId, LogHelper.getInstance(getWelvirixActivity()).getLogsFile(getWelvirixActivity()), new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (ReportProblemFragment.this.getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.report_problem_success_message, Toast.LENGTH_SHORT).show();
                        ReportProblemFragment.this.setEnabledBtnSendLogs(true);
                        // After a successful upload, the report screen is left as if the user had
                        // pressed back.
                        getWelvirixActivity().onBackPressed();
                    }
                }

                @Override
                public void onError(int responseCode) {
                    if (ReportProblemFragment.this.getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                        ReportProblemFragment.this.setEnabledBtnSendLogs(true);
                    }
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            // Unlike the first step, a credentials failure here shows no message and only unlocks
            // the controls.
            ReportProblemFragment.this.setEnabledBtnSendLogs(true);
        }
    }
}
