/*
 * Lists the authorizations of the kit shown by the hosting KitActivity and lets the kit's owner
 * add or revoke them. onCreateView builds an empty list and wraps it in AuthorizationListAdapter.
 * Every onResume refetches the authorizations through WebProxy into that same list, and the
 * adapter shows the changes after notifyDataSetChanged. The IsOwner flag from the kit info hides
 * the add action for non-owners and controls each row's revoke button. Revoking asks for
 * confirmation, calls the server, and removes the row only when the call succeeds.
 */
package ca.welvirix.app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.ui.activity.KitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationListFragment extends WelvirixListFragment {

    /**
     * Backing list of the adapter. ArrayAdapter keeps this list reference, so clear, add and the
     * adapter's remove all change the same rows.
     */
    private List<JSONObject> authorizations = null;

    public AuthorizationListFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        // Must be created before the adapter, which wraps this instance and not a copy.
        authorizations = new ArrayList<JSONObject>();

        setListAdapter(getAuthorizationListAdapter());

        setHasOptionsMenu(true);
        setTitle();
        return view;
    }

    /**
     * Assumes the host is a KitActivity. Its kit info supplies CustomName, IsOwner and KitId to
     * this fragment.
     */
    private KitActivity getKitActivity() {
        return (KitActivity) getWelvirixActivity();
    }

    private void setTitle() {
        try {
            String kitName = getKitActivity().getKitInfo().getString("CustomName");
            // org.json's getString returns the text "null" for a JSON null, so a kit without a
            // custom name gets the default vehicle name. A missing key throws instead, and the
            // title is left unchanged.
            if (kitName != null && !kitName.equals("null"))
                setActivityTitle(kitName);
            else {
                setActivityTitle(getString(R.string.default_vehicle_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on every resume, not only when the view is created.
        getAuthorizations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_simple_add, menu);

        // Defaults to false, so a missing or unreadable IsOwner hides the add action.
        Boolean isOwner = false;
        try {
            isOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isOwner) {
            MenuItem menu_add_authorization = menu.findItem(R.id.action_add);
            if (menu_add_authorization != null) {
                menu_add_authorization.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The superclass result is ignored and every item is reported as handled. Only the add
        // item navigates, to GenerateAuthorizationFragment.
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case R.id.action_add:
                GenerateAuthorizationFragment generateAuthorizationFragment = new GenerateAuthorizationFragment();
                getWelvirixActivity().navigateTo(generateAuthorizationFragment, "GenerateAuthorizationFragment");
                break;
        }
        return true;
    }

    private ListAdapter getAuthorizationListAdapter() {
        return new AuthorizationListAdapter(getActivity(), R.layout.authorization_list_item, authorizations);
    }

    /**
     * The cast holds because onCreateView installs an AuthorizationListAdapter, which is an
     * ArrayAdapter<JSONObject>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayAdapter<JSONObject> getListAdapter() {
        return (ArrayAdapter<JSONObject>) super.getListAdapter();
    }

    private void getAuthorizations() {
        WebProxy proxy = new WebProxy(getWelvirixActivity());
        String kitId = null;
        try {
            kitId = getKitActivity().getKitInfo().getString("KitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            proxy.getKitAuthorizations(kitId, new ICallback() {
                @Override
                public void onResult(CallResponse result) {
                    // The list is emptied and the adapter notified at once, then refilled from the
                    // response array and notified again. If an element fails to parse, the rows
                    // added before it remain.
                    authorizations.clear();
                    getListAdapter().notifyDataSetChanged();
                    try {
                        for (int i = 0; i < result.getJSONArray().length(); i++) {
                            authorizations.add(result.getJSONArray().getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getListAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(int statusCode) {
                    // The callback can arrive after detachment. Otherwise a failed load shows a
                    // toast and closes the hosting activity.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        } catch (MissingCredentialsException e) {
            // Failing to start the request is handled like a failed load: a toast, then the
            // activity closes.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    class AuthorizationListAdapter extends ArrayAdapter<JSONObject> {

        private Context ctx;
        private LayoutInflater inflater;
        private int resourceId;

        public AuthorizationListAdapter(Context context, int resourceId, List<JSONObject> objects) {
            super(context, resourceId, objects);

            this.ctx = context;
            this.resourceId = resourceId;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View shownView;
            // Row views are recycled, so every text, visibility and listener below is set again on
            // each bind.
            if (convertView != null) {
                shownView = convertView;
            } else {
                shownView = inflater.inflate(resourceId, parent, false);
            }

            final JSONObject authorization = getItem(position);
            TextView label = (TextView) shownView.findViewById(android.R.id.text1);
            TextView textAuthType = (TextView) shownView.findViewById(android.R.id.text2);
            Button button_revoke = (Button) shownView.findViewById(R.id.button_authorization_revoke);
            try {

                final String id = authorization.getString("Id"), firstName = authorization.getString("FirstName"), lastName = authorization
                        .getString("LastName"), activationCode = authorization.getString("ActivationCode");
                // currentAccountIsOwner comes from the kit info, not the row, so it has the same
                // value for every row.
                Boolean activated = authorization.getBoolean("Activated"), owner = authorization.getBoolean("Owner"), canRevoke = authorization
                        .getBoolean("CanRevoke"), currentAccountIsOwner = getKitActivity().getKitInfo().getBoolean(
                        "IsOwner");

                // An activated authorization shows the holder's name. A pending one shows its
                // activation code, made selectable so the user can copy it.
                if (activated) {
                    label.setText(String.format("%s %s", firstName, lastName));
                    label.setTextIsSelectable(false);
                } else {
                    label.setText(activationCode);
                    label.setTextIsSelectable(true);
                }

                // The type line (owner or conductor voucher) appears only for pending
                // authorizations.
                textAuthType.setVisibility(activated ? View.GONE : View.VISIBLE);
                textAuthType.setText(owner ? getString(R.string.AuthorizationsTableViewController_voucher_owner)
                        : getString(R.string.AuthorizationsTableViewController_voucher_conductor));

                // INVISIBLE keeps the button's space in the layout for non-owners. The button is
                // enabled only when the row allows revoking and the current account owns the kit.
                button_revoke.setVisibility(currentAccountIsOwner ? View.VISIBLE : View.INVISIBLE);
                button_revoke.setEnabled(canRevoke && currentAccountIsOwner);

                button_revoke.setText(R.string.AuthorizationsTableViewController_revoke_button);
                button_revoke.setTag(position);
                // The listener captures this row's id and object. Setting it again on each bind
                // stops a recycled view from revoking the row it showed before.
                button_revoke.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        revoke(id, authorization);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return shownView;
        }

    }

    private void revoke(final String authorizationId, final JSONObject authorization) {
        // Nothing is sent until the user confirms. The negative button has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.AuthorizationsTableViewController_alert_revoke_title))
                .setMessage(getResources().getString(R.string.AuthorizationsTableViewController_alert_revoke_message))
                .setPositiveButton(getResources().getString(R.string.common_action_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebProxy proxy = new WebProxy(getWelvirixActivity());
                                try {
                                    proxy.revokeKitAuthorization(authorizationId, new ICallback() {
                                        @Override
                                        public void onResult(CallResponse result) {
                                            // The row is removed before the attachment check, so
                                            // the list updates even when no toast can be shown.
                                            // remove matches the same object that getView read
                                            // from the list.
                                            getListAdapter().remove(authorization);
                                            getListAdapter().notifyDataSetChanged();

                                            if (getActivity() == null) {
                                                return;
                                            }
                                            Toast.makeText(
                                                    getActivity(),
                                                    getResources()
                                                            .getString(
                                                                    R.string.AuthorizationsTableViewController_revoke_successfull_message),
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onError(int statusCode) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            Toast.makeText(
                                                    getActivity(),
                                                    getResources()
                                                            .getString(
                                                                    R.string.AuthorizationsTableViewController_revoke_error_message),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } catch (MissingCredentialsException e) {
                                    e.printStackTrace();
                                    // Failing to start the request gives the same message as a
                                    // server error, and the row stays in the list.
                                    Toast.makeText(getActivity(), R.string.AuthorizationsTableViewController_revoke_error_message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.common_action_no), null).show();
    }
}
