/*
 * Inflates the terms-of-use layout and queues its title, which WelvirixFragment.onResume later
 * sets on the hosting activity, since onCreateView runs before onResume.
 */
package ca.welvirix.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.welvirix.app.R;

/**
 * Shows the terms of use.
 */
public class TermOfUseFragment extends WelvirixFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.term_of_use_title));
        return inflater.inflate(R.layout.fragment_term_of_use, container, false);
    }
}
