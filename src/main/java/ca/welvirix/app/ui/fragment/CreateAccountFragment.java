/*
 * Collects a sign-up form, checks it locally, sends it to the server as an AccountQuery through
 * WebProxy, and on success returns the entered email and password to the host activity as its
 * result before going back. The create action in the options menu calls createAccount, which runs
 * validateForm first and then starts the asynchronous call. The callInProgress flag is set before
 * the call and cleared in both callback paths, so repeated taps cannot start a second request.
 * onCreateView must run first, since it binds every EditText and resets the flag.
 */
package ca.welvirix.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.queries.AccountQuery;
import ca.welvirix.app.services.queries.LoginQuery;

public class CreateAccountFragment extends WelvirixFragment {

    /**
     * Host activity, cast in onAttach and dropped in onDetach; the success path below returns
     * credentials through the activity's setResult.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Guards against overlapping create requests: true from just before the web call until one of
     * its callbacks runs. Being a boxed Boolean, it is null until onCreateView sets it, and
     * createAccount unboxes it, so createAccount must not run before the view exists.
     */
    private Boolean callInProgress;

    private EditText firstnameText;
    private EditText lastnameText;
    private EditText phoneText;
    private EditText address1Text;
    private EditText address2Text;
    private EditText emailText;
    private EditText emailConfirmText;
    private EditText passwordText;
    private EditText passwordConfirmText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        firstnameText = (EditText)view.findViewById(R.id.firstname_edittext);
        lastnameText = (EditText)view.findViewById(R.id.lastname_edittext);
        phoneText = (EditText)view.findViewById(R.id.phone_edittext);
        address1Text = (EditText)view.findViewById(R.id.address1_edittext);
        address2Text = (EditText)view.findViewById(R.id.address2_edittext);
        emailText = (EditText)view.findViewById(R.id.email_edittext);
        emailConfirmText = (EditText)view.findViewById(R.id.confirm_email_edittext);
        passwordText = (EditText)view.findViewById(R.id.password_edittext);
        passwordConfirmText = (EditText)view.findViewById(R.id.confirm_password_edittext);

        // Reset on every view creation, so a rebuilt view starts with no request pending.
        this.callInProgress = false;

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the create action never appears.
        setHasOptionsMenu(true);
        getWelvirixActivity().toggleTopLeftBackButton(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Only the create action is handled here; any other item id goes to the superclass, and
        // its return value is passed on.
        switch (item.getItemId()) {
            case R.id.action_create:
                createAccount();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public boolean validateForm() {
        boolean ok = false;
        if(TextUtils.isEmpty(this.firstnameText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.lastnameText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.emailText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.emailConfirmText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.passwordText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.passwordConfirmText.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(!this.emailText.getText().toString().equals(this.emailConfirmText.getText().toString())) {
            Toast.makeText(this.getActivity(), R.string.createaccount_alert_mail_mismatch_message, Toast.LENGTH_LONG).show();
        } else if(!this.passwordText.getText().toString().equals(this.passwordConfirmText.getText().toString())) {
            Toast.makeText(this.getActivity(), R.string.common_password_mismatch_toast, Toast.LENGTH_LONG).show();
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onAccountCreated(LoginQuery loginQuery);
    }

    /**
     * Does nothing while a request is pending or when the form fails validation. Otherwise it
     * copies the current field text into an AccountQuery, marks the request as pending and hands
     * the query to WebProxy; the outcome arrives later in the ICallback.
     */
    public void createAccount() {
        if (!this.callInProgress) {
            // Validate, then retrieve the values
            if (this.validateForm()) {
                final AccountQuery accountQuery = new AccountQuery();
                accountQuery.setFirstName(this.firstnameText.getText().toString());
                accountQuery.setLastName(this.lastnameText.getText().toString());
                accountQuery.setAddress1(this.address1Text.getText().toString());
                accountQuery.setAddress2(this.address2Text.getText().toString());
                accountQuery.setPhoneNumber(this.phoneText.getText().toString());
                accountQuery.setEmail(this.emailText.getText().toString());
                accountQuery.setPassword(this.passwordText.getText().toString());
                // Set only after validation passes, so a rejected form never leaves the guard
                // stuck at true.
                this.callInProgress = true;

                // Create the account
                WebProxy webProxy = new WebProxy(this.getWelvirixActivity());
                webProxy.createAccount(accountQuery, new ICallback() {
                    @Override
                    public void onResult(CallResponse result) {

                        // 409 (HTTP Conflict) is the only code treated as a failure here; every
                        // other response delivered to onResult follows the success branch.
                        if (result.getResponseCode() == 409) {
                            // Account already exists
                            Toast.makeText(getActivity(), R.string.createaccount_alert_fail1_message, Toast.LENGTH_LONG).show();
                        } else {
                            // Success: return the credentials to the calling activity
                            LoginQuery loginQuery = new LoginQuery();
                            // The credentials are read again from the fields at reply time, not
                            // from accountQuery.
                            loginQuery.setLogin(emailText.getText().toString());
                            loginQuery.setPassword(passwordText.getText().toString());

                            Intent returnIntent = new Intent();
                            // The result extras use the keys "user" and "password"; whoever reads
                            // the result must use these same keys.
                            returnIntent.putExtra("user", loginQuery.getLogin());
                            returnIntent.putExtra("password", loginQuery.getPassword());
                            // The result is set before backPressed runs, so it is already in place
                            // when the activity goes back.
                            getWelvirixActivity().setResult(Activity.RESULT_OK, returnIntent);
                            getWelvirixActivity().backPressed();
                        }

                        // Cleared after both outcomes, so after a 409 the user can change the
                        // email and press create again.
                        callInProgress = false;
                    }

                    @Override
                    public void onError(int errorCode) {
                        // errorCode is not inspected; every error reported here shows the same
                        // toast and re-enables the create action.
                        Toast.makeText(getActivity(), R.string.createaccount_alert_fail, Toast.LENGTH_LONG).show();
                        callInProgress = false;
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener, or attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to an activity it has left.
        mListener = null;
    }
}
