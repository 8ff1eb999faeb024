/*
 * Shows the signed-in user's account details fetched through WebProxy. It offers buttons to change
 * the password, read the terms of use, open help and log out, plus an edit action in the options
 * menu. onCreateView binds the text views and then starts the fetch; the fetch callback stores the
 * JSON in mUserInfo and fills the views through fillAccountInfos. When the edit screen returns
 * RESULT_OK, onActivityResult copies its extras into the same mUserInfo and refills the views from
 * it instead of fetching again.
 */
package ca.welvirix.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.ui.activity.EditAccountActivity;
import ca.welvirix.app.ui.activity.EditPasswordActivity;
import ca.welvirix.app.ui.activity.HelpCenterActivity;
import ca.welvirix.app.ui.activity.LoggedOutActivity;
import ca.welvirix.app.ui.activity.TermOfUseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends WelvirixFragment {

    /**
     * Request code that pairs the startActivityForResult call in editAccount with the check in
     * onActivityResult.
     */
    public static int REQUEST_EDIT_ACCOUNT = 1;
    /**
     * Local copy of the account fields, shared by the fetch callback, onActivityResult and
     * fillAccountInfos.
     */
    private JSONObject mUserInfo = new JSONObject();
    private TextView firstname_textview;
    private TextView lastname_textview;
    private TextView address1_textview;
    private TextView address2_textview;
    private TextView phone_textview;
    private TextView appVersion;

    public AccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        firstname_textview = (TextView) rootView.findViewById(R.id.firstname_show_account_textview);
        lastname_textview = (TextView) rootView.findViewById(R.id.lastname_show_account_textview);
        address1_textview = (TextView) rootView.findViewById(R.id.address1_show_account_textview);
        address2_textview = (TextView) rootView.findViewById(R.id.address2_show_account_textview);
        phone_textview = (TextView) rootView.findViewById(R.id.phone_show_account_textview);
        appVersion = (TextView) rootView.findViewById(R.id.about_app_version);

        Button buttonEditPassword = (Button) rootView.findViewById(R.id.button_change_password);

        Button buttonLogOut = (Button) rootView.findViewById(R.id.button_logout);

        Button buttonTermOfUse = (Button) rootView.findViewById(R.id.button_term_of_use);

        Button buttonHelpCenter = (Button) rootView.findViewById(R.id.button_help_center);

        buttonEditPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent;

                myIntent = new Intent(getWelvirixActivity(), EditPasswordActivity.class);
                myIntent.putExtra("forgot-password", false);
                startActivity(myIntent);
            }
        });

        buttonTermOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent;

                myIntent = new Intent(getWelvirixActivity(), TermOfUseActivity.class);

                startActivity(myIntent);
            }
        });

        buttonLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout state is cleared before the logged-out screen starts. finish() then
                // removes this activity, so back navigation cannot return to the account screen.
                getWelvirixActivity().getWelvirixApplication().onLogout();
                Intent myIntent = new Intent(getWelvirixActivity(), LoggedOutActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                getWelvirixActivity().finish();
            }
        });

        buttonHelpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent;

                myIntent = new Intent(getWelvirixActivity(), HelpCenterActivity.class);

                startActivity(myIntent);
            }
        });

        // The fetch starts only after every text view is bound, because its callback writes into
        // them.
        setHasOptionsMenu(true);
        loadAccountInfo();
        return rootView;

    }

    private void loadAccountInfo() {
        // The request is asynchronous, so the views stay unfilled until onResult runs.
        WebProxy proxy = new WebProxy(getWelvirixActivity());
        try {
            proxy.getUserInfos(new ICallback() {
                @Override
                public void onResult(CallResponse result) {
                    // mUserInfo stays empty until this succeeds, and onActivityResult writes into
                    // it.
                    mUserInfo = result.getJSONObject();
                    fillAccountInfos();
                }

                @Override
                public void onError(int statusCode) {
                    // The response can arrive after the fragment is detached; getActivity() is
                    // then null, and no toast can be shown.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.useraccount_fetch_information_error_toast, Toast.LENGTH_LONG)
                            .show();
                }
            });
        } catch (MissingCredentialsException e) {
            // Reached when getUserInfos throws instead of calling back. The user sees the same
            // toast as for a failed fetch.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.useraccount_fetch_information_error_toast, Toast.LENGTH_LONG).show();
        }
    }

    private void fillAccountInfos() {

        // getString throws on the first missing key. Fields set before that key keep their new
        // text, later ones keep their old text, and the version line below is set in either case.
        try {
            firstname_textview.setText(mUserInfo.getString("FirstName"));
            lastname_textview.setText(mUserInfo.getString("LastName"));
            address1_textview.setText(mUserInfo.getString("Address"));
            address2_textview.setText(mUserInfo.getString("Address2"));
            phone_textview.setText(mUserInfo.getString("PhoneNumber"));
        } catch (JSONException e) {

            e.printStackTrace();
        }
        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append("Welvirix version: ").append("1.0.252");
        appVersion.setText(versionBuilder);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the edit item that onOptionsItemSelected routes to editAccount.
        inflater.inflate(R.menu.menu_simple_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                editAccount();
                handled = true;
                break;

            default:
                // Items other than edit go to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    private void editAccount() {
        Intent myIntent;

        myIntent = new Intent(getWelvirixActivity(), EditAccountActivity.class);
        startActivityForResult(myIntent, REQUEST_EDIT_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks are needed: a cancelled edit, or a result for another request, leaves the
        // shown data untouched. super is called in every case.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == REQUEST_EDIT_ACCOUNT) {

            try {
                // Each extra overwrites the key that fillAccountInfos reads (firstname to
                // FirstName, address1 to Address, and so on), so the screen reflects the edit
                // without a new server call.
                mUserInfo.put("FirstName", data.getStringExtra("firstname"));
                mUserInfo.put("LastName", data.getStringExtra("lastname"));
                mUserInfo.put("Address", data.getStringExtra("address1"));
                mUserInfo.put("Address2", data.getStringExtra("address2"));
                mUserInfo.put("PhoneNumber", data.getStringExtra("phone"));

            } catch (JSONException e) {

                e.printStackTrace();
            }
            fillAccountInfos();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
