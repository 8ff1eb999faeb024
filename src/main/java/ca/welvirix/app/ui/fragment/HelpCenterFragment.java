/*
 * Inflates the help-center layout and queues the screen's title. WelvirixFragment.onResume, which
 * runs after onCreateView, is what puts that title on the hosting activity.
 */
package ca.welvirix.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.welvirix.app.R;

/**
 * Shows the help text with the support address.
 */
public class HelpCenterFragment extends WelvirixFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.help_center_title));
        return inflater.inflate(R.layout.fragment_help_center, container, false);
    }
}
