/*
 * Uploads kit activities, unit activities and statistic blocks kept in SharedPreferencesHelper
 * lists to the server through WebProxy, and downloads the list of target kit beacons.
 * syncDataWithServerIfNeeded uses the dates saved in ApplicationStates and the intervals from
 * ApplicationParameters to decide which of sendAllUnitsInformation, sendStatistics and
 * getTargetKits to start. Each of these sets its VariableStore waiting flag before the request and
 * clears it in the callback or on MissingCredentialsException. isFetchCompleted sets
 * isBackgroundFetchCompleted once all three flags are clear. Stored activity records are deleted
 * only after a 200 response, by matching them against the request object kept in a field, and each
 * stored list is read and rewritten while holding its key string as a lock.
 */
package ca.welvirix.app.services.utils;

import android.location.Location;

import ca.welvirix.app.WelvirixApplication;
import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.ApplicationStates;
import ca.welvirix.app.services.models.BeaconInfo;
import ca.welvirix.app.services.models.KitActivity;
import ca.welvirix.app.services.models.StatisticBlock;
import ca.welvirix.app.services.models.UnitActivity;
import ca.welvirix.app.services.queries.AddAllUnitsInformationRequestQuery;
import ca.welvirix.app.services.queries.AddStatisticsRequestQuery;
import ca.welvirix.app.services.queries.GetTargetKitsRequestQuery;
import ca.welvirix.app.ui.activity.WelvirixActivity;

import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;

public class SendDataToServerHelper {
    /**
     * The service doubles as the Android Context for preferences, connectivity and statistics. Its
     * application context is cast to WelvirixApplication to reach the current activity and the
     * authentication state.
     */
    private WelvirixService context;

    /**
     * Set while building a batch, and true only when more than maxItemPerRequest kit activities
     * are stored; the success callback reads it to decide whether to start another batch at once.
     */
    boolean thereIsRemainingData = false;
    /**
     * Reset to false by syncDataWithServerIfNeeded and set to true only by isFetchCompleted, so it
     * reads false until a sync has started and all three requests have finished or been skipped.
     */
    boolean isBackgroundFetchCompleted = false;
    /**
     * Kept as fields so that removeSavedData and removeSavedStatistics can tell which stored
     * entries went out in the last request; each send replaces the query with a new one before
     * filling it.
     */
    AddAllUnitsInformationRequestQuery addAllUnitsInformationRequest;
    AddStatisticsRequestQuery addStatisticsRequest;
    GetTargetKitsRequestQuery getTargetKitsRequest;

    public SendDataToServerHelper(WelvirixService context) {
        this.context = context;
        this.addAllUnitsInformationRequest = new AddAllUnitsInformationRequestQuery();
        this.addStatisticsRequest = new AddStatisticsRequestQuery();
    }

    /**
     * Entry point for scheduled sends: passing false keeps the in-progress guard active.
     */
    public void sendAllUnitsInformation() {
        this.sendAllUnitsInformation(false);
    }

