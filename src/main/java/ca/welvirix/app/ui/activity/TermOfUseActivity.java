/*
 * Screen that shows the activity_term_of_use layout and places a TermOfUseFragment in its root
 * container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.TermOfUseFragment;

public class TermOfUseActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_use);
        mRoot = (ViewGroup) findViewById(R.id.term_of_use_fragment_root);
        // Adds the fragment on first creation only, because on recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new TermOfUseFragment()).commit();
    }
}
