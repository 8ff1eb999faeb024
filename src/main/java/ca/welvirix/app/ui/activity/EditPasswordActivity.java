/*
 * Screen that shows the activity_edit_password layout and places an EditPasswordFragment in its
 * root container.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.EditPasswordFragment;

public class EditPasswordActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        mRoot = (ViewGroup) findViewById(R.id.edit_password_fragment_root);
        // Adds the fragment on first creation only, because a restored activity already has it
        // back from the fragment manager.
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new EditPasswordFragment()).commit();
    }
}