    /**
     * True marks a chained call from the success callback, which must get past the guard because
     * the waiting flag is still set from the previous batch. The Boolean is unboxed in the check,
     * so it must not be null.
     */
    public void sendAllUnitsInformation(Boolean isSendAllUnitsInformationAsync) {
        if (VariableStore.getInstance().getWaitingForSendAllUnitsInformation() && isSendAllUnitsInformationAsync == false) {
            L.d("Operation already in progress. Not executing 'sendAllUnitsInformation'");
            return;
        }

        int KitActivitiesCount = 0;
        int KitLocationsCount = 0;
        int UnitActivitiesCount = 0;
        // Caps each list in one request; with 120 kit activities stored, one request carries 50 of
        // them.
        int maxItemPerRequest = 50;

        if (Connectivity.isConnected(this.context)) {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this.context);
            // A fresh query per pass, so the lists below hold only this batch, which is what
            // removeSavedData later deletes.
            this.addAllUnitsInformationRequest = new AddAllUnitsInformationRequestQuery();

            // Fetch KitActivities + KitLocations
            synchronized (SharedPreferencesHelper.KitActivities) {
                // removeSavedData locks on the same key string, so reading here and rewriting
                // there do not interleave.
                ArrayList<KitActivity> kitActivities = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);

                // After reversing, the first maxItemPerRequest entries are the last ones in stored
                // order, last first: of 120 stored, indices 119 down to 70 are sent.
                Collections.reverse(kitActivities);

                if (kitActivities.size() > maxItemPerRequest) {
                    this.thereIsRemainingData = true;
                    // The sublist is copied so the batch does not stay a view over the full list.
                    kitActivities = new ArrayList(kitActivities.subList(0, maxItemPerRequest));
                } else {
                    this.thereIsRemainingData = false;
                }
                for (KitActivity kitActivity : kitActivities) {
                    KitActivitiesCount ++;
                    this.addAllUnitsInformationRequest.getKitActivities().add(kitActivity);
                    // Kit locations ride inside kit activities, so their count never exceeds the
                    // activity count and they have no stored list of their own here.
                    if (kitActivity.kitLocation != null) {
                        KitLocationsCount ++;
                        this.addAllUnitsInformationRequest.getKitLocations().add(kitActivity.kitLocation);
                    }
                }
            }

            // Fetch UnitActivities
            synchronized (SharedPreferencesHelper.UnitActivities) {
                ArrayList<UnitActivity> unitActivities = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);

                Collections.reverse(unitActivities);

