/*
 * Monitors iBeacon regions through the AltBeacon library and turns region enters, exits and
 * ranging results into activity records kept in SharedPreferences. refreshRegisteredBeacons builds
 * regions from stored beacon lists and hands them to a RegionBootstrap. The monitoring callbacks
 * track each region's INSIDE/OUTSIDE state in regionStates and branch on the type suffix of the
 * region's unique id. Entering a region can open 9.5-second ranging windows that speed up
 * scanning, record newly seen beacons and count authentication beacons. When a window closes, scan
 * periods are restored, any authentication becomes a stored level and activity, and data may be
 * sent to the server.
 */
package ca.welvirix.app.services.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.callbacks.ILocationCallback;
import ca.welvirix.app.services.models.ApplicationStates;
import ca.welvirix.app.services.models.BeaconInfo;
import ca.welvirix.app.services.models.KitActivity;
import ca.welvirix.app.services.models.KitLocation;
import ca.welvirix.app.services.models.UnitActivity;

import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Acts as the BootstrapNotifier, so the library calls the monitoring callbacks and
 * getApplicationContext here, and as the RangeNotifier for every ranging region. The constructor
 * is public, but getInstance keeps one shared instance, and all the maps below live in it.
 */
public class BeaconsManager implements BootstrapNotifier, RangeNotifier {
    /**
     * Scan timings in milliseconds, used whenever no ranging window is open. Foreground scans run
     * for 1100 ms with no pause; background scans run for 5000 ms with 2000 ms pauses.
     */
    public static final Long BEACON_FOREGROUND_SCAN_PERIOD = 1100L;
    public static final Long BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD = 0L;
    public static final Long BEACON_BACKGROUND_SCAN_PERIOD = 5000L;
    public static final Long BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD = 2000L;
    /**
     * Passed to setRegionExitPeriod: a region is reported as exited only after 60000 ms without
     * seeing its beacons.
     */
    public static final Long BEACON_REGION_EXIT_PERIOD = 60000L;

    /**
     * Type suffixes appended to region unique ids by createBeaconIdentifier; getTypeFromIdentifier
     * reads them back to choose the enter and exit branch.
     */
    public static final String BeaconType_KitBeacon = "KitBeacon";
    public static final String BeaconType_TargetKitBeacon = "TargetKitBeacon";
    public static final String BeaconType_CrowdsourcingBeacon = "CrowdsourcingBeacon";
    public static final String BeaconType_BreadcrumbingBeacon = "BreadcrumbingBeacon";

    /**
     * The service doubles as the Android context for preferences, location and statistics, and
     * getApplicationContext returns it.
     */
    private WelvirixService context;
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Created with an empty region list; refreshRegisteredBeacons is the only place that adds or
     * removes monitored regions.
     */
    private RegionBootstrap regionBootstrap;

    // The authenticationLevels is used to store the authentication level of the region.
    // It is usefull for when we want to remember he level of a breadcrumbing when we exit this region.
    private HashMap<String, Integer> authenticationLevels;

    // This ArrayList is filled in when we range a new beacon.
    // It is reset when a new ranging starts for the UUID.
    // It's usefull for filtering beacon to not take the same beacon twice with the same ranging.
    private HashMap<String, ArrayList<String>> rangedIdentifiers;

    // This dictionary is used to keep track of the ranging we have for a region.
    // This prevent other functionality from stopping the ranging for itself when an other one is still waiting for the region ranging.
    private HashMap<String, Integer> rangingRegions;

    /**
     * Non-null only while an authentication is running. Keys are type-less beacon identifiers
     * ("uuid|major|minor") of the expected authentication beacons, and values record whether each
     * has been ranged. startAuthenticationForRegion refuses to start while this is set.
     */
    private HashMap<String, Boolean> authenticationBeaconIdentifiers;
    /**
     * The region whose unique id keys the resulting level in authenticationLevels and whose ids go
     * into the enter activity.
     */
    private Region authenticationRegion;
    private Boolean authenticationIsBreadcrumbing;

    /**
     * Shared by every kit region: it throttles kit ranging as a whole, not per region.
     */
    private Date lastEnterKitRegionRangingDate;

    // The field below is used to track if we need to send immediately the data to the server (If a targeted beacon enter range)
    private Boolean sendActivityAndLocationToServerImmediately;

    /**
     * Keyed by region unique id, with MonitorNotifier.INSIDE or OUTSIDE as values; a missing key
     * is treated as OUTSIDE. It drives enter/exit deduplication, which regions survive a refresh,
     * and isThisUUIDInRange.
     */
    private HashMap<String, Integer> regionStates;

    /**
     * Used as the unique id of ranging regions, so didRangeBeaconsInRegion switches on
     * getUniqueId() to choose how to handle ranged beacons.
     */
    public static final String RangingType_KitUnits = "KitUnits";
    public static final String RangingType_Community = "Community";

    /**
     * Lazily created: the first call builds the instance with its service, and later calls return
     * that same instance and ignore the argument.
     */
    private static BeaconsManager mInstance = null;
    public static BeaconsManager getInstance(WelvirixService c) {
        if (mInstance == null) {
            mInstance = new BeaconsManager(c);
            L.d("BeaconsManager instance created.");
        }
        return mInstance;
    }

    /**
     * The order of setup matters. The range notifier is registered before any ranging starts, idle
     * scan periods are applied, the iBeacon parser is added, and the exit period is set before the
     * bootstrap exists. The bootstrap gets an empty region list, so nothing is monitored until
     * refreshRegisteredBeacons runs.
     */
    public BeaconsManager(WelvirixService c) {
        this.context = c;

        // Kept in a field for the manager's lifetime; AltBeacon's BackgroundPowerSaver switches
        // the library between foreground and background scan modes as the app's activities come
        // and go.
        backgroundPowerSaver = new BackgroundPowerSaver(c);

        authenticationLevels = new HashMap<>();
        rangedIdentifiers = new HashMap<>();
        rangingRegions = new HashMap<>();
        regionStates = new HashMap<>();
        // Starts false; only a TargetKitBeacon enter sets it, and stopRanging clears it after
        // sending.
        sendActivityAndLocationToServerImmediately = false;

        // One library instance per application; scan periods and the ranging and monitoring calls
        // made below all go through it.
        beaconManager = BeaconManager.getInstanceForApplication(c);
        beaconManager.addRangeNotifier(this);

        updateScanPeriods(false);

        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Static setting that applies to the whole library, not just this manager's regions.
        BeaconManager.setRegionExitPeriod(BEACON_REGION_EXIT_PERIOD);

        // Passing this makes the callbacks below and getApplicationContext the bootstrap's
        // notifier.
        regionBootstrap = new RegionBootstrap(this, new ArrayList<Region>());
    }

