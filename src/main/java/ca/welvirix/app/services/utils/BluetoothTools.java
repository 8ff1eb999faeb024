package ca.welvirix.app.services.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks what beacon scanning needs: a Bluetooth adapter that is on, and the coarse location
 * permission that BLE scans need from API 23.
 */
public class BluetoothTools {

    /**
     * Request code that onRequestPermissionsResult receives for this prompt. It must differ from
     * the location prompt's code.
     */
    public static final int PERMISSIONS_REQUEST_BLUETOOTH = 5142;

    public static boolean checkBluetoothAvailability() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means the device has no Bluetooth. An adapter that is present but off also
        // counts as unavailable.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean doesUserHavePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asked right after the location prompt, under a code of its own: LoggedOutActivity rebuilds
     * the login form for the location answer only.
     */
    public static void requestAuthorization(Activity activity) {
        // The answer arrives later in the activity's onRequestPermissionsResult, not as a return
        // value.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_BLUETOOTH);
    }
}
