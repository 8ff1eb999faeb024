/*
 * Screen that shows the activity_help_center layout and places a HelpCenterFragment in its root
 * container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.HelpCenterFragment;

public class HelpCenterActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);
        mRoot = (ViewGroup) findViewById(R.id.help_center_fragment_root);
        // Adds the fragment on first creation only, because the fragment manager restores it when
        // the activity is recreated.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new HelpCenterFragment()).commit();
    }
}
