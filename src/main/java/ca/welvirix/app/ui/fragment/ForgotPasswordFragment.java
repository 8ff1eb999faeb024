/*
 * Sends a temporary-password request for the email address the user types, then closes the screen
 * once the server accepts it. onCreateView binds the field and button and turns on the activity's
 * top-left back button. sendPasswordRecovery builds the query and hands it to WebProxy with a
 * callback that reports the outcome.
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
import ca.welvirix.app.services.queries.TemporaryPasswordQuery;

public class ForgotPasswordFragment extends WelvirixFragment {

    private EditText email;
    private Button forgotPasswordBtn;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        email = (EditText) view.findViewById(R.id.forgotpass_email_edittext);
        forgotPasswordBtn = (Button) view.findViewById(R.id.button_forgot_password);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPasswordRecovery();
            }
        });

        getWelvirixActivity().toggleTopLeftBackButton(true);

        return view;
    }

    private void sendPasswordRecovery() {
        // The button stays disabled while the request is pending, which blocks duplicate sends;
        // only onError enables it again, since on success the screen is left.
        forgotPasswordBtn.setEnabled(false);

        TemporaryPasswordQuery temporaryPasswordQuery = new TemporaryPasswordQuery();
        // The text is sent exactly as typed with no local check, so an empty address still goes to
        // the server.
        temporaryPasswordQuery.setEmail(email.getText().toString());

        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        webProxy.sendTemporaryPassword(temporaryPasswordQuery, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                Toast.makeText(getActivity(), R.string.forgotpassword_sent_success_toast, Toast.LENGTH_LONG).show();
                // The activity's own backPressed is used here, not onBackPressed as in the other
                // fragments.
                getWelvirixActivity().backPressed();
            }

            @Override
            public void onError(int responseCode) {
                forgotPasswordBtn.setEnabled(true);
                Toast.makeText(getActivity(), R.string.forgotpassword_sent_fail_toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
