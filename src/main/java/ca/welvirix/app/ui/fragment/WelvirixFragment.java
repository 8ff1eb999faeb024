package ca.welvirix.app.ui.fragment;

import android.app.Fragment;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.ui.activity.WelvirixActivity;

/**
 * Fragment that sets the hosting activity's title on each resume and assumes that activity is a
 * WelvirixActivity; the sibling of WelvirixListFragment.
 */
public class WelvirixFragment extends Fragment {

	private String mActivityTitle;

	/**
	 * Takes effect at the next onResume, not immediately.
	 */
	public void setActivityTitle(final String title) {
		this.mActivityTitle = title;
	}

	public WelvirixService getWelvirixService() {
		return this.getWelvirixActivity().getWelvirixService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An unset or empty title falls back to the app name rather than keeping the previous
		// screen's title.
		if(this.mActivityTitle != null && this.mActivityTitle.length() > 0)
			this.getWelvirixActivity().setTitle(this.mActivityTitle);
		else
			this.getWelvirixActivity().setTitle("Welvirix");
	}

	public WelvirixActivity getWelvirixActivity() {
		// Throws ClassCastException under any other activity. Before attach or after detach this
		// is null.
		return (WelvirixActivity) this.getActivity();
	}

	public int dpToPx(int dp) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 (4.5
		// rounds up).
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}
