/*
 * Screen that shows the activity_edit_account layout and hosts an AccountFragment in its root
 * container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.AccountFragment;

public class AccountActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);
        // Skipped on recreation, because the fragment manager restores the fragment added earlier
        // and a second add would stack a duplicate.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new AccountFragment()).commit();
    }
}