    // BootstrapNotifier
    @Override
    public Context getApplicationContext() {
        // Required by BootstrapNotifier; the library reaches the service through it.
        return this.context;
    }


    /**
     * Returns without changing anything when Bluetooth or permission is missing. Otherwise every
     * monitored region not recorded INSIDE stops being monitored, INSIDE regions are left alone so
     * a later exit still fires, and every stored region except those kept is added. Example:
     * monitoring A (inside) and B (outside) with settings A and C gives A kept, B removed and C
     * added. An INSIDE region no longer in settings stays monitored.
     */
    public void refreshRegisteredBeacons() {
        // Be sure that the device has bluetooth activated and the user has granted the required permission.
        if (!BluetoothTools.checkBluetoothAvailability()) {
            L.d("Bluetooth is not available or not activated on the device.");
            return;
        }
        if (!BluetoothTools.doesUserHavePermission(this.context)) {
            L.d("The application does not have the required permissions to use bluetooth.");
            return;
        }


        // Unique ids of the INSIDE regions kept, so the add loop below does not register them a
        // second time.
        ArrayList<String> skippedRegionIdentifiers = new ArrayList<String>();

        // We stop monitoring for all the regions if it's not an active one (On a breadcrumbing or On a CrowdCourcing beacon for example )
        for (Object o : this.beaconManager.getMonitoredRegions().toArray()) {
            // The loop walks an array snapshot of the monitored regions, so the removals in its
            // body act on regions taken from that snapshot.
            Region region = (Region) o;

            // Regions with no recorded state default to OUTSIDE, and they are removed like outside
            // regions.
            Integer regionState = MonitorNotifier.OUTSIDE;
            if (this.regionStates.containsKey(region.getUniqueId())) {
                regionState = this.regionStates.get(region.getUniqueId());
            }
            // The stored Integer is unboxed here because MonitorNotifier.INSIDE is an int, so this
            // compares values.
            if (regionState == MonitorNotifier.INSIDE) {
                L.d("Skip currently inside region. Identifier (%s)", region.getUniqueId());
                skippedRegionIdentifiers.add(region.getUniqueId());
            } else {
                // Only monitoring stops; the region's regionStates entry is kept.
                this.regionBootstrap.removeRegion(region);
                L.d("Stop monitoring region. Identifier(%s)", region.getUniqueId());
            }
        }

        // Create regions from our current settings
        ArrayList<Region> allRegions = this.getBeaconRegions();

        for (Region region : allRegions) {
            if (!skippedRegionIdentifiers.contains(region.getUniqueId())) {
                this.regionBootstrap.addRegion(region);
                L.d("Start monitoring region. Identifier(%s)", region.getUniqueId());
            }
        }

        L.d("Refresh registered beacons completed.");
    }

    /**
     * Forgets states and ranging counts only; monitoring and ranging in the library keep running.
     * Afterwards every region counts as OUTSIDE, so its next enter or INSIDE determination runs
     * enterRegion again, and the next refresh removes every monitored region.
     */
    public void clearRegisteredBeacons() {
        this.regionStates.clear();
        this.rangingRegions.clear();
        L.d("Cleared regionStates and rangingRegions.");
    }

    /**
     * Only asks the library; answers come back through didDetermineStateForRegion, which compares
     * them with regionStates and runs enterRegion or exitRegion on a change.
     */
    public void refreshRegisteredBeaconsStates() {
        L.d("refreshRegisteredBeaconsStates");

        // When `requestStateForRegion` is called, it might be returning the status `beaconService` internal cached value.
        for (Region region : beaconManager.getMonitoredRegions()) {
            this.beaconManager.requestStateForRegion(region);
        }
    }

    /*
        This return all the regions we know about.
     */
    private ArrayList<Region> getBeaconRegions() {
        // Builds regions in this order: every kit beacon, one crowdsourcing beacon chosen by the
        // stored index, every target kit beacon, then every breadcrumbing beacon. Entries with a
        // null UUID are skipped. A beacon listed under two types gives two regions whose unique
        // ids differ only in the suffix.
        ArrayList<Region> allBeacons = new ArrayList<Region>();

        SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);

        // KitBeacons
        HashMap<String, BeaconInfo> kitBeacons = helper.getHashMapForKey(SharedPreferencesHelper.KitBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : kitBeacons.values()) {
            Region region = createRegionFromBeaconInfo(beaconInfo, BeaconType_KitBeacon);
            if (region != null) {
                allBeacons.add(region);
            }
        }

