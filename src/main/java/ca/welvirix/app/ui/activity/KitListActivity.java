package ca.welvirix.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.KitListFragment;

public class KitListActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_list);
        mRoot = (ViewGroup) findViewById(R.id.kit_list_fragment_root);
        // A tapped push notification names the kit to open once the list has loaded.
        if (getIntent().getStringExtra("KitId") != null)
            getWelvirixApplication().kitIdToOpen = getIntent().getStringExtra("KitId");

        if (savedInstanceState == null)
            addDefaultFragment();
    }

    /**
     * The checks run after every resume, not just on creation, so a logout or a new terms version
     * is caught on return.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Validate if user is still connected
        if (!getWelvirixApplication().isAuthenticated()) {
            // finish() does not stop this method, so the terms check below still runs.
            finish();
        }

        // Check if a TermOfUse must be show to the user
        if (getWelvirixApplication().mustShowTermOfUse()) {
            Intent intent = new Intent(this, TermOfUseAcceptanceActivity.class);
            startActivity(intent);
        }
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitListFragment()).commit();
    }
}
