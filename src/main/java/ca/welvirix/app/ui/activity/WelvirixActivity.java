/*
 * Base screen for the app's activities. onCreate locks portrait, colors the status bar and puts a
 * centered custom title in the action bar, and setTitle writes into that title. The back key and
 * the action-bar home arrow both go through backPressed, which pops the fragment back stack before
 * finishing. While resumed, the activity registers with the application as current, listens for
 * "WelvirixNotification" broadcasts to show a banner that opens KitListActivity, and runs the
 * AlertHelper state checks. An "IsLocked" preference is set in onStop and cleared in onPause,
 * which lets onResume detect a return from the background.
 */
package ca.welvirix.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;
import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.gcm.NotificationHelper;
import ca.welvirix.app.services.utils.AlertHelper;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;

public class WelvirixActivity extends Activity {

    public View decorView;
    /**
     * Container whose id navigateTo replaces; this class never assigns it, so it must be set
     * before navigateTo is called.
     */
    ViewGroup mRoot;
    ActionBar actionBar;
    /**
     * Assigned by setupActionBar during onCreate; setTitle writes to it, so setTitle relies on
     * onCreate having run.
     */
    TextView actionBarTitle;

    public ViewGroup getRoot() {
        return mRoot;
    }

    public WelvirixService getWelvirixService() {
        return getWelvirixApplication().getWelvirixService();
    }

    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final Window window = getWindow();
        decorView = getWindow().getDecorView();
        // Clearing translucent status and asking the window to draw system bar backgrounds lets
        // setStatusBarColor take effect; that call exists only from Lollipop, hence the version
        // check.
        window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        setupActionBar();
        // setupActionBar already enables the up arrow; the public toggle repeats it and lets
        // subclasses pass false later.
        toggleTopLeftBackButton(true);
    }



    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the hardware menu key keeps it from opening an options menu; other keys get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    public void toggleTopLeftBackButton(Boolean active) {
        getActionBar().setDisplayHomeAsUpEnabled(active);
    }


    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The up arrow reports android.R.id.home and is handled like the back key; super still
        // runs and supplies the return value.
        if (item.getItemId() == android.R.id.home)
            backPressed();
        return super.onOptionsItemSelected(item);
    }

    public void backPressed() {
        // Fragments added by navigateTo sit on the back stack, so back first undoes the last
        // navigation and finishes only when none remain.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // The kit list screen is never finished here, so back on its last fragment does
            // nothing.
            if (!(this instanceof KitListActivity)) {
                finish();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        actionBarTitle.setText(title);
    }

    /**
     * Registered only between onResume and onPause, so the banner appears on the activity the user
     * currently sees.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationHelper.ShowNotificationBanner(getActivity(), intent, onClickWrapper);
            // Sets the broadcast result code to RESULT_OK, which a sender of an ordered broadcast
            // can read back.
            setResultCode(Activity.RESULT_OK);
        }
    };

    OnClickWrapper onClickWrapper = new OnClickWrapper("OnClickBanner", new SuperToast.OnClickListener(){
        @Override
        public void onClick(View view, Parcelable token) {
            // The token is cast to Intent, so the banner must carry the received notification
            // Intent as its token.
            String kitId = ((Intent)token).getStringExtra("KitId");
            Intent notificationIntent = new Intent(getApplicationContext(), KitListActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            // CLEAR_TOP brings an existing KitListActivity forward and finishes the activities
            // above it; the kit id travels through the application field kitIdToOpen, not as an
            // extra.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getWelvirixApplication().kitIdToOpen = kitId;
            startActivity(notificationIntent);
        }
    });

    public void onResume(){
        super.onResume();
        getWelvirixApplication().setCurrentActivity(this);
        // Paired with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
        registerReceiver(notificationReceiver, new IntentFilter("WelvirixNotification"));
        if (!(this instanceof TermOfUseAcceptanceActivity)) {
            AlertHelper alertHelper = AlertHelper.getInstance(this);
            // Going from A to B runs A.onPause (false), B.onResume (reads false), then A.onStop
            // (true), so switches inside the app read false; backgrounding runs onPause then
            // onStop, so coming back reads true and resets the dismiss status.
            if (checkLockStatus()) {
                alertHelper.clearDismissStatus();
            }
            alertHelper.startCheckStateProcess();
        }
    }

    public void onPause(){
        super.onPause();
        unregisterReceiver(notificationReceiver);
        AlertHelper alertHelper = AlertHelper.getInstance(this);
        alertHelper.stopCheckStateProcess();
        setLockStatus(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setLockStatus(true);
    }

    public Activity getActivity() {
        return this;
    }

    public WelvirixApplication getWelvirixApplication() {
        return (WelvirixApplication) getApplication();
    }

    /**
     * Replaces whatever is in the root container and records the step under tag, so backPressed
     * can pop it.
     */
    public void navigateTo(Fragment fragment, String tag) {
        getFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(getRoot().getId(), fragment)
                .addToBackStack(tag)
                .commit();
    }



    private void setLockStatus(Boolean status){
        SharedPreferences sharedPreferences = getSharedPreferences("ApplicationStatus", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("IsLocked", status).apply();
    }

    private Boolean checkLockStatus(){
        SharedPreferences sharedPreferences = getSharedPreferences("ApplicationStatus", Context.MODE_PRIVATE);
        // Reads false when the key has never been written.
        return sharedPreferences.getBoolean("IsLocked", false);
    }

    public void setupActionBar() {
        //init action bar
        actionBar = getActionBar();
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        // Inflated with a null parent, so p decides its size: wrapped width, full action-bar
        // height, centered.
        View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_centered_title, null);
        actionBarTitle = (TextView ) viewActionBar.findViewById(R.id.actionbar_textview);

        actionBar.setCustomView(viewActionBar, p);
        actionBar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden so only the centered custom title shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);


    }

    public void hideActionBar(){
        //hide action bar
        ActionBar aBar = getActionBar();
        aBar.hide();
    }

    public void showActionBar(){
        //show action bar
        ActionBar aBar = getActionBar();
        aBar.show();
    }

    public void hideTaskBar(){
        //hide status bar, content goes full screen
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void hideKeyboard(){
        // Only when a view has focus:
        View v = this.getCurrentFocus();
        // With no focused view there is no window token to pass, and the keyboard is left as it
        // is.
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
