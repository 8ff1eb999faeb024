/*
 * Screen that hosts a CreateAccountFragment in its root container and acts as that fragment's
 * listener for the account-created event.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.services.queries.LoginQuery;
import ca.welvirix.app.ui.fragment.CreateAccountFragment;

public class CreateAccountActivity extends WelvirixActivity implements CreateAccountFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        mRoot = (ViewGroup) findViewById(R.id.create_account_fragment_root);
        // The fragment is added only on first creation, since the fragment manager restores it
        // after a configuration change.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new CreateAccountFragment()).commit();
    }

    /**
     * Satisfies the fragment's listener interface, and the created user is not used here.
     */
    @Override
    public void onAccountCreated(LoginQuery user)
    {
    }

}
