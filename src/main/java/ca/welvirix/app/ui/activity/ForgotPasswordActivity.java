/*
 * Screen that shows the activity_forgot_password layout and places a ForgotPasswordFragment in its
 * root container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.ForgotPasswordFragment;

public class ForgotPasswordActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        mRoot = (ViewGroup) findViewById(R.id.forgot_password_fragment_root);
        // A null bundle means first creation. On recreation the fragment manager brings back the
        // existing fragment, so nothing is added.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new ForgotPasswordFragment()).commit();
    }
}
