/*
 * Lets the user set a new password, either as a normal change or to finish a forgot-password flow
 * that the hosting activity's intent signals. onCreateView binds the three text fields and wires
 * the button to changePassword. In forgot-password mode it also fills the old-password field from
 * stored credentials and hides it. changePassword checks the new password locally and sends old
 * and new passwords through WebProxy. On success it either hands the new password back to the
 * calling activity or tells the application about it, then leaves the screen.
 */
package ca.welvirix.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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
import ca.welvirix.app.services.queries.ChangePasswordQuery;

public class EditPasswordFragment extends WelvirixFragment {
    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText newPasswordConfirmText;

    /**
     * Set from the "forgot-password" intent extra in onCreateView and read again in the success
     * callback, so onCreateView must run before changePassword.
     */
    private Boolean mForgotPassword;

    public EditPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);

        oldPasswordText = (EditText) view.findViewById(R.id.old_password_edittext);
        newPasswordText = (EditText) view.findViewById(R.id.new_password_edittext);
        newPasswordConfirmText = (EditText) view.findViewById(R.id.new_password_confirm_edittext);

        Button changePasswordBtn = (Button) view.findViewById(R.id.button_change_password);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        Intent intent = getWelvirixActivity().getIntent();
        mForgotPassword = intent.getBooleanExtra("forgot-password", false);

        if(mForgotPassword) {
            View oldPasswordField = view.findViewById(R.id.view_old_password);

            // The field is filled from stored credentials before being hidden, so changePassword
            // still sends an old password even though the user never sees or edits it.
            oldPasswordText.setText(getWelvirixActivity()
                    .getWelvirixApplication()
                    .getCredentialsManager()
                    .getCredentials()
                    .getPassword());

            oldPasswordField.setVisibility(View.GONE);
        }

        return view;
    }

    public void changePassword() {
        // Declared final because the anonymous callback below reads it after the request
        // completes.
        final String newPassword = newPasswordText.getText().toString();

        // Emptiness is checked before the match, so two empty fields show the no-password toast
        // rather than the mismatch one; the old password gets no local check at all.
        if(newPassword.isEmpty()) {
            Toast.makeText(getActivity(), R.string.editpassword_no_password_error_toast, Toast.LENGTH_LONG).show();
        } else if(newPassword.equals(newPasswordConfirmText.getText().toString())) {
            WebProxy webProxy = new WebProxy(getWelvirixActivity());

            ChangePasswordQuery changePasswordQuery = new ChangePasswordQuery();
            changePasswordQuery.setOldPassword(oldPasswordText.getText().toString());
            changePasswordQuery.setNewPassword(newPassword);

            try {
                webProxy.changePassword(changePasswordQuery, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {

                        // In forgot-password mode the new password goes back to the starting
                        // activity as the "password" extra with RESULT_OK; otherwise the
                        // application is told through onPasswordModified.
                        if(mForgotPassword) {
                            Intent intent = new Intent();
                            intent.putExtra("password", newPassword);
                            getWelvirixActivity().setResult(Activity.RESULT_OK, intent);
                        }
                        else {
                            getWelvirixActivity()
                                    .getWelvirixApplication()
                                    .onPasswordModified(newPassword);
                        }

                        Toast.makeText(getActivity(), R.string.editpassword_success_toast, Toast.LENGTH_LONG).show();
                        getWelvirixActivity().onBackPressed();
                    }
                    @Override
                    public void onError(int responseCode) {
                        // A 401 is reported as a wrong old password; any other code gets the
                        // generic modification-failure toast.
                        if(responseCode == 401) {
                            Toast.makeText(getActivity(), R.string.editpassword_bad_password_error_toast, Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(getActivity(), R.string.editpassword_modification_error_toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (MissingCredentialsException ex) {
                // When credentials are missing, no request is sent and only the stack trace is
                // printed, so the user sees no toast.
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), R.string.common_password_mismatch_toast, Toast.LENGTH_LONG).show();
        }
    }
}
