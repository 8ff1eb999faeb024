/*
 * Screen that shows the activity_kit_detection layout and places a KitDetectionFragment in its
 * root container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.KitDetectionFragment;

public class KitDetectionActivity extends WelvirixActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_detection);
        mRoot = (ViewGroup) findViewById(R.id.kit_detection_fragment_root);
        // Adds the fragment on first creation only, because after recreation the fragment manager
        // has already restored it.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitDetectionFragment()).commit();
    }
}
