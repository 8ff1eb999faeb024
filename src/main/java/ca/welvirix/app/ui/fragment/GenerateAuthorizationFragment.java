/*
 * Shows an access-authorization code that the server generates for the kit whose JSON info the
 * hosting KitActivity holds. onCreateView binds the code field and button and sets the screen
 * title from the kit's custom name. generateCode reads the kit id from the same JSON and asks
 * WebProxy for a voucher. It then writes the returned code into the field.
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
import ca.welvirix.app.ui.activity.KitActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAuthorizationFragment extends WelvirixFragment {
    private EditText generatedCodeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_authorization, container, false);

        generatedCodeTextView = (EditText) view.findViewById(R.id.activation_code_edittext);
        Button generateCodeButton = (Button) view.findViewById(R.id.button_generate_authorization);

        generateCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateCode();
            }
        });

        setTitle();

        return view;
    }

    /**
     * Assumes the fragment is hosted by a KitActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private KitActivity getKitActivity(){
        return (KitActivity)getWelvirixActivity();
    }

    private void setTitle(){
        try {
            String kitName = getKitActivity().getKitInfo().getString("CustomName");
            // A JSON null can come back from getString as the text "null", so both forms fall back
            // to the default vehicle name; a missing key throws instead and leaves the title
            // unchanged.
            if(kitName == null || kitName.equals("null")){
                setActivityTitle(getString(R.string.default_vehicle_name));
            }else{
                setActivityTitle(kitName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void generateCode() {
        WebProxy webProxy = new WebProxy(getWelvirixActivity());

        // Stays null if "KitId" is missing from the kit info, and that null id is still passed to
        // the request.
        String kitId = null;
        try {
            kitId = getKitActivity().getKitInfo().getString("KitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.generateAccessAuthorizationVoucher(kitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // A 409 arrives here in onResult rather than onError, and it gets its own
                    // message instead of a code.
                    if(response.getResponseCode() == 409){
                        Toast.makeText(getActivity(), R.string.GenerateAccessCodeViewController_error409_message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            JSONObject data = response.getJSONObject();
                            String code = data.getString("Code");
                            generatedCodeTextView.setText(code);
                            // Made selectable so the user can copy the generated code out of the
                            // field.
                            generatedCodeTextView.setTextIsSelectable(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int responseCode) {
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
}