                // Unit activities are capped the same way, but only the kit branch sets
                // thereIsRemainingData. Unit activities beyond the first 50 therefore wait for a
                // later call, unless a kit chain is already running.
                if (unitActivities.size() > maxItemPerRequest) {
                    UnitActivitiesCount = maxItemPerRequest;
                    this.addAllUnitsInformationRequest.setUnitActivity(new ArrayList(unitActivities.subList(0, maxItemPerRequest)));
                } else {
                    UnitActivitiesCount = unitActivities.size();
                    this.addAllUnitsInformationRequest.setUnitActivity(unitActivities);
                }
            }

            // Don't make the request if there is no data
            if (this.addAllUnitsInformationRequest.getKitActivities().size() == 0 &&
                this.addAllUnitsInformationRequest.getKitLocations().size() == 0 &&
                    this.addAllUnitsInformationRequest.getUnitActivity().size() == 0) {
                L.d("There is no unit data to send to the server.");
                // On a chained call the flag is still true from the previous batch, so it must be
                // cleared here or later scheduled sends would be refused.
                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                return;
            }

            WelvirixActivity currentActivity = ((WelvirixApplication) this.context.getApplicationContext()).getCurrentActivity();
            WebProxy webProxy = new WebProxy(this.context, currentActivity);
            L.d("Sending the command 'AddAllUnitsInformation' to the server. KitActivitiesCount(%d) KitLocationsCount(%d) UnitActivitiesCount(%d)", KitActivitiesCount, KitLocationsCount, UnitActivitiesCount);

            // Counts every attempt, including ones that later fail or throw.
            StatisticsHelper.incrementCountForKey(this.context, StatisticsHelper.ServerRequestCount);
            // Set before the call so an overlapping scheduled call returns early. Every callback
            // path and the exception path below clear it, except the chained success path, which
            // hands it on to the next batch.
            VariableStore.getInstance().setWaitingForSendAllUnitsInformation(true);
            try {
                webProxy.addAllUnitsInformation(this.addAllUnitsInformationRequest, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {
                        if (response.getResponseCode() == 200) {
                            // Only a 200 deletes the sent entries, so after any failure they stay
                            // stored and are picked up again by the next pass.
                            removeSavedData();

                            L.d("Command 'AddAllUnitsInformation' successfully completed.");

                            // Chaining repeats until a pass sees 50 or fewer kit activities: with
                            // 120 stored, passes send 50, 50 and 20, and each removes its batch
                            // before the next one reads storage.
                            if (thereIsRemainingData) {
                                // Resend the command because there are still remaning data to send
                                sendAllUnitsInformation(true);
                            } else {
                                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                                isFetchCompleted();
                            }
                        } else {
                            L.d("A problem occurred while sending the command 'AddAllUnitsInformation' to the server. ResponseStatusCode (%s)", response.getResponseCode());

                            // Nothing is removed here, so the whole batch is retried on a later
                            // scheduled pass.
                            VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                            isFetchCompleted();
                        }
                    }
                    @Override
                    public void onError(int responseCode) {
                        L.d("FailedCallback appened while sending the command 'AddAllUnitsInformation' to the server.");
                        VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                        isFetchCompleted();
                    }
                });
            } catch (MissingCredentialsException e) {
                // Thrown before any request goes out, so no callback will clear the flag; it is
                // cleared here instead.
                e.printStackTrace();
                VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
                isFetchCompleted();
            }
        } else {
            L.d("Can't send information to the server. There is no internet connection.");
            // A chained call arrives here with the flag still set.
            VariableStore.getInstance().setWaitingForSendAllUnitsInformation(false);
            // A scheduled call that is offline also lands here with its flag already false; the
            // check then only marks the fetch complete if the other two requests are idle.
            isFetchCompleted();
        }
    }

    /**
     * Re-reads both stored lists under their locks instead of reusing the batch, so entries stored
     * while the request was in flight survive. Only entries matching one in
     * addAllUnitsInformationRequest are dropped, and each list is written back whole.
     */
    private void removeSavedData() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this.context);

        // KitActivities + KitLocations
        synchronized (SharedPreferencesHelper.KitActivities) {
            ArrayList<KitActivity> kitActivities = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.KitActivities, KitActivity.class);

            ListIterator<KitActivity> it = kitActivities.listIterator();
            while (it.hasNext()) {
                KitActivity kitActivity = it.next();
                for (KitActivity kitActivityToRemove : this.addAllUnitsInformationRequest.getKitActivities()) {
                    // Kit activities match by RefId, so a sent entry must have a non-null RefId.
                    // Every stored entry sharing a sent RefId is removed, duplicates included.
                    if (kitActivityToRemove.RefId.equals(kitActivity.RefId)) {
                        it.remove();
                        break;
                    }
                }
            }

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.KitActivities, kitActivities);
        }

        // UnitActivities
        synchronized (SharedPreferencesHelper.UnitActivities) {
            ArrayList<UnitActivity> unitActivities = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.UnitActivities, UnitActivity.class);

            // removeAll relies on UnitActivity.equals, which is identity. The loop below removes
            // the stored entries that match a sent entry by beacon and SeenDate.
            unitActivities.removeAll(this.addAllUnitsInformationRequest.getUnitActivity());

            // A stored entry goes when its SeenDate, UUID, Major and Minor all equal those of a
            // sent entry, which must have all four non-null. Equal duplicates go together: two
            // stored sightings of one beacon at the same SeenDate are both dropped when one was
            // sent.
            ListIterator<UnitActivity> it = unitActivities.listIterator();
            while (it.hasNext()) {
                UnitActivity unitActivity = it.next();
                for (UnitActivity unitActivityToRemove : this.addAllUnitsInformationRequest.getUnitActivity()) {
                    if (unitActivityToRemove.SeenDate.equals(unitActivity.SeenDate) && unitActivityToRemove.UUID.equals(unitActivity.UUID)
                            && unitActivityToRemove.Major.equals(unitActivity.Major) && unitActivityToRemove.Minor.equals(unitActivity.Minor)) {
                        it.remove();
                        break;
                    }
                }
            }

            // Rewriting renumbers the remaining entries from 0, as getArrayListForKey requires.
            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.UnitActivities, unitActivities);
        }
    }

    /**
     * Has no chained mode, so any call made while a statistics request is pending returns at once.
     */
    public void sendStatistics() {
        if (VariableStore.getInstance().getWaitingForSendStatistics()) {
            return;
        }

        if (Connectivity.isConnected(this.context)) {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this.context);
            this.addStatisticsRequest = new AddStatisticsRequestQuery();

            // Fetch Statistics
            synchronized (SharedPreferencesHelper.AppStatistics) {
                // Takes every stored block, with no per-request cap.
                ArrayList<StatisticBlock> statistic = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
                this.addStatisticsRequest.setStatisticBlock(statistic);
                // Passing null empties the stored list right after it is read, so blocks recorded
                // during the request start a new list, and removeSavedStatistics works on that new
                // list.
                sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, null);
            }

            // Don't make the request if there is no data
            if (this.addStatisticsRequest.getStatisticBlocks().size() == 0) {
                L.d("There is no statistics to send to the server.");
                VariableStore.getInstance().setWaitingForSendStatistics(false);
                return;
            }

            WelvirixActivity currentActivity = ((WelvirixApplication) this.context.getApplicationContext()).getCurrentActivity();
            WebProxy webProxy = new WebProxy(this.context, currentActivity);
            L.d("Sending the command 'AddStatistics' to the server.");

            StatisticsHelper.incrementCountForKey(this.context, StatisticsHelper.ServerRequestCount);
            VariableStore.getInstance().setWaitingForSendStatistics(true);
            try {
                webProxy.addStatistics(this.addStatisticsRequest, new ICallback() {
                    @Override
                    public void onResult(CallResponse response) {
                        if (response.getResponseCode() == 200) {
                            // Storage was already emptied when the batch was taken, so this only
                            // affects blocks stored since then that equal, or share a date with, a
                            // sent block. The response JSON is then passed to
                            // ApplicationParameters, whose getters also supply the intervals in
                            // syncDataWithServerIfNeeded.
                            removeSavedStatistics();

                            // Update the application parameters from the response
                            ApplicationParameters.updateApplicationParameters(SendDataToServerHelper.this.context, response.getJSONObject());

                            L.d("Command 'AddStatistics' successfully completed.");
                        } else {
                            L.d("A problem occurred while sending the command 'AddStatistics' to the server. ResponseStatusCode (%s)", response.getResponseCode());
                        }

                        // Cleared on 200 and non-200 alike; a failed request is not retried within
                        // this call.
                        VariableStore.getInstance().setWaitingForSendStatistics(false);
                        isFetchCompleted();
                    }
                    @Override
                    public void onError(int responseCode) {
                        L.d("FailedCallback append while sending the command 'AddStatistics' to the server.");
                        VariableStore.getInstance().setWaitingForSendStatistics(false);
                        isFetchCompleted();
                    }
                });
            } catch (MissingCredentialsException e) {
                e.printStackTrace();
                VariableStore.getInstance().setWaitingForSendStatistics(false);
                isFetchCompleted();
            }
        } else {
            // The flag was false at the guard, so it is left alone and isFetchCompleted is not
            // called.
            L.d("Can't send statistics to the server. There is no internet connection.");
        }
    }

    private void removeSavedStatistics() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this.context);
        synchronized (SharedPreferencesHelper.AppStatistics) {
            ArrayList<StatisticBlock> statisticBlocks = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
            // removeAll uses StatisticBlock.equals. The loop then also drops any stored block
            // whose date() equals that of a sent block, so blocks for the same date are treated as
            // already sent.
            statisticBlocks.removeAll(this.addStatisticsRequest.getStatisticBlocks());

            ListIterator<StatisticBlock> it = statisticBlocks.listIterator();
            while (it.hasNext()) {
                StatisticBlock statisticBlock = it.next();
                for (StatisticBlock statisticBlockToRemove : this.addStatisticsRequest.getStatisticBlocks()) {
                    if (statisticBlockToRemove.date().equals(statisticBlock.date())) {
                        it.remove();
                        break;
                    }
                }
            }

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, statisticBlocks);
        }

    }

    /**
     * Needs a last known location; when there is none, nothing is sent, nothing is logged and the
     * flag is left untouched.
     */
    public void getTargetKits() {
        if (VariableStore.getInstance().getWaitingForGetTargetKits()) {
            return;
        }

        if (Connectivity.isConnected(this.context)) {
            LocationHelper locationHelper = LocationHelper.getInstance(this.context);
            Location lastKnowLocation = locationHelper.getLastKnownLocation();

            if (lastKnowLocation != null) {
                this.getTargetKitsRequest = new GetTargetKitsRequestQuery();
                // Date.toString uses the default time zone and the fixed "EEE MMM dd HH:mm:ss zzz
                // yyyy" layout, not the pattern SharedPreferencesHelper uses.
                this.getTargetKitsRequest.setDate(new Date(lastKnowLocation.getTime()).toString());
                // Coordinates narrow from double to float, about seven significant digits. The
                // accuracy in meters is truncated, so 12.7 becomes 12.
                this.getTargetKitsRequest.setLatitude((float)lastKnowLocation.getLatitude());
                this.getTargetKitsRequest.setLongitude((float)lastKnowLocation.getLongitude());
                this.getTargetKitsRequest.setAccuracy((int)lastKnowLocation.getAccuracy());

                WelvirixActivity currentActivity = ((WelvirixApplication)this.context.getApplicationContext()).getCurrentActivity();
                WebProxy webProxy = new WebProxy(this.context, currentActivity);
                L.d("Sending the command 'GetTargetKits' to the server.");

                StatisticsHelper.incrementCountForKey(this.context, StatisticsHelper.ServerRequestCount);
                VariableStore.getInstance().setWaitingForGetTargetKits(true);
                try {
                    webProxy.getTargetKits(this.getTargetKitsRequest, new ICallback() {
                        @Override
                        public void onResult(CallResponse response) {
                            if (response.getResponseCode() == 200) {
                                try {
                                    // Beacons are parsed into a new list that is written only
                                    // after the whole array has parsed. A JSONException part way
                                    // leaves the stored TargetKitBeacons as they were, and an
                                    // empty array stores an empty list.
                                    ArrayList<BeaconInfo> kitList = new ArrayList<BeaconInfo>();
                                    synchronized (SharedPreferencesHelper.TargetKitBeacons) {
                                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
                                        for (int i = 0; i < response.getJSONArray().length(); i++) {
                                            BeaconInfo beaconInfo = new BeaconInfo();
                                            beaconInfo.FillFromJsonObject(response.getJSONArray().getJSONObject(i));
                                            kitList.add(beaconInfo);
                                        }
                                        sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.TargetKitBeacons, kitList);
                                    }
                                    // Runs after the new list is written and the lock is released.
                                    BeaconsManager beaconsManager = BeaconsManager.getInstance(context);
                                    beaconsManager.refreshRegisteredBeacons();

                                    L.d("Command 'GetTargetKits' successfully completed.");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                L.d(String.format("A problem occurred while sending the command 'GetTargetKits' to the server. ResponseStatusCode (%s)", response.getResponseCode()));
                            }

                            // Cleared whatever the outcome, including a JSONException caught
                            // above.
                            VariableStore.getInstance().setWaitingForGetTargetKits(false);
                            isFetchCompleted();
                        }
                        @Override
                        public void onError(int responseCode) {
                            L.d("FailedCallback appened while sending the command 'GetTargetKits' to the server.");
                            VariableStore.getInstance().setWaitingForGetTargetKits(false);
                            isFetchCompleted();
                        }
                    });
                } catch (MissingCredentialsException e) {
                    e.printStackTrace();
                    VariableStore.getInstance().setWaitingForGetTargetKits(false);
                    isFetchCompleted();
                }
            }
        } else {
            L.d("Can't fetch target kits from the server. There is no internet connection.");
        }
    }

    /**
     * Starts each due operation, but the operations only launch their requests.
     * isBackgroundFetchCompleted turns true later from their callbacks, or at the end of this
     * method if nothing is pending.
     */
    public void syncDataWithServerIfNeeded() {
        boolean isAuthenticated = ((WelvirixApplication) this.context.getApplicationContext()).isAuthenticated();

        if (!isAuthenticated) {
            L.d("Not authenticated - Stop background fetch.");
            return;
        }

        // Reset before any request starts, so a caller polling isBackgroundFetchCompleted does not
        // see the previous sync's result.
        this.isBackgroundFetchCompleted = false;
        Date now = new Date();

        // Get application states
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this.context);
        ApplicationStates applicationStates = sharedPreferencesHelper.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class);
        // The first run has no stored states, so every date is null and all three operations are
        // due.
        if (applicationStates == null) {
            applicationStates = new ApplicationStates();
        }

        Date sendUnitsInformationDate = applicationStates.SendUnitsInformationDate;
        Date sendStatisticsDate = applicationStates.SendStatisticsDate;
        Date getTargetKitsDate = applicationStates.GetTargetKitsDate;

        // Validate - SendUnitsInformationDate
        if (sendUnitsInformationDate == null || now.getTime() - sendUnitsInformationDate.getTime() >= ApplicationParameters.getSendKitPositionsAndActivitiesEvery_1m(this.context) * 60.0 * 1000.0)
        {
            // Intervals are in minutes: with 15, the gap must reach 15 × 60 × 1000 = 900000 ms.
            // The date is set to now when the call returns, not when the server answers, so even
            // an offline or failed attempt waits a full interval before the next one.
            this.sendAllUnitsInformation();
            applicationStates.SendUnitsInformationDate = now;
        } else {
            L.d("Not ready yet for 'sendAllUnitsInformation'.");
        }

        // Validate - SendStatisticsDate
        if (sendStatisticsDate == null || now.getTime() - sendStatisticsDate.getTime() >= ApplicationParameters.getSendStatisticsEvery_1m(this.context) * 60.0 * 1000.0)
        {
            this.sendStatistics();
            applicationStates.SendStatisticsDate = now;
        } else {
            L.d("Not ready yet for 'sendStatistics'.");
        }

        // Validate - GetTargetKitsDate
        if (getTargetKitsDate == null || now.getTime() - getTargetKitsDate.getTime() >= ApplicationParameters.getGetTargetKitsEvery_1m(this.context) * 60.0 * 1000.0)
        {
            this.getTargetKits();
            applicationStates.GetTargetKitsDate = now;
        } else {
            L.d("Not ready yet for 'getTargetKits'.");
        }

        // Saved after all three checks; only the dates of the operations started in this pass
        // change.
        sharedPreferencesHelper.setObjectForKey(SharedPreferencesHelper.ApplicationStates, applicationStates);

        // Set isFetchCompleted if all the request have been skipped
        this.isFetchCompleted();
    }

    public boolean isBackgroundFetchCompleted() {
        return this.isBackgroundFetchCompleted;
    }

    /**
     * Returns nothing: it only sets isBackgroundFetchCompleted to true, never to false. The flags
     * live in the VariableStore singleton, so requests started through another instance also hold
     * it back.
     */
    private void isFetchCompleted() {
        VariableStore variableStore = VariableStore.getInstance();

        if (variableStore.getWaitingForSendAllUnitsInformation() == false &&
                variableStore.getWaitingForSendStatistics() == false &&
                variableStore.getWaitingForGetTargetKits() == false) {
                    this.isBackgroundFetchCompleted = true;
        }
    }
}
