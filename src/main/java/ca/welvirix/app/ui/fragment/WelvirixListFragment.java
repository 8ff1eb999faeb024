/*
 * Base list fragment that keeps a title string, which onResume applies to the host activity, and
 * that reaches the app service through that host cast to WelvirixActivity.
 */
package ca.welvirix.app.ui.fragment;

import android.app.ListFragment;
import android.os.Bundle;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.ui.activity.WelvirixActivity;

/**
 * List fragment that sets the hosting activity's title on each resume and assumes that activity is
 * a WelvirixActivity.
 */
public class WelvirixListFragment extends ListFragment {
	
	private String mActivityTitle;
	
	public void setActivityTitle(final String title) {
		this.mActivityTitle = title;
	}
	
	public WelvirixService getWelvirixService() {
		return this.getWelvirixActivity().getWelvirixService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An unset or empty title falls back to "Welvirix"; setActivityTitle must run before
		// resume to take effect.
		if(this.mActivityTitle != null && this.mActivityTitle.length() > 0)
			this.getWelvirixActivity().setTitle(this.mActivityTitle);
		else
			this.getWelvirixActivity().setTitle("Welvirix");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Throws ClassCastException if the host is another activity type, and returns null while the
	 * fragment is detached.
	 */
	public WelvirixActivity getWelvirixActivity() {
		return (WelvirixActivity) this.getActivity();
	}
}
