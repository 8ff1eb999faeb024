/*
 * Detects one kit by its authentication beacons through AltBeacon ranging and reports signal
 * strength to an IKitDetectionCallback. The constructor registers the object as a range notifier.
 * startDetectionForKitInfo stores the kit JSON and starts ranging a region built from the first
 * beacon's UUID; stopDetection stops that ranging and unregisters. Each ranged beacon whose Major
 * and Minor match a listed authentication beacon is reported at once and also collected, while
 * beginGroupCallback runs a Timer that reports the collected average RSSI every period and then
 * empties the collection. Every ranging result, matched or not, is also passed on to
 * BeaconsManager.
 */
package ca.welvirix.app.services.utils;

import android.os.RemoteException;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.callbacks.IKitDetectionCallback;
import ca.welvirix.app.services.models.BeaconInfo;

import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitDetectionHelper implements RangeNotifier {
    /**
     * Null until startDetectionForKitInfo runs, and while it is null nothing is reported to the
     * callback. It must hold an "AuthenticationBeacons" array.
     */
    private JSONObject kitInfo;

    private WelvirixService context;
    private IKitDetectionCallback callBack;
    private Region rangingRegion;

    private BeaconManager beaconManager;

    private Timer timer;
    /**
     * Serves both as the Timer period and as a switch: at 0 or less, nothing would be collected
     * for averaging. The constructor sets it to 5000.
     */
    private int groupDuration_1ms;
    /**
     * Written by the ranging callback and read and cleared on the Timer thread, so every access is
     * inside synchronized (groupBeacons).
     */
    private ArrayList<Beacon> groupBeacons;

    public KitDetectionHelper(WelvirixService context, IKitDetectionCallback callBack) {
        this.context = context;
        this.callBack = callBack;

        beaconManager = BeaconManager.getInstanceForApplication(this.context);
        beaconManager.addRangeNotifier(this);

        groupDuration_1ms = 5 * 1000;
        groupBeacons = new ArrayList<Beacon>();
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        for(Beacon beacon : beacons) {
            L.d("Ranged UUID: %s Major: %s Minor: %s RSSI: %s", beacon.getId1(), beacon.getId2(), beacon.getId3(), beacon.getRssi());

            // A zero RSSI is skipped, so it neither reaches the callback nor shifts the group sum
            // toward 0, the value callBackAverageInGroup treats as an empty group.
            if (this.kitInfo != null && isKitBeacon(beacon) && beacon.getRssi() != 0) {
                if (groupDuration_1ms > 0) {
                    synchronized (groupBeacons) {
                        groupBeacons.add(beacon);
                    }
                }

                if (this.callBack != null) {
                    this.callBack.onRangeKit(beacon.getRssi());
                }
            }
        }

        // Do not remove this!!!
        BeaconsManager beaconsManager = BeaconsManager.getInstance(context);
        // Runs on every callback, matched or not and even before detection starts, so
        // BeaconsManager keeps receiving all ranging results through this notifier.
        beaconsManager.didRangeBeaconsInRegion(beacons, region);
    }

    //region Kit beacon detection
    public void startDetectionForKitInfo(JSONObject kitInfo) {
        this.kitInfo = kitInfo;

        JSONObject jsonObject = null;
		try {
            // Only the first authentication beacon's UUID defines the ranged region. If the array
            // is missing or empty, the exception is printed and jsonObject stays null.
            jsonObject = kitInfo.getJSONArray("AuthenticationBeacons").getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.FillFromJsonObject(jsonObject);

        // Major and minor are null, which AltBeacon treats as wildcards, so every beacon with that
        // UUID is ranged and isKitBeacon does the Major/Minor filtering.
        rangingRegion = new Region(BeaconsManager.RangingType_Community,
                Identifier.fromUuid(beaconInfo.BeaconUUID), null, null);

        BeaconsManager beaconsManager = BeaconsManager.getInstance(context);
        beaconsManager.externalRangingStartForUUID(beaconInfo.BeaconUUID);
        beaconsManager.startRanging(beaconManager, rangingRegion);
    }

    public void stopDetection() {
        // Does nothing when detection was never started or has already been stopped.
        if (rangingRegion != null) {
            L.d("Stop ranging for UUID: %s", rangingRegion.getId1().toUuid());
            try {
                beaconManager.stopRangingBeaconsInRegion(rangingRegion);
            } catch (RemoteException e) {
                L.d("RemoteException when startRangingBeaconsInRegion: %s", e.getMessage());
                // Returns before clearing rangingRegion and before unregistering, so a later
                // stopDetection call tries again.
                return;
            }

            BeaconsManager beaconsManager = BeaconsManager.getInstance(context);
            beaconsManager.externalRangingStopForUUID(rangingRegion.getId1().toUuid());
            beaconsManager.stopRanging(beaconManager, rangingRegion);

            // Cleared so that a second call does nothing.
            rangingRegion = null;
            // A stopped helper gets no more ranging callbacks; a new start builds a new helper.
            beaconManager.removeRangeNotifier(this);
        }
    }
    //endregion

    //region inner helpers
    private Boolean isKitBeacon(Beacon beacon) {
        // Rebuilds a BeaconInfo for each listed beacon on every check and compares only Major and
        // Minor, since the ranged region already fixes the UUID. A JSONException counts as no
        // match.
        try {
            JSONArray jsBeacons = this.kitInfo.getJSONArray("AuthenticationBeacons");
            for (int i = 0; i < jsBeacons.length(); i++) {
                BeaconInfo authenticationBeacon = new BeaconInfo();
                authenticationBeacon.FillFromJsonObject(jsBeacons.getJSONObject(i));
                if ((beacon.getId2().toInt() == authenticationBeacon.Major.intValue()) && (beacon.getId3().toInt() == authenticationBeacon.Minor.intValue())) {
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    //endregion

    //region Group average signal strength
    public void beginGroupCallback() {
        // The null check keeps repeated calls from starting a second Timer.
        if (this.timer == null) {
            this.timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    callBackAverageInGroup();
                }
            };
            // A delay of 0 makes the first report run at once, usually with an empty group, so the
            // callback first receives 0. Later reports follow every groupDuration_1ms.
            this.timer.scheduleAtFixedRate(task, 0, groupDuration_1ms);
        }
    }

    public void stopGroupCallback() {
        synchronized (groupBeacons) {
            groupBeacons.clear();
        }

        if (this.timer != null) {
            // A cancelled Timer cannot be rescheduled, so it is dropped and beginGroupCallback
            // creates a new one.
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Runs on the Timer thread. An empty group sums to 0 and reports 0, which avoids dividing by
     * zero. Otherwise integer division truncates toward zero: for example, RSSIs -61 and -62 sum
     * to -123 and report -61.
     */
    private void callBackAverageInGroup() {
        int sumRSSI = 0;
        synchronized (groupBeacons) {
            for (Beacon beacon : groupBeacons) {
                sumRSSI += beacon.getRssi();
            }

            if (this.callBack != null) {
                L.d("AverageInGroup sumRSSI: %d", sumRSSI);
                this.callBack.averageBeaconInGroup(sumRSSI == 0 ? sumRSSI : sumRSSI / groupBeacons.size());
            }

            // The group is emptied even when no callback is set, so each period averages only the
            // beacons ranged since the previous run.
            groupBeacons.clear();
        }
    }
    //endregion

    //region Convert signal strength to percentage of proximity
    public int getPercentageOfProximity(int signalStrength) {
        // Maps an RSSI to 0 through 100. An input of 0 gives 0, -20 and above give 100, and 5-unit
        // bands down to -40 give fixed values from 99 to 96.
        int percent;

        if (signalStrength == 0) {
            percent = 0;
        } else if  (signalStrength >= -20) {
            percent = 100;
        } else if  (signalStrength <= -21 && signalStrength >= -25) {
            percent = 99;
        } else if  (signalStrength <= -26 && signalStrength >= -30) {
            percent = 98;
        } else if  (signalStrength <= -31 && signalStrength >= -35) {
            percent = 97;
        } else if  (signalStrength <= -36 && signalStrength >= -40) {
            percent = 96;
        } else {
            // Linear interpolation of the percentage inside the signal strength band
            int minSignal;
            int maxSignal;
            int maxPercent;
            if  (signalStrength <= -41 && signalStrength >= -45) {
                minSignal = -45;
                maxSignal = -41;
                percent = 93;
                maxPercent = 95;
            } else if  (signalStrength <= -46 && signalStrength >= -50) {
                minSignal = -50;
                maxSignal = -46;
                percent = 90;
                maxPercent = 92;
            } else if  (signalStrength <= -51 && signalStrength >= -55) {
                minSignal = -55;
                maxSignal = -51;
                percent = 88;
                maxPercent = 89;
            } else if  (signalStrength <= -56 && signalStrength >= -60) {
                minSignal = -60;
                maxSignal = -56;
                percent = 85;
                maxPercent = 87;
            } else if  (signalStrength <= -61 && signalStrength >= -65) {
                minSignal = -65;
                maxSignal = -61;
                percent = 70;
                maxPercent = 84;
            } else if  (signalStrength <= -66 && signalStrength >= -70) {
                minSignal = -70;
                maxSignal = -66;
                percent = 60;
                maxPercent = 69;
            } else if  (signalStrength <= -71 && signalStrength >= -75) {
                minSignal = -75;
                maxSignal = -71;
                percent = 50;
                maxPercent = 59;
            } else if  (signalStrength <= -76 && signalStrength >= -80) {
                minSignal = -80;
                maxSignal = -76;
                percent = 40;
                maxPercent = 49;
            } else if  (signalStrength <= -81 && signalStrength >= -85) {
                minSignal = -85;
                maxSignal = -81;
                percent = 30;
                maxPercent = 39;
            } else if  (signalStrength <= -86 && signalStrength >= -90) {
                minSignal = -90;
                maxSignal = -86;
                percent = 20;
                maxPercent = 29;
            } else if  (signalStrength <= -91 && signalStrength >= -95) {
                minSignal = -95;
                maxSignal = -91;
                percent = 10;
                maxPercent = 19;
            } else {
                // Catches everything below -95. Values under -100 fail the signalStrength >=
                // minSignal test below and keep percent at 0.
                minSignal = -100;
                maxSignal = -96;
                percent = 0;
                maxPercent = 9;
            }

            if (signalStrength >= minSignal) {
                if (signalStrength > maxSignal) {
                    percent = maxPercent;
                } else {
                    int signalRange = maxSignal - minSignal;
                    int percentRange = maxPercent - percent;
                    // Linear step inside the band. For example, -63 lies in -65..-61 with percents
                    // 70..84: the signal range is 4, the percent range is 14, and (-63 + 65) * 14
                    // / 4 = 7 by integer division, giving 77.
                    percent += (signalStrength - minSignal) * percentRange / signalRange;
                }
            }
        }

        return percent;
    }
    //endregion
}