        // Get CrowdsourcingBeacons using our index
        ArrayList<BeaconInfo> crowdsourcingBeacons = helper.getArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, BeaconInfo.class);
        // Defaults to 0 when no ApplicationStates is stored. With 3 crowdsourcing beacons, index 1
        // selects the second; index 3 selects none and only logs.
        Integer crowdsourcingIndex = 0;
        ApplicationStates appStates = helper.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class);
        if (appStates != null) {
            crowdsourcingIndex = appStates.CrowdsourcingBeaconIndex;
        }
        if (crowdsourcingBeacons.size() > crowdsourcingIndex) {
            BeaconInfo beaconInfo = crowdsourcingBeacons.get(crowdsourcingIndex);
            Region region = createRegionFromBeaconInfo(beaconInfo, BeaconType_CrowdsourcingBeacon);
            if (region != null) {
                allBeacons.add(region);
            }
        } else {
            L.d("The crowdsourcing index is (%d) but there is only (%d) items in the CrowdsourcingIndex array.", crowdsourcingIndex, crowdsourcingBeacons.size());
        }

        // Target Kit Beacons
        ArrayList<BeaconInfo> targetKitBeacons = helper.getArrayListForKey(SharedPreferencesHelper.TargetKitBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : targetKitBeacons) {
            Region region = createRegionFromBeaconInfo(beaconInfo, BeaconType_TargetKitBeacon);
            if (region != null) {
                allBeacons.add(region);
            }
        }

        // Breadcrumbing
        HashMap<String, BeaconInfo> breadcrumbingBeacons = helper.getHashMapForKey(SharedPreferencesHelper.BreadcrumbingBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : breadcrumbingBeacons.values()) {
            Region region = createRegionFromBeaconInfo(beaconInfo, BeaconType_BreadcrumbingBeacon);
            if (region != null) {
                allBeacons.add(region);
            }
        }

        return allBeacons;
    }

    /**
     * Keeps the minor whenever the BeaconInfo has one.
     */
    private Region createRegionFromBeaconInfo(BeaconInfo beaconInfo, String type) {
        return createRegionFromBeaconInfo(beaconInfo, type, false);
    }

    /**
     * Picks the most specific region the data allows: UUID, major and minor when both numbers are
     * present and ignoreMinor is false; UUID and major when a major exists; otherwise UUID alone.
     * Example: major 5, minor 7, KitBeacon gives a region on all three ids with unique id
     * "uuid|5|7|KitBeacon". With ignoreMinor true, the region is on uuid and 5 with id
     * "uuid|5|KitBeacon".
     */
    private Region createRegionFromBeaconInfo(BeaconInfo beaconInfo, String type, Boolean ignoreMinor) {
        Region region = null;

        // Needed before createBeaconIdentifier, which calls toString on the UUID.
        if (beaconInfo.BeaconUUID == null) {
            L.d("Impossible to create region, the uuid was null");
            return null;
        }

        // Create Major Minor Region
        String identifier = createBeaconIdentifier(beaconInfo, type, ignoreMinor);
        if (beaconInfo.Major != null && beaconInfo.Minor != null && !ignoreMinor) {
            // We have the Major and the Minor
            region = new Region(identifier,
                    Identifier.fromUuid(beaconInfo.BeaconUUID),
                    Identifier.fromInt(beaconInfo.Major),
                    Identifier.fromInt(beaconInfo.Minor)
            );
        }
        else if (beaconInfo.Major != null) {
            // We only have the Major
            region = new Region(identifier,
                    Identifier.fromUuid(beaconInfo.BeaconUUID),
                    Identifier.fromInt(beaconInfo.Major),
                    null
            );
        }
        else {
            // We have just the UUID
            region = new Region(identifier,
                    Identifier.fromUuid(beaconInfo.BeaconUUID),
                    null,
                    null
            );
        }

        return region;
    }

    /**
     * Joins with "|" the UUID, the major if present, the minor if present and not ignored, and the
     * type if non-null. With a type the result serves as a region unique id; with null it is a
     * beacon key. Example: uuid U, major 5, no minor, no type gives "U|5". Segments are placed
     * only by presence, so with no major a minor of 7 also gives "U|7".
     */
    private String createBeaconIdentifier(BeaconInfo beaconInfo, String type, Boolean ignoreMinor) {
        StringBuilder b = new StringBuilder();
        b.append(beaconInfo.BeaconUUID.toString());
        if (beaconInfo.Major != null) {
            b.append("|");
            b.append(beaconInfo.Major);
        }
        if (beaconInfo.Minor != null && !ignoreMinor) {
            b.append("|");
            b.append(beaconInfo.Minor);
        }
        if (type != null) {
            b.append("|");
            b.append(type);
        }
        return b.toString();
    }

    /**
     * Takes the last "|" segment. For a typed region id this is the type; for a type-less id it is
     * a number or the UUID, which matches no case in the enter and exit switches.
     */
    private String getTypeFromIdentifier(String identifier) {
        String[] s = identifier.split("\\|");
        String type = s[s.length-1];
        return type;
    }

    /**
     * Rebuilds a BeaconInfo from an identifier: the first segment is parsed as the UUID and throws
     * if malformed. The second and third segments become major and minor only when numeric; a
     * non-numeric segment such as a type suffix leaves the field null. Example: "U|5|KitBeacon"
     * gives major 5 and minor null; "U|5|7|KitBeacon" gives 5 and 7.
     */
    private BeaconInfo getBeaconInfoFromIdentifier(String identifier) {
        BeaconInfo result = new BeaconInfo();
        String[] s = identifier.split("\\|");
        result.BeaconUUID = UUID.fromString(s[0]);
        try { if (s.length > 1) { result.Major = Integer.parseInt(s[1]); } } catch (NumberFormatException e) {}
        try { if (s.length > 2) { result.Minor = Integer.parseInt(s[2]); } } catch (NumberFormatException e) {}
        return result;
    }



    // Locate the Crowdsourcing beacon and start ranging for it
    private void startCrowdsourcingRanging() {
        // Always ranges the UUID of the first stored crowdsourcing beacon under the Community
        // type, independent of the index getBeaconRegions uses for monitoring.
        SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);

        ArrayList<BeaconInfo> crowdsourcingBeacons = helper.getArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, BeaconInfo.class);

        // Get the first beacon of the array for ranging
        // We have to do this because the CrowdsourcingBeacons array is filtered when we do the login request.
        if (crowdsourcingBeacons.size() > 0) {
            BeaconInfo beaconInfo = crowdsourcingBeacons.get(0);
            startRangingForUUID(beaconInfo.BeaconUUID, RangingType_Community);
        }
        else {
            L.d("Can't start crowdsourcing ranging. The CrowdsourcingBeacons array is empty.");
        }
    }

    /**
     * With ranging true, scans run back to back for 1000 ms in both foreground and background;
     * with false, the idle constants are restored. updateScanPeriods pushes the new values to the
     * running scan service, and a RemoteException there is only printed.
     */
    private void updateScanPeriods(boolean ranging) {
        if (ranging) {
            // While ranging we don't want to wait
            this.beaconManager.setForegroundScanPeriod(1000);
            this.beaconManager.setForegroundBetweenScanPeriod(0);
            this.beaconManager.setBackgroundScanPeriod(1000);
            this.beaconManager.setBackgroundBetweenScanPeriod(0);
        }
        else {
            this.beaconManager.setForegroundScanPeriod(BEACON_FOREGROUND_SCAN_PERIOD);
            this.beaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_BETWEEN_SCAN_PERIOD);
            this.beaconManager.setBackgroundScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
            this.beaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_BETWEEN_SCAN_PERIOD);
        }

        try {
            this.beaconManager.updateScanPeriods();
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens one ranging window. The region matches every major and minor under the UUID, and its
     * unique id is the ranging type. Scanning is sped up, ranging is started with reference
     * counting, and the rangedIdentifiers list for the UUID is reset so every beacon counts as new
     * in this window. Each call schedules its own stop after 9500 ms.
     */
    private void startRangingForUUID(final UUID beaconId, String rangingType) {
        final String uuidString = beaconId.toString();
        final Region rangingRegion = new Region(rangingType, Identifier.fromUuid(beaconId), null, null);

        this.updateScanPeriods(true);
        this.startRanging(this.beaconManager, rangingRegion);

        // Tell to the manager that we are ranging on new beacons
        this.rangedIdentifiers.put(uuidString, new ArrayList<String>());

        // Posted to the main looper, so the stop runs on the main thread whichever thread opened
        // the window.
        Handler scanStopHandler = new Handler(Looper.getMainLooper());
        scanStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rangingRegions.remove(beaconId.toString());
                // Releases this window's reference; the library stops ranging only when no other
                // window holds the region.
                stopRanging(rangingRegion);
            }
        }, 9500); // Stop in 9.5 secondes !
    }

    /**
     * Besides releasing the region, this restores idle scan periods and completes any running
     * authentication, which stores its level and records an enter activity. If a target kit beacon
     * was entered, it then sends all unit information and clears the flag.
     */
    private void stopRanging(Region rangingRegion) {
        this.stopRanging(this.beaconManager, rangingRegion);
        this.updateScanPeriods(false);
        this.stopAuthentication();

        if (this.sendActivityAndLocationToServerImmediately) {
            this.sendDataToServer();
            this.sendActivityAndLocationToServerImmediately = false;
        }
    }

    /**
     * Counts users of each region under its string form. Only a count of zero calls the library,
     * and later calls just increment. Example: two kit enters for the same UUID inside one window
     * give a count of 2 with a single library start. On a RemoteException it returns without
     * counting, so the matching stop will not find a reference.
     */
    public void startRanging(BeaconManager beaconManager, Region region) {
        String rangingKey = region.toString();
        Integer rangingCount = 0;
        if (this.rangingRegions.containsKey(rangingKey)) {
            rangingCount = this.rangingRegions.get(rangingKey);
        }

        if (rangingCount == 0) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
                L.d("Start ranging: %s %s %s %s", region.getId1(), region.getId2(), region.getId3(), region.getUniqueId());
            } catch (RemoteException e) {
                L.d("RemoteException when startRangingBeaconsInRegion: %s", e.getMessage());
                return;
            }
        } else {
            L.d("Not starting ranging, already ranging for this region: %s", rangingKey);
        }

        rangingCount += 1;
        this.rangingRegions.put(rangingKey, rangingCount);
    }

    /**
     * Calls the library only when the count drops from 1 to 0. Example: count 2 leaves ranging on
     * and stores 1; the next call stops ranging and stores 0. A count of 0 stays 0 with no library
     * call. On a RemoteException it returns without decrementing.
     */
    public void stopRanging(BeaconManager beaconManager, Region region) {
        String rangingKey = region.toString();
        Integer rangingCount = 0;
        if (this.rangingRegions.containsKey(rangingKey)) {
            rangingCount = this.rangingRegions.get(rangingKey);
        }

        if (rangingCount - 1 == 0) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
                L.d("Stop ranging: %s %s %s %s", region.getId1(), region.getId2(), region.getId3(), region.getUniqueId());
            } catch (RemoteException e) {
                L.d("RemoteException when startRangingBeaconsInRegion: %s", e.getMessage());
                return;
            }
        } else {
            L.d("Not stopping ranging, an other functionality need this region: %s", rangingKey);
        }

        if (rangingCount > 0) {
            rangingCount -= 1;
        }
        this.rangingRegions.put(rangingKey, rangingCount);
    }

    /**
     * Starts counting the authentication beacons stored for the region's UUID string. Each
     * expected beacon, as a type-less "uuid|major|minor" identifier, starts unseen.
     * checkAuthentication marks the ones ranged in the Community window, and stopAuthentication
     * turns the count into a level when that window closes.
     */
    private void startAuthenticationForRegion(Region region, Boolean isBreadcrumbing) {
        // TODO: We should be able to authenticate against multiple beacon.
        // For example:
        // We are on a beacon not associated with the application and close by was a beacon associated with a breadcrumbing beacon.
        // The level of authentication would start at 1.

        String uuidString = region.getId1().toString();
        if (this.authenticationBeaconIdentifiers != null) {
            L.d("Can't start authentication for (%s). An other authentication is in progress.", uuidString);
            return;
        }

        // The stored map is keyed by UUID string; a region whose UUID has no entry gets no
        // authentication, and nothing is recorded for it.
        SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);
        HashMap<String, ArrayList<BeaconInfo>> authenticationBeacons = helper.getHashMapWithArrayForKey(SharedPreferencesHelper.AuthenticationBeacons, BeaconInfo.class);
        if (!authenticationBeacons.containsKey(uuidString)) {
            L.d("Can't find the authentication beacons for (%s).", uuidString);
            return;
        }

        this.authenticationBeaconIdentifiers = new HashMap<String, Boolean>();
        this.authenticationRegion = region; // Needed for retrieving the region id
        this.authenticationIsBreadcrumbing = isBreadcrumbing;

        for (BeaconInfo authenticationBeacon : authenticationBeacons.get(uuidString)) {
            String identifier = createBeaconIdentifier(authenticationBeacon, null, false);
            this.authenticationBeaconIdentifiers.put(identifier, false);
        }

        L.d("Started authentication for (%s).", uuidString);
    }

    /**
     * Produces the same type-less identifier format that addActivityAndGetPosition writes into
     * KitsLastLocationDate, so region lookups there match.
     */
    private String getIdentifierFromRegion(Region region, Boolean ignoreMinor) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.BeaconUUID = region.getId1().toUuid();
        if (region.getId2() != null) {
            beaconInfo.Major = region.getId2().toInt();
        }
        if (region.getId3() != null) {
            beaconInfo.Minor = region.getId3().toInt();
        }
        return createBeaconIdentifier(beaconInfo, null, ignoreMinor);
    }

    /**
     * Used both to deduplicate beacons within a ranging window and to match authentication
     * beacons; missing major or minor segments are simply left out.
     */
    private String getIdentifierFromBeacon(Beacon beacon, Boolean ignoreMinor) {
        BeaconInfo beaconInfo = new BeaconInfo();
        beaconInfo.BeaconUUID = beacon.getId1().toUuid();
        if (beacon.getId2() != null) {
            beaconInfo.Major = beacon.getId2().toInt();
        }
        if (beacon.getId3() != null) {
            beaconInfo.Minor = beacon.getId3().toInt();
        }
        return createBeaconIdentifier(beaconInfo, null, ignoreMinor);
    }

    /**
     * Marks an expected authentication beacon as seen the first time it is ranged. Unexpected
     * beacons, repeats, and calls made while no authentication is running change nothing.
     */
    private void checkAuthentication(Beacon beacon) {
        if (this.authenticationBeaconIdentifiers != null) {
            String identifier = getIdentifierFromBeacon(beacon, false);
            if (this.authenticationBeaconIdentifiers.containsKey(identifier)) {
                // If the beacon wasn't already ranged for authentication, add 1 to the level.
                if (!this.authenticationBeaconIdentifiers.get(identifier)) {
                    this.authenticationBeaconIdentifiers.put(identifier, true);
                    L.d("Ranged authentication beacon with identifier (%s).", identifier);
                }
            }
        }
    }

    /**
     * The level is the number of expected beacons seen: 3 expected and 2 ranged gives 2. It is
     * stored under the region's unique id, so exitRegion can attach it to the exit activity, and
     * an enter activity carries it now. It relies on stopAuthentication's non-null check.
     */
    private void authenticationCompleted() {
        Integer level = 0;
        for (Map.Entry<String, Boolean> entry : this.authenticationBeaconIdentifiers.entrySet()) {
            if (entry.getValue()) {
                level += 1;
            }
        }

        this.authenticationLevels.put(this.authenticationRegion.getUniqueId(), level);
        this.addActivityAndGetPosition(this.authenticationRegion.getId1().toUuid(),
                this.authenticationRegion.getId2(),
                this.authenticationRegion.getId3(),
                true,
                this.authenticationIsBreadcrumbing,
                level);
    }

    /**
     * Runs at the end of every ranging window. It completes the authentication before clearing
     * state so authenticationCompleted can still read the identifiers and region;
     * authenticationIsBreadcrumbing is overwritten by the next start instead of being cleared.
     */
    private void stopAuthentication() {
        // Stop authentication
        if (this.authenticationBeaconIdentifiers != null) {
            this.authenticationCompleted();

            this.authenticationBeaconIdentifiers = null;
            this.authenticationRegion = null;
            L.d("Stopped current authentication.");
        }
    }

    /**
     * Builds the KitActivity immediately with the current time, then waits for LocationHelper's
     * callback to store it. On a result the activity is appended to KitActivities, with a
     * KitLocation when a fix exists, and the beacon's KitsLastLocationDate is set to now. On an
     * error it is stored without a position, and the date is left untouched. A null
     * authenticationLevel leaves that field null.
     */
    private void addActivityAndGetPosition(final UUID beaconUUID, final Identifier major, final Identifier minor, final Boolean isEnterRegion, final Boolean isBreadcrumbing, final Integer authenticationLevel) {
        // A random id shared by the activity and its KitLocation so the two can be matched after
        // storage.
        final String refActivityId = UUID.randomUUID().toString();

        final KitActivity kitActivity = new KitActivity();
        kitActivity.RefId = refActivityId;
        kitActivity.UUID = beaconUUID.toString();
        if (major != null) {
            kitActivity.Major = major.toInt();
        }
        if (minor != null) {
            kitActivity.Minor = minor.toInt();
        }
        kitActivity.Date = DateUtils.dateToString(new Date());
        kitActivity.IsEnterRegion = isEnterRegion;
        kitActivity.IsBreadcrumbing = isBreadcrumbing;
        kitActivity.AuthenticationLevel = authenticationLevel;

        L.d("Created KitActivity for UUID(%s) Major(%s) Minor(%s).", beaconUUID.toString(), major, minor);

        LocationHelper locationHelper = LocationHelper.getInstance(this.context);
        locationHelper.getLocationForObject(new ILocationCallback() {
            @Override
            public void onResult(Location location) {
                // A null location still saves the activity and updates the last-location date,
                // just without a KitLocation.
                KitLocation kitLocation = null;
                if (location != null) {
                    kitLocation = new KitLocation();
                    kitLocation.RefActivityId = kitActivity.RefId;
                    kitLocation.UUID = kitActivity.UUID;
                    kitLocation.Major = kitActivity.Major;
                    kitLocation.Minor = kitActivity.Minor;
                    // Uses the fix's own timestamp, so a cached older fix keeps its real time
                    // instead of the time of this event.
                    kitLocation.Date = DateUtils.dateToString(new Date(location.getTime()));
                    kitLocation.Longitude = location.getLongitude();
                    kitLocation.Latitude = location.getLatitude();
                    // Location accuracy is in metres and is rounded to the nearest whole metre.
                    kitLocation.Accuracy = Math.round(location.getAccuracy());

                    kitActivity.kitLocation = kitLocation;
                }

                SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
                // Locking on the key's string constant locks the single interned instance of it,
                // which serializes every read-modify-write of the stored KitActivities list inside
                // this process.
                synchronized(SharedPreferencesHelper.KitActivities) {
                    // Save Activity
                    ArrayList<KitActivity> array = helper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);
                    array.add(kitActivity);
                    helper.setArrayListForKey(SharedPreferencesHelper.KitActivities, array);
                }

                // Store the current date
                HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey(SharedPreferencesHelper.KitsLastLocationDate, Date.class);
                String beaconIdentifier = createBeaconIdentifier(new BeaconInfo(beaconUUID, kitActivity.Major, kitActivity.Minor), null, false);
                kitsLastLocationDate.put(beaconIdentifier, new Date());
                helper.setHashMapForKey(SharedPreferencesHelper.KitsLastLocationDate, kitsLastLocationDate);

                // Log for debug
                L.d("Added KitActivity for UUID(%s) Major(%s) Minor(%s).", kitActivity.UUID, kitActivity.Major, kitActivity.Minor);
                if (kitLocation != null) {
                    L.d("Added KitLocation for UUID(%s) Major(%s) Minor(%s).", kitLocation.UUID, kitLocation.Major, kitLocation.Minor);
                }
            }
            @Override
            public void onError() {
                // Because KitsLastLocationDate is not updated here, a failed fix neither triggers
                // the short re-enter filter nor the recent-position ignore rule for this beacon.
                L.d("Unable to get the current location.");

                synchronized (SharedPreferencesHelper.KitActivities){
                    // Save the data
                    SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
                    ArrayList<KitActivity> array = helper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);
                    array.add(kitActivity);
                    helper.setArrayListForKey(SharedPreferencesHelper.KitActivities, array);

                    // Log for debug
                    L.d("Added KitActivity for UUID(%s) Major(%s) Minor(%s) without position.", kitActivity.UUID, kitActivity.Major, kitActivity.Minor);
                }
            }
        });
    }

    /**
     * Whether anything is actually sent is decided inside SendDataToServerHelper.
     */
    private void syncDataWithServerIfNeeded() {
        SendDataToServerHelper helper = new SendDataToServerHelper(this.context);
        helper.syncDataWithServerIfNeeded();
    }

    /**
     * Used only when a ranging window closes after a TargetKitBeacon enter.
     */
    private void sendDataToServer() {
        SendDataToServerHelper helper = new SendDataToServerHelper(this.context);
        helper.sendAllUnitsInformation();
    }

    /**
     * Treats an enter as a short re-enter when the kit beacon's last-location date is newer than
     * FilterShortReenterRegionDelay seconds ago. Example: a 30 s delay and a date 10 s old give
     * dateLimit = now - 30 s, which is older, so it filters. It then deletes the most recent
     * stored KitActivity with the same identifier and returns true, so enterRegion records nothing
     * for this enter.
     */
    private Boolean filterLastKitEventIfNeededForRegion(Region region) {
        // Respect the FilterShortReenterRegionDelay
        Boolean hasFoundRegionAndShouldFilter = false;
        String identifier = getIdentifierFromRegion(region, false);
        SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);
        HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey(SharedPreferencesHelper.KitsLastLocationDate, Date.class);
        if (kitsLastLocationDate.containsKey(identifier)) {
            Date lastLocationDate = kitsLastLocationDate.get(identifier);
            // The parameter is in seconds; multiplying by 1000 converts it to milliseconds to
            // compare with Date.getTime().
            Long dateLimit = (new Date()).getTime() - (long)(ApplicationParameters.getFilterShortReenterRegionDelay_1s(this.context) * 1000);
            if (lastLocationDate.getTime() > dateLimit) {
                hasFoundRegionAndShouldFilter = true;

                // Need to remove the last KitActivity in the array when didEnterRegion called for 'enterRegion'.
                // The KitsLastLocationDate will be handled in the addActivityAndGetPosition method.

                synchronized (SharedPreferencesHelper.KitActivities) {
                    Boolean foundKitActivity = false;
                    ArrayList<KitActivity> array = helper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);
                    // Searches from the end and stops at the first match, so only the newest
                    // matching activity is removed.
                    for (int i = array.size()-1;
                         i >= 0 && !foundKitActivity;
                         i--) {
                        KitActivity act = array.get(i);
                        // Each stored activity's identifier is rebuilt from its UUID, major and
                        // minor so it can be compared in the same format as the region's
                        // identifier.
                        UUID uuid = UUID.fromString(act.UUID);
                        BeaconInfo info = new BeaconInfo(uuid, act.Major, act.Minor);
                        if (createBeaconIdentifier(info, null, false).equals(identifier)) {
                            array.remove(act);
                            foundKitActivity = true;
                        }
                    }

                    if (foundKitActivity) {
                        // The list is written back only when something was removed.
                        helper.setArrayListForKey(SharedPreferencesHelper.KitActivities, array);
                        L.d("[FilterShortReenterRegionDelay_1s] Successfully removed KitActivity from memory. Identifier(%s)", identifier);
                    }
                    else {
                        L.d("[FilterShortReenterRegionDelay_1s] Last activity not found. Identifier(%s)", identifier);
                    }
                }
            }
        }
        // Returns true whenever the date rule matched, even if no activity was found to remove.
        return hasFoundRegionAndShouldFilter;
    }


    /*************************
     ** Monitoring Callback **
     *************************/


    @Override
    public void didEnterRegion(Region region) {
        // Runs enterRegion only when the region is not already recorded INSIDE, so a duplicate
        // enter, or one after didDetermineStateForRegion already handled it, does nothing.
        L.d("did enter region event: %s", region.getUniqueId());
        Integer state = this.regionStates.get(region.getUniqueId());
        if (state == null || state == MonitorNotifier.OUTSIDE) {
            this.enterRegion(region);
        }
    }

    /**
     * Marks the region INSIDE, asks for a location early so one is ready for the activities that
     * follow, then acts on the type suffix. The beacon wake counter is incremented for every call,
     * including unmatched types.
     */
    private void enterRegion(Region region) {
        L.d("enter region method: %s", region.getUniqueId());

        // Reads the suffix from the unique id set by getBeaconRegions; ranging regions never reach
        // here because only monitored regions call this.
        String type = getTypeFromIdentifier(region.getUniqueId());

        // Set before the branches, so isThisUUIDInRange counts this region while the ranging
        // windows opened below are filtering Community beacons.
        this.regionStates.put(region.getUniqueId(), MonitorNotifier.INSIDE);

        // Get the location in case it's not already available when we will send the data to the server.
        LocationHelper.getInstance(context).getLocationForObject(null);

        switch (type) {
            case BeaconType_KitBeacon:
                // When the enter is a short re-enter, the kit branch does nothing else: no ranging
                // and no activity.
                Boolean hasFilterLastKitEvent = filterLastKitEventIfNeededForRegion(region);
                if (!hasFilterLastKitEvent) {
                    // Start Kit Activity Ranging for this beacon
                    Long rangingDateLimit = (new Date()).getTime() - (long)(ApplicationParameters.getEnterKitRegionRangingEvery_1s(this.context) * 1000);
                    // Kit ranging opens at most once per EnterKitRegionRangingEvery seconds across
                    // all kit regions. Example: every 300 s and a last ranging 120 s ago make the
                    // last date newer than the limit, so the else branch records a plain enter
                    // activity with level 0 and may sync. Otherwise it opens kit ranging,
                    // authentication and community ranging.
                    if (this.lastEnterKitRegionRangingDate == null ||
                            this.lastEnterKitRegionRangingDate.getTime() < rangingDateLimit) {
                        // Updated before the windows open, so another kit enter during them takes
                        // the else branch.
                        this.lastEnterKitRegionRangingDate = new Date();

                        // Kit Activity
                        startRangingForUUID(region.getId1().toUuid(), RangingType_KitUnits);
                        // Authentication
                        startAuthenticationForRegion(region, false);
                        // Community
                        startCrowdsourcingRanging();
                    }
                    else {
                        L.d("Not ranging, the lastEnterKitRegionRangingDate is (%s)", this.lastEnterKitRegionRangingDate);

                        // If we don't want to take a more accurate location,
                        // We just add the KitActivity with the last position available.
                        addActivityAndGetPosition(region.getId1().toUuid(), region.getId2(), region.getId3(), true, false, 0);
                        syncDataWithServerIfNeeded();
                    }
                }
                break;

            // Only community ranging runs; the enter itself records no activity.
            case BeaconType_CrowdsourcingBeacon:
                startCrowdsourcingRanging();
                break;

            // The flag makes the end of the next ranging window send all unit information. That
            // window is the community ranging started here, if the crowdsourcing list is not
            // empty.
            case BeaconType_TargetKitBeacon:
                // Send to the server
                this.sendActivityAndLocationToServerImmediately = true;

                // Start ranging for community
                // For the moment, we don't need to check for authentication on a TargetKitBeacon
                startCrowdsourcingRanging();
                break;

            // The enter activity for a breadcrumbing beacon comes only from
            // authenticationCompleted when the window closes. If authentication cannot start,
            // because another one is running or there is no stored list, no enter activity is
            // recorded.
            case BeaconType_BreadcrumbingBeacon:
                // Authentication
                startAuthenticationForRegion(region, true);
                // Community
                startCrowdsourcingRanging();
                break;
        }

        // Count the wake-ups caused by beacons
        StatisticsHelper.incrementCountForKey(this.context, StatisticsHelper.BeaconWakeCount);
    }

    @Override
    public void didExitRegion(Region region) {
        L.d("did exit region event: %s", region.getUniqueId());
        Integer state = this.regionStates.get(region.getUniqueId());
        if (state != null && state == MonitorNotifier.INSIDE) {
            this.exitRegion(region);
        }
    }

    /**
     * Marks the region OUTSIDE, records an exit activity where the type calls for one, and then
     * forgets the region's authentication level so the next visit starts without one.
     */
    private void exitRegion(Region region) {
        L.d("exit region method: %s", region.getUniqueId());

        String type = getTypeFromIdentifier(region.getUniqueId());

        this.regionStates.put(region.getUniqueId(), MonitorNotifier.OUTSIDE);

        switch (type) {
            case BeaconType_KitBeacon:
                // Null when no authentication completed for this region during the visit, in which
                // case the exit activity carries no level.
                Integer authLevel = this.authenticationLevels.get(region.getUniqueId());
                this.addActivityAndGetPosition(region.getId1().toUuid(), region.getId2(), region.getId3(), false, false, authLevel);
                break;

            case BeaconType_CrowdsourcingBeacon:
                // Nothing to do here.
                break;

            case BeaconType_TargetKitBeacon:
                // Nothing to do here.
                break;

            case BeaconType_BreadcrumbingBeacon:
                // The exit carries the level of the authentication completed at the enter, if any.
                if (this.authenticationLevels.containsKey(region.getUniqueId())) {
                    this.addActivityAndGetPosition(region.getId1().toUuid(), region.getId2(), region.getId3(), false, true, this.authenticationLevels.get(region.getUniqueId()));
                }
                break;
        }

        this.authenticationLevels.remove(region.getUniqueId());
    }

    @Override
    public void didDetermineStateForRegion(final int state, final Region region) {
        L.d("didDetermineStateForRegion: %s %s %s State:%s", region.getId1(), region.getId2(), region.getId3(), (state == MonitorNotifier.OUTSIDE) ? "OUTSIDE" : "INSIDE");
        Integer regionState = this.regionStates.get(region.getUniqueId());

        if (state == MonitorNotifier.OUTSIDE &&
                regionState != null &&
                regionState == MonitorNotifier.INSIDE) {
            L.d("Executing 'exitRegion', state is OUTSIDE. Region: %s", region.getUniqueId());
            this.exitRegion(region);
        }
        else if (state == MonitorNotifier.INSIDE &&
                (regionState == null ||
                 regionState == MonitorNotifier.OUTSIDE)) {
            L.d("Executing 'enterRegion', state is INSIDE. Region: %s", region.getUniqueId());
            this.enterRegion(region);
        }
    }


    /**
     * Checks the regions recorded INSIDE by parsing the UUID back out of each unique id and
     * comparing it without regard to case. Example: "u|5|KitBeacon" INSIDE and a query of "U" in
     * upper case returns true.
     */
    public Boolean isThisUUIDInRange(String theExternalUUID) {
        Boolean isThereBeaconWithUUID = false;

        for (Map.Entry<String, Integer> regionEntry : regionStates.entrySet()) {

            if (regionEntry.getValue() == MonitorNotifier.INSIDE) {
                BeaconInfo beaconInfo = this.getBeaconInfoFromIdentifier(regionEntry.getKey());

                if(beaconInfo.BeaconUUID.toString().equalsIgnoreCase(theExternalUUID)){
                    isThereBeaconWithUUID = true;
                    break;
                }

            }
        }

        return isThereBeaconWithUUID;
    }

    // Create an entry in the `rangedIdentifiers` dictionary for the external beacon UUID
    public void externalRangingStartForUUID(UUID externalUUID) {
        // Replacing the list means beacons already collected under this UUID count as new again on
        // the next ranging callback.
        String uuidString = externalUUID.toString();
        L.d("External ranging started for UUID: %s", uuidString);

        // Create an entry in the ranged identifiers
        this.rangedIdentifiers.put(uuidString, new ArrayList<String>());
    }

    // Log the end of the external ranging; the `rangedIdentifiers` entry is kept.
    public void externalRangingStopForUUID(UUID externalUUID) {
        // The entry is kept, so its identifiers keep feeding the UUID-level ignore list in
        // getBeaconIdentifierToIgnore until a new list replaces it.
        String uuidString = externalUUID.toString();
        L.d("External ranging stopped for UUID: %s", uuidString);
    }



    /**************************
     ** Ranging Callback **
     **************************/


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // For ranging regions the unique id is the ranging type. Beacons are compared with the
        // rangedIdentifiers list for the region's UUID. Only beacons not yet seen in this window
        // are handled, and they are added to the list afterwards so later callbacks skip them.
        // With no list for the UUID, no beacon counts as new.
        String type = region.getUniqueId();

        // Filter the identifers we already have in `rangedIdentifiers`.
        // For the rest, for non breadcrumbing, we will do the UnitActivity or the CommunityBeacons.
        ArrayList<Beacon> newRangedBeacons = new ArrayList<Beacon>();
        ArrayList<String> newRangedIdentifiers = new ArrayList<String>();
        ArrayList<String> rangedBeaconIdentifiers = this.rangedIdentifiers.get(region.getId1().toString());
        for (Beacon beacon : beacons) {
            L.d("didRangeBeaconsInRegion: %s %s %s %s", beacon.getId1(), beacon.getId2(), beacon.getId3(), type);

            if (rangedBeaconIdentifiers != null) {
                String identifier = getIdentifierFromBeacon(beacon, false);
                if (!rangedBeaconIdentifiers.contains(identifier)) {
                    newRangedIdentifiers.add(identifier);
                    newRangedBeacons.add(beacon);
                }
            } else {
                L.d("WARNING: The RangedIdentifiers for UUID(%s) was null.", region.getId1().toString());
            }
        }


        switch (type) {
            // Each beacon new in this window is appended to the stored UnitActivities with the
            // time it was seen; the iBeacon layout always supplies major and minor.
            case RangingType_KitUnits:
                SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);
                // Locking the key constant serializes this read-modify-write of UnitActivities
                // with the other writers that lock it.
                synchronized (SharedPreferencesHelper.UnitActivities) {
                    // Update UnitActivities list
                    ArrayList<UnitActivity> array = helper.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);
                    for (Beacon b : newRangedBeacons) {
                        UnitActivity activity = new UnitActivity();
                        activity.UUID = b.getId1().toString();
                        activity.Major = b.getId2().toInt();
                        activity.Minor = b.getId3().toInt();
                        activity.SeenDate = DateUtils.dateToString(new Date());
                        array.add(activity);

                        L.d("Added UnitActivity for UUID(%s) Major(%d) Minor(%d).", activity.UUID, activity.Major, activity.Minor);
                    }
                    helper.setArrayListForKey(SharedPreferencesHelper.UnitActivities, array);
                }
                break;

            case RangingType_Community:
                // Built once per callback. Its identifiers omit the minor, so an entry "U|5"
                // suppresses every minor under major 5.
                ArrayList<String> beaconIdentifiersToIgnore = getBeaconIdentifierToIgnore();

                for (Beacon b : newRangedBeacons) {
                    // Check if we have some authentication to process
                    checkAuthentication(b);

                    String identifier = getIdentifierFromBeacon(b, true);
                    if (!beaconIdentifiersToIgnore.contains(identifier)) {
                        // Save the activity
                        addActivityAndGetPosition(b.getId1().toUuid(), b.getId2(), b.getId3(), false, false, null);
                    }
                }
                break;
        }

        // Populate the rangedIdentifiers for the current beacon UUID
        for (String s : newRangedIdentifiers) {
            // Added only after processing, so the ignore list built during this callback does not
            // yet contain the beacons being handled.
            rangedBeaconIdentifiers.add(s);
        }
    }

    /**
     * Collects UUID and major identifiers without the minor. The list holds every crowdsourcing
     * beacon, the authentication beacons of UUIDs not currently INSIDE, every breadcrumbing
     * beacon, every beacon seen in any ranging window, and beacons located within
     * RangingTakeKitPositionDelay seconds. Target kit beacons are taken out only from the entries
     * added before that step, and one occurrence is removed per match.
     */
    private ArrayList<String> getBeaconIdentifierToIgnore() {
        ArrayList<String> result = new ArrayList<String>();
        SharedPreferencesHelper helper = new SharedPreferencesHelper(this.context);

        // Ignore Crowdsourcing beacons
        ArrayList<BeaconInfo> crowdSourcingBeacons = helper.getArrayListForKey(SharedPreferencesHelper.CrowdsourcingBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : crowdSourcingBeacons) {
            String identifier = createBeaconIdentifier(beaconInfo, null, true);
            result.add(identifier);
        }

        // Ignore Authentication beacons if we are not near any of them.
        HashMap<String, ArrayList<BeaconInfo>> authenticationBeaconsByUUID = helper.getHashMapWithArrayForKey(SharedPreferencesHelper.AuthenticationBeacons, BeaconInfo.class);
        for (Map.Entry<String, ArrayList<BeaconInfo>> entry : authenticationBeaconsByUUID.entrySet()) {
            // The stored key is compared case-insensitively against the UUIDs of regions recorded
            // INSIDE.
            if (!isThisUUIDInRange(entry.getKey())) {
                for (BeaconInfo beaconInfo : entry.getValue()) {
                    String identifier = createBeaconIdentifier(beaconInfo, null, true);
                    result.add(identifier);
                }
            }
        }

        // Don't ignore TargetKitBeacons
        ArrayList<BeaconInfo> targetKitBeacons = helper.getArrayListForKey(SharedPreferencesHelper.TargetKitBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : targetKitBeacons) {
            String identifier = createBeaconIdentifier(beaconInfo, null, true);
            // Only entries already in the list at this point are removed; the breadcrumbing,
            // ranged and recent-position steps below can add the same identifier again.
            if (result.contains(identifier)) {
                result.remove(identifier);
            }
        }

        // Ignore Breadcumbing beacons
        HashMap<String, BeaconInfo> breadcrumbingBeacons = helper.getHashMapForKey(SharedPreferencesHelper.BreadcrumbingBeacons, BeaconInfo.class);
        for (BeaconInfo beaconInfo : breadcrumbingBeacons.values()) {
            String identifier = createBeaconIdentifier(beaconInfo, null, true);
            result.add(identifier);
        }

        // Ignore UUID (We ignore all the other beacons of the same UUID we ranged before)
        for (ArrayList<String> array : this.rangedIdentifiers.values()) {
            // Covers beacons seen by every window, whichever ranging type or UUID collected them,
            // reduced to UUID and major.
            for (String identifier : array) {
                BeaconInfo beaconInfo = getBeaconInfoFromIdentifier(identifier);
                String uuidIdentifier = createBeaconIdentifier(beaconInfo, null, true);
                result.add(uuidIdentifier);
            }
        }

        // Ignore the beacons we already have taken a position for
        Long dateLimit = (new Date()).getTime() - (long)(ApplicationParameters.getRangingTakeKitPositionDelay_1s(this.context) * 1000);
        // Example: a delay of 600 s gives dateLimit = now - 600000 ms, so any beacon located
        // within the last 10 minutes is ignored.
        HashMap<String, Date> kitsLastLocationDate = helper.getHashMapForKey(SharedPreferencesHelper.KitsLastLocationDate, Date.class);
        ArrayList<String> identifiersToRemove = new ArrayList<String>();
        for (Map.Entry<String, Date> entry : kitsLastLocationDate.entrySet()) {
            // Strictly newer than the limit; a date exactly at the limit is not ignored.
            if (entry.getValue().getTime() > dateLimit) {
                identifiersToRemove.add(entry.getKey());
            }
        }

        for (String idToRemove : identifiersToRemove) {
            // Stored keys have no type suffix, so the segments parse straight into major and minor
            // before being rebuilt without the minor.
            BeaconInfo beaconInfo = getBeaconInfoFromIdentifier(idToRemove);
            String uuidIdentifier = createBeaconIdentifier(beaconInfo, null, true);
            result.add(uuidIdentifier);
        }

        // May contain duplicates; callers only test membership with contains.
        return result;
    }
}
