/*
 * Shows a kit activation form. The register button checks that the code field is not empty, wraps
 * the typed text in a RegisterKitRequestQuery and sends it through WebProxy.registerKit; the skip
 * button just goes back. addUnit disables the register button while the request runs, and every
 * outcome turns it back on: the result callback, the error callback, or the credentials exception.
 * On a result, the integer in the reply's "Result" field is mapped by
 * RegisterUnitReturnCode.lookup either to leaving the screen or to a specific toast.
 */
package ca.welvirix.app.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.queries.RegisterKitRequestQuery;

import org.json.JSONException;

public class RegisterKitFragment extends WelvirixFragment {

    /**
     * These views are bound in onCreateView, so addUnit and its callbacks may only run after the
     * view has been created.
     */
    private EditText txtActivationCode;
    private ImageButton btnRegisterUnit;
    private Button btnSkip;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_kit, container, false);

        this.txtActivationCode = (EditText) view.findViewById(R.id.activation_code_edittext);
        this.btnRegisterUnit = (ImageButton) view.findViewById(R.id.button_register_kit);
        this.btnSkip = (Button) view.findViewById(R.id.button_skip_registration);

        this.btnRegisterUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm shows its own toast on failure, so a rejected tap sends nothing and
                // needs no further message here.
                if(validateForm()) {
                    final RegisterKitRequestQuery registerKitRequestQuery = new RegisterKitRequestQuery();
                    // The code is sent exactly as typed, without trimming, so a field holding only
                    // spaces passes validation and reaches the server.
                    registerKitRequestQuery.setAuthorizationCode(txtActivationCode.getText().toString());
                    addUnit(registerKitRequestQuery);
                }
            }
        });

        this.btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWelvirixActivity().onBackPressed();
            }
        });

        setActivityTitle(getResources().getString(R.string.RegisterUnitController_title));

        return view;
    }

    public boolean validateForm(){
        boolean retcode = true;
        // TextUtils.isEmpty checks only for null or zero length, so "  " counts as filled in.
        if (TextUtils.isEmpty(this.txtActivationCode.getText())){
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            retcode = false;
        }
        return retcode;
    }

    private void addUnit(RegisterKitRequestQuery registerKitRequestQuery) {
        // Disabled so that a second tap cannot send another request while this one is pending.
        this.btnRegisterUnit.setEnabled(false);

        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        try {
            webProxy.registerKit(registerKitRequestQuery, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    // The button is re-enabled before the detach check so its state is restored
                    // even when the fragment has left its activity; the toasts and onBackPressed
                    // below need that activity.
                    btnRegisterUnit.setEnabled(true);
                    if (getActivity() == null) {
                        return;
                    }

                    // getInt throws JSONException if "Result" is missing or not a number; that
                    // path only prints a stack trace, so the user sees no message.
                    try {
                        // Read JSON result
                        final RegisterUnitReturnCode vehicleReturnCode =
                                RegisterUnitReturnCode.lookup(callResponse.getJSONObject().getInt("Result"));

                        // Result 2 and 3 share the refused message; for example, 0, 7 or -1 all
                        // become Unknown and show the unknown message.
                        if(vehicleReturnCode == RegisterUnitReturnCode.Accepted) {
                            // Go back
                            getWelvirixActivity().onBackPressed();
                        } else if (vehicleReturnCode == RegisterUnitReturnCode.Refused || vehicleReturnCode == RegisterUnitReturnCode.MaximumAuthorizations) {
                            // Toast with error message
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_refused_message, Toast.LENGTH_LONG).show();
                        } else if(vehicleReturnCode == RegisterUnitReturnCode.Expired) {
                            // Toast with error message
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_expired_message, Toast.LENGTH_LONG).show();
                        } else if (vehicleReturnCode == RegisterUnitReturnCode.AlreadyUsed) {
                            // Toast with error message
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_alreadyused_message, Toast.LENGTH_LONG).show();
                        } else {
                            // Toast with error message
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_unknown_message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int responseCode) {
                    // The response code is ignored, and every transport error shows the same
                    // generic alert.
                    btnRegisterUnit.setEnabled(true);
                    if (getActivity() == null) {
                        return;
                    }
                    // Toast with error message
                    Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            // No callback will ever run, so the button is enabled again here.
            e.printStackTrace();
            btnRegisterUnit.setEnabled(true);
            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * lookup matches by its own case labels rather than by value, so a new constant also needs a
     * new case there, or it will come back as Unknown.
     */
    enum RegisterUnitReturnCode {
        Unknown(0),
        Accepted(1),
        Refused(2),
        MaximumAuthorizations(3),
        Expired(4),
        AlreadyUsed(5);

        private int value;

        RegisterUnitReturnCode(int value) {
            this.value = value;
        }

        /**
         * For example, lookup(4) returns Expired and lookup(99) returns Unknown, so the method
         * never returns null.
         */
        public static RegisterUnitReturnCode lookup(int i) {
            switch(i) {
                case 1:
                    return RegisterUnitReturnCode.Accepted;
                case 2:
                    return RegisterUnitReturnCode.Refused;
                case 3:
                    return RegisterUnitReturnCode.MaximumAuthorizations;
                case 4:
                    return RegisterUnitReturnCode.Expired;
                case 5:
                    return RegisterUnitReturnCode.AlreadyUsed;
                case 0:
                default:
                    return RegisterUnitReturnCode.Unknown;
            }
        }
    }
}
