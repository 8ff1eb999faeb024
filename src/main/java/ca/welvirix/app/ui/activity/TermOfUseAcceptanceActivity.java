/*
 * Asks the user to accept the terms of use. Accept records acceptance through the application
 * object and then closes the screen, while Decline only closes it. The back button is overridden
 * to do nothing, so back cannot dismiss this screen.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.welvirix.app.R;

public class TermOfUseAcceptanceActivity extends WelvirixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use_acceptance);

        Button btnAccept = (Button) findViewById(R.id.button_accept);
        Button btnDecline = (Button) findViewById(R.id.button_decline);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is recorded before finish, so it is already stored when the screen
                // closes.
                getWelvirixApplication().onAcceptTermOfUse();
                finish();
            }
        });
        // No choice is recorded on decline.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Disable "back" button for the Terms of use page
    }
}
