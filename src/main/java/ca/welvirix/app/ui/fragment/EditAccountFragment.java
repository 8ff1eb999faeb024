/*
 * Shows the signed-in user's profile for editing: it loads the profile from the server through
 * WebProxy.getUserInfos when the view is built and sends changes through updateUser when the save
 * action is chosen. The host activity must implement both WebsiteToUseListener, which supplies and
 * stores the spinner's selected index, and OnFragmentInteractionListener. A hidden block of test
 * options, with buttons that open LogsActivity and email all logs, becomes visible only when the
 * loaded second address line equals TEST_OPTIONS_ACTIVATION_VALUE. On a successful save, the
 * entered values go back to the activity as result extras and the fragment goes back.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.queries.UpdateUserQuery;
import ca.welvirix.app.services.utils.LogHelper;
import ca.welvirix.app.ui.activity.LogsActivity;
import ca.welvirix.app.ui.listener.WebsiteToUseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountFragment extends WelvirixFragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Host activity seen as the store of the website index; it is read when the test options stay
     * hidden and written on every save that passes validation.
     */
    private WebsiteToUseListener websiteToUseListener;
    private EditText firstname;
    private EditText lastname;
    private EditText address1;
    private EditText address2;
    /**
     * Its position (0, 1 or 2, in the order fillSpinner adds the labels) is the value exchanged
     * with websiteToUseListener.
     */
    private Spinner spinner;
    private EditText phone;
    private Button button_bluetooth_logs;
    private Button button_send_logs;
    private LinearLayout linear_layout_test_options;
    /**
     * Compared with exact, case-sensitive equality against the second address line once the
     * profile has loaded.
     */
    final static String TEST_OPTIONS_ACTIVATION_VALUE = "$TestOptions$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);

        firstname = (EditText) view.findViewById(R.id.firstname_edittext);
        lastname = (EditText) view.findViewById(R.id.lastname_edittext);
        address1 = (EditText) view.findViewById(R.id.address1_edittext);
        address2 = (EditText) view.findViewById(R.id.address2_edittext);
        phone = (EditText) view.findViewById(R.id.phone_edittext);
        spinner = (Spinner) view.findViewById(R.id.spinner_website_to_use);

        linear_layout_test_options = (LinearLayout) view.findViewById(R.id.linear_layout_test_options);
        button_bluetooth_logs = (Button) view.findViewById(R.id.button_bluetooth_logs);
        button_send_logs = (Button) view.findViewById(R.id.button_send_logs);

        // Only starts the asynchronous load. The fields are filled later by its callback, so they
        // can still be empty when the view is first shown.
        fillAccountInfos();

        fillSpinner(spinner);

        // Needed for the save item to be created and for onOptionsItemSelected to receive it.
        setHasOptionsMenu(true);

        button_bluetooth_logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LogsActivity.class);
                startActivity(intent);
            }
        });

        button_send_logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emails every log through LogHelper's shared instance, with the host activity
                // passed both to obtain the instance and to send.
                LogHelper.getInstance(getWelvirixActivity()).emailAllLogs(getWelvirixActivity());
            }
        });


        return view;
    }

    /**
     * Called only from the load callback, so it tests the second address line the server returned.
     * For example, an Address2 of "$TestOptions$" shows the block, while any other value hides it.
     */
    private void refreshTestOptionsVisibility(){
        if(address2.getText().toString().equals(TEST_OPTIONS_ACTIVATION_VALUE)){
            linear_layout_test_options.setVisibility(View.VISIBLE);
        } else {
            linear_layout_test_options.setVisibility(View.GONE);
            //make sure we use the value on the website
            int selectedWebsite = websiteToUseListener.getWebsiteToUse();
            // In the visible branch no selection is set, so the spinner keeps the position it
            // already had instead of the stored one.
            spinner.setSelection(selectedWebsite);
        }
    }

    /**
     * Adds three fixed labels whose positions 0, 1 and 2 are the indices passed to and from
     * websiteToUseListener, so reordering or inserting labels changes what a stored index selects.
     */
    private void fillSpinner(Spinner spinner) {
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add("01 & 02");
        spinnerArray.add("01");
        spinnerArray.add("02");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this.getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_save, menu);
    }

    /**
     * Requests the profile and, when the reply arrives, copies its FirstName, LastName, Address,
     * Address2 and PhoneNumber values into the matching fields. getString throws when a key is
     * absent; filling then stops at that field, refreshTestOptionsVisibility is skipped and the
     * exception is only printed. A MissingCredentialsException thrown by the call itself shows the
     * same toast as an error reported through onError.
     */
    private void fillAccountInfos(){
        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        try {
            webProxy.getUserInfos(new ICallback() {
                @Override
                public void onResult(CallResponse result) {


                    JSONObject userInfo = result.getJSONObject();
                    try {
                        firstname.setText(userInfo.getString("FirstName"));
                        lastname.setText(userInfo.getString("LastName"));
                        address1.setText(userInfo.getString("Address"));
                        address2.setText(userInfo.getString("Address2"));
                        phone.setText(userInfo.getString("PhoneNumber"));

                        refreshTestOptionsVisibility();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // The reply can arrive after the fragment has left its activity; the toast is
                    // skipped then.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the first and last names are required; address, phone and spinner are accepted as they
     * are. Returns false with one toast at the first empty required field.
     */
    public boolean validateForm() {
        boolean ok = false;
        if(TextUtils.isEmpty(this.firstname.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(this.lastname.getText())) {
            Toast.makeText(this.getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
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
        public void onAccountUpdated(UpdateUserQuery updateUserQuery);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts use the same activity, so it must implement WebsiteToUseListener and
            // OnFragmentInteractionListener; if either cast fails, a ClassCastException naming the
            // activity is rethrown.
            websiteToUseListener = (WebsiteToUseListener) activity;
            mListener = (OnFragmentInteractionListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared here.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Save is the only item handled; others go to the superclass, and its answer is
            // returned.
            case R.id.action_save:
                this.saveUserInfo();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Validates the form, then copies the five text fields into an UpdateUserQuery and sends it
     * through WebProxy. An invalid form sends nothing and leaves the stored website index
     * untouched.
     */
    private void saveUserInfo(){

        if(this.validateForm()){
            final UpdateUserQuery updateUserQuery = new UpdateUserQuery();
            updateUserQuery.setFirstName(this.firstname.getText().toString());
            updateUserQuery.setLastName(this.lastname.getText().toString());
            updateUserQuery.setAddress1(this.address1.getText().toString());
            updateUserQuery.setAddress2(this.address2.getText().toString());
            updateUserQuery.setPhoneNumber(this.phone.getText().toString());
            // Stored right away through the listener rather than sent in the query, so the chosen
            // index is kept even when the update later fails or credentials are missing.
            websiteToUseListener.setWebsiteToUse(spinner.getSelectedItemPosition());

            WebProxy webProxy = new WebProxy(getWelvirixActivity());
            try {
                webProxy.updateUser(updateUserQuery, new ICallback() {
                    @Override
                    public void onResult(CallResponse result) {
                        // The screen may have been left before the reply came; there is nothing
                        // left to hand the result to.
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent();
                        // The result extras carry the values that were sent, not values returned
                        // by the server, under the keys firstname, lastname, phone, address1 and
                        // address2.
                        intent.putExtra("firstname", updateUserQuery.getFirstName());
                        intent.putExtra("lastname", updateUserQuery.getLastName());
                        intent.putExtra("phone", updateUserQuery.getPhoneNumber());
                        intent.putExtra("address1", updateUserQuery.getAddress1());
                        intent.putExtra("address2", updateUserQuery.getAddress2());

                        // Set before going back, so the result is in place when the activity
                        // leaves this screen.
                        getWelvirixActivity().setResult(Activity.RESULT_OK, intent);

                        Toast.makeText(getActivity(), R.string.editaccount_update_success_message, Toast.LENGTH_LONG).show();
                        getWelvirixActivity().onBackPressed();
                    }

                    @Override
                    public void onError(int errorCode) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.editaccount_update_fail_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                // Missing credentials are reported with the same toast as a failed update.
                Toast.makeText(getActivity(), R.string.editaccount_update_fail_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
