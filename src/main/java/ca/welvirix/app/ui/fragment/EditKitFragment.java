/*
 * Edits one kit held by the hosting KitActivity, whose getKitInfo JSON object is the shared state:
 * the code reads the kit id, custom name and owner flag from it and writes back the name after a
 * successful save. The save action sends the custom name through WebProxy.updateKit. The delete
 * button leads through two confirmation dialogs to deleteKit, which removes the kit on the server,
 * empties its stored positions in SharedPreferences and finishes the activity. Other buttons open
 * the authorization list fragment, KitDetectionActivity with the kit JSON as text, and
 * HelpCenterActivity. Every kit access casts the host, so the fragment works only inside a
 * KitActivity.
 */
package ca.welvirix.app.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.KitPosition;
import ca.welvirix.app.services.queries.UpdateKitRequestQuery;
import ca.welvirix.app.services.utils.SharedPreferencesHelper;
import ca.welvirix.app.ui.activity.HelpCenterActivity;
import ca.welvirix.app.ui.activity.KitActivity;
import ca.welvirix.app.ui.activity.KitDetectionActivity;

import java.util.ArrayList;

import org.json.JSONException;

public class EditKitFragment extends WelvirixFragment {

    /**
     * Its text decides both what saveKitDetails sends and what the save callback writes back into
     * the kit JSON.
     */
    private EditText customNameTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_kit, container, false);

        customNameTextView = (EditText) view.findViewById(R.id.custom_name_edittext);
        Button btnViewAuthorizations = (Button) view.findViewById(R.id.view_authorizations_button);
        Button btnDeleteWelvirix = (Button) view.findViewById(R.id.delete_welvirix_button);
        Button btnHelpCenter = (Button) view.findViewById(R.id.help_center_button);
        Button btnScanRSSI = (Button) view.findViewById(R.id.scan_rssi);

        TextView personal_options_header = (TextView) view.findViewById(R.id.personal_options_header);
        TableLayout personal_options_table_layout = (TableLayout) view.findViewById(R.id.personal_options_table_layout);
        // The personal options header and table are hidden every time this view is built.
        personal_options_header.setVisibility(View.GONE);
        personal_options_table_layout.setVisibility(View.GONE);

        btnViewAuthorizations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = new AuthorizationListFragment();
                getWelvirixActivity().navigateTo(fragment, "AuthorizationListFragment");
            }
        });

        btnDeleteWelvirix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askQuestion();
            }
        });

        btnScanRSSI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), KitDetectionActivity.class);
                // The kit JSON travels as its string form under the key "kitInfo", not as an
                // object.
                intent.putExtra("kitInfo", getKitActivity().getKitInfo().toString()); // json

                startActivity(intent);
            }
        });

        btnHelpCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HelpCenterActivity.class);
                startActivity(intent);
            }
        });

        // Reads the kit JSON right away, so the host's kit info must be ready before this view is
        // built.
        loadKitDetails();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_save, menu);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard, which the name field may have opened, before the fragment
        // pauses.
        this.getWelvirixActivity().hideKeyboard();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                this.saveKitDetails();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Unchecked cast of the host; any host other than a KitActivity fails here with a
     * ClassCastException.
     */
    private KitActivity getKitActivity() {
        return (KitActivity)this.getWelvirixActivity();
    }

    /**
     * A JSONException, for example when CustomName is absent, leaves customName null and falls
     * through to the default name. The activity title is changed only when a real name is found,
     * so with the default name the title stays as it was.
     */
    private void loadKitDetails() {
        String customName = null;
        try {
            customName = getKitActivity().getKitInfo().getString("CustomName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The literal string "null" also counts as no name, because saveKitDetails stores it for a
        // cleared name.
        if (customName == null || customName.equals("null")) {
            customNameTextView.setText(R.string.default_vehicle_name);
        } else {
            customNameTextView.setText(customName);
            setActivityTitle(customName);
        }
    }

    /**
     * An empty field leaves the query's custom name unset rather than sending an empty string. If
     * KitId is missing from the kit JSON, the exception is only printed and the request is still
     * sent without setKitId having been called.
     */
    private void saveKitDetails() {
        UpdateKitRequestQuery updateKitRequestQuery = new UpdateKitRequestQuery();
        try {
            updateKitRequestQuery.setKitId(getKitActivity().getKitInfo().getString("KitId"));
            if (customNameTextView.getText().length() > 0) {
                updateKitRequestQuery.setCustomName(customNameTextView.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy webProxy = new WebProxy(this.getWelvirixActivity());
        try {
            webProxy.updateKit(updateKitRequestQuery, new ICallback() {
                @Override
                public void onResult(CallResponse result) {
                    // The reply can arrive after the fragment has left its activity; then neither
                    // the kit JSON nor the screen is touched.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        // The kit JSON changes only after the server accepts the update, so a
                        // failed save leaves the old name for loadKitDetails to show next time.
                        if (customNameTextView.getText().length() > 0) {
                            getKitActivity().getKitInfo().put("CustomName", customNameTextView.getText());
                        } else {
                            getKitActivity().getKitInfo().put("CustomName", "null");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getActivity(), R.string.KitDetailViewController_updated_kit_message, Toast.LENGTH_LONG).show();
                    // Goes back one step, unlike deleteKit, which finishes the whole activity.
                    getWelvirixActivity().onBackPressed();
                }

                @Override
                public void onError(int errorCode) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses the dialog texts by the kit's IsOwner flag. If the flag is missing, isOwner stays
     * false and the non-owner texts are used. Deletion runs only after Yes in the first dialog and
     * then Yes in a second dialog opened from the first one's click handler; No in either closes
     * it with no action.
     */
    public void askQuestion() {
        Boolean isOwner = false;

        try {
            isOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String title =  getResources().getString(R.string.RemoveUnitController_alert_Title);
        String message;
        String questionText;
        if (isOwner){
            message = getResources().getString(R.string.RemoveUnitController_message_owner);
            questionText = getResources().getString(R.string.RemoveUnitController_alert_Message);
        }
        else {
            message = getResources().getString(R.string.RemoveUnitController_message_notowner);
            questionText = getResources().getString(R.string.RemoveUnitController_alert_Message_notowner);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The second dialog is built on click, so its texts are resolved only when
                        // the first Yes is pressed.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.RemoveUnitController_alert_Remove))
                                .setMessage(questionText)
                                 .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        deleteKit();
                                    }
                                 })
                                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                                .show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                .show();
    }

    /**
     * Sends the delete request for the kit id in the kit JSON. Both readings of KitId happen
     * before the request goes out, the argument first and then the callback's field initializer,
     * so a JSONException from either is caught below and no request is sent.
     */
    public void deleteKit() {
        WebProxy webProxy = new WebProxy(this.getWelvirixActivity());
        try {
            webProxy.deleteKit(getKitActivity().getKitInfo().getString("KitId"), new ICallback() {
                // Captured when the callback is created, so onResult clears the positions for the
                // id that was sent even if the kit JSON changes meanwhile.
                final String kitId = getKitActivity().getKitInfo().getString("KitId");

                @Override
                public void onResult(CallResponse result) {
                    if (getActivity() == null) {
                        return;
                    }
                    String message = getResources().getString(R.string.RemoveUnitController_confirmation_message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    // Local positions are cleared only after the server confirms the deletion, and
                    // then the whole KitActivity finishes instead of going back one step.
                    clearPositionInMemory(kitId);
                    getWelvirixActivity().finish();
                }

                @Override
                public void onError(int errorCode) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Server errors and the two exceptions below all show the same short error
                    // message.
                    String message = getResources().getString(R.string.RemoveUnitController_error_message);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.RemoveUnitController_error_message, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.RemoveUnitController_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the KitPosition list stored under the kit id, empties it in place and writes the empty
     * list back under the same key. The key therefore stays in SharedPreferences, holding an empty
     * list.
     */
    public void clearPositionInMemory(String kitId) {
        SharedPreferencesHelper sharedPrefencesHelper = new SharedPreferencesHelper(getActivity());
        ArrayList<KitPosition> kitPositionsInMemory = sharedPrefencesHelper.getArrayListForKey(kitId, KitPosition.class);
        kitPositionsInMemory.clear();
        sharedPrefencesHelper.setArrayListForKey(kitId, kitPositionsInMemory);
    }
}
