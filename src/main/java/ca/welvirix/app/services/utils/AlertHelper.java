/*
 * Watches Bluetooth, GPS location and network connectivity, and shows a persistent banner for
 * whichever is off. Touching the banner opens a dialog to fix or dismiss it. One shared instance
 * is kept through getInstance, which points it at the current activity. startCheckStateProcess
 * checks at once and then every 5 seconds through a Handler until stopCheckStateProcess; each
 * check either shows a banner or removes one that no longer applies. Only one banner shows at a
 * time, and a banner dismissed from its dialog stays hidden until clearDismissStatus.
 */
package ca.welvirix.app.services.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import ca.welvirix.app.R;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.michaelflisar.lumberjack.L;

public class AlertHelper {

    static final String TAG = AlertHelper.class.getSimpleName();

    /**
     * Runs a check and reschedules itself 5000 ms later. The null check ends the loop once
     * stopCheckStateProcess has cleared the handler.
     */
    Runnable checkAllStatesRunnable = new Runnable() {
        @Override
        public void run() {
            if (taskHandler != null) {
                checkAllStates();
                taskHandler.postDelayed(this, 5000);
            }
        }
    };
    /**
     * At most one of these three banners is non-null at a time, because a banner is created only
     * when anyBannerActive reports none.
     */
    private SuperCardToast superCardToastBluetooth;
    private SuperCardToast superCardToastLocation;
    private SuperCardToast superCardToastInternet;
    /**
     * Set when the user dismisses a banner from its dialog. While true, that banner is not shown
     * again, until clearDismissStatus resets all three.
     */
    private Boolean dismissBluetoothBanner = false;
    private Boolean dismissLocationBanner = false;
    private Boolean dismissInternetBanner = false;
    private Activity context;
    private Handler taskHandler;

    private static AlertHelper mInstance = null;

    /**
     * Creates the instance on the first call. Later calls only swap in the new activity, so
     * banner, dismiss and timer state carry over between activities.
     */
    public static AlertHelper getInstance(Activity newContext){
        if(mInstance == null)
        {
            mInstance = new AlertHelper(newContext);
        }
        else
        {
            mInstance.setContext(newContext);
        }
        return mInstance;
    }

    public AlertHelper(Activity context) {
        this.context = context;
    }

    /**
     * Later checks, banners and dialogs use this activity; banners already on screen were built on
     * the previous one.
     */
    public void setContext(Activity context){
        this.context = context;
    }

    public void clearDismissStatus(){
        dismissBluetoothBanner = false;
        dismissLocationBanner = false;
        dismissInternetBanner = false;
    }

    /**
     * Removes any banners first, so the check that follows recreates them on the current activity.
     * A second call while the loop runs starts no extra loop, because the handler is created only
     * when null. new Handler() binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the UI thread.
     */
    public void startCheckStateProcess(){
        if (superCardToastBluetooth!=null) {
            superCardToastBluetooth.dismiss();
            superCardToastBluetooth = null;
        }
        if (superCardToastLocation!=null) {
            superCardToastLocation.dismiss();
            superCardToastLocation = null;
        }
        if (superCardToastInternet!=null) {
            superCardToastInternet.dismiss();
            superCardToastInternet = null;
        }
        checkAllStates();
        if (taskHandler==null) {
            taskHandler = new Handler();
            taskHandler.postDelayed(checkAllStatesRunnable, 5000);
        }
    }

    /**
     * Removes the pending run; nulling the handler lets a later startCheckStateProcess create a
     * fresh one.
     */
    public void stopCheckStateProcess(){
        if (taskHandler!=null){
            taskHandler.removeCallbacks(checkAllStatesRunnable);
            taskHandler = null;
        }
    }

    /**
     * The call order sets priority. With Bluetooth off and no connection, the Bluetooth banner
     * shows, and the internet banner waits for a later pass after it is gone.
     */
    private void checkAllStates() {
        L.d("checkAllStates");
        checkBluetoothState();
        checkLocationState();
        checkInternetState();
    }

