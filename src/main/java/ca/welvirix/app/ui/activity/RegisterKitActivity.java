package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.RegisterKitFragment;

public class RegisterKitActivity extends WelvirixActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_kit);

        // The action bar is hidden for the full-screen registration flow.
        actionBar.hide();

        // This snippet hides the system bars (if a user accesses anything on the screen at the bottom or side of the screen, you want to hide the system bars again on smaller devices)
        decorView = getWindow().getDecorView();
        // Re-hides the system bars whenever they reappear.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                hideTaskBar();
            }
        });

        mRoot = (ViewGroup) findViewById(R.id.register_kit_fragment_root);
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new RegisterKitFragment()).commit();
    }

    @Override
    public void onResume(){
        super.onResume();
        hideTaskBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideTaskBar();
    }
}