    /**
     * A device with no adapter is treated the same as Bluetooth being switched off.
     */
    private void checkBluetoothState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            showBluetoothBanner();
        } else {
            if (superCardToastBluetooth!=null) {
                superCardToastBluetooth.dismiss();
                superCardToastBluetooth = null;
            }
        }
    }

    private void checkLocationState() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone still counts as off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationBanner();
        } else {
            if (superCardToastLocation!=null) {
                superCardToastLocation.dismiss();
                superCardToastLocation = null;
            }
        }
    }

    private void checkInternetState() {
        // When Connectivity.isConnected reports true, any internet banner is removed.
        if (!Connectivity.isConnected(context)){
            showInternetBanner();
        }else{
            if (superCardToastInternet!=null) {
                superCardToastInternet.dismiss();
                superCardToastInternet = null;
            }
        }
    }

    /**
     * The dialog ignores back and outside taps, so only a button closes it. Enable asks the
     * adapter to switch on but leaves the banner up; a later periodic check removes the banner
     * once the adapter reports enabled.
     */
    private void showBluetoothAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.alert_bluetooth_message))
                .setTitle(context.getString(R.string.alert_bluetooth_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                        // Devices without Bluetooth have no adapter
                        if (mAdapter != null) {
                            mAdapter.enable();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (superCardToastBluetooth != null) {
                            // Marks the banner dismissed so later checks keep it hidden until
                            // clearDismissStatus.
                            dismissBluetoothBanner = true;
                            superCardToastBluetooth.dismiss();
                            superCardToastBluetooth = null;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.alert_location_message))
                .setTitle(context.getString(R.string.alert_location_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_opensettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system location settings. The banner stays until a later check
                        // sees GPS enabled.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (superCardToastLocation != null) {
                            dismissLocationBanner = true;
                            superCardToastLocation.dismiss();
                            superCardToastLocation = null;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showInternetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.alert_internet_message))
                .setTitle(context.getString(R.string.alert_internet_title))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (superCardToastInternet != null) {
                            dismissInternetBanner = true;
                            superCardToastInternet.dismiss();
                            superCardToastInternet = null;
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.alert_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gate used by all three show methods to keep a single banner on screen.
     */
    private Boolean anyBannerActive() {
        if (superCardToastBluetooth != null) return true;
        if (superCardToastLocation != null) return true;
        if (superCardToastInternet != null) return true;
        return false;
    }

    private void showBluetoothBanner() {
        // Shows nothing while another banner is up or this one was dismissed. Because the check
        // repeats every 5 seconds, the banner appears on a later pass once those clear.
        if (!anyBannerActive() && !dismissBluetoothBanner) {
            superCardToastBluetooth = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastBluetooth.setText(context.getString(R.string.alert_bluetooth_banner_message));
            superCardToastBluetooth.setDuration(999999);
            superCardToastBluetooth.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            superCardToastBluetooth.setBackground(SuperToast.Background.RED);
            superCardToastBluetooth.setTextColor(Color.WHITE);
            // Touch-down opens the dialog and consumes the event; other actions return false and
            // pass through.
            superCardToastBluetooth.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                        showBluetoothAlert();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            superCardToastBluetooth.show();
        }
    }

    private void showLocationBanner() {
        if (!anyBannerActive() && !dismissLocationBanner) {
            superCardToastLocation = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastLocation.setText(context.getString(R.string.alert_location_banner_message));
            superCardToastLocation.setDuration(999999);
            superCardToastLocation.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            // Built like the Bluetooth banner, but with a gray background and the location
            // message.
            superCardToastLocation.setBackground(SuperToast.Background.GRAY);
            superCardToastLocation.setTextColor(Color.WHITE);
            superCardToastLocation.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                        showLocationAlert();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            superCardToastLocation.show();
        }
    }

    private void showInternetBanner() {
        if (!anyBannerActive() && !dismissInternetBanner) {
            superCardToastInternet = new SuperCardToast(context, SuperToast.Type.STANDARD, Style.getStyle(Style.RED, SuperToast.Animations.POPUP));
            superCardToastInternet.setText(context.getString(R.string.alert_internet_banner_message));
            superCardToastInternet.setDuration(999999);
            superCardToastInternet.setIcon(SuperToast.Icon.Light.INFO, SuperToast.IconPosition.LEFT);
            // An orange background marks the internet banner; the rest matches the other two.
            superCardToastInternet.setBackground(SuperToast.Background.ORANGE);
            superCardToastInternet.setTextColor(Color.WHITE);
            superCardToastInternet.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                        showInternetAlert();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            superCardToastInternet.show();
        }
    }
}
