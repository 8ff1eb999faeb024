package ca.welvirix.app.services.utils;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.models.ApplicationStates;
import ca.welvirix.app.services.models.StatisticBlock;

import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatisticsHelper
{
    public static final String BeaconWakeCount = "BeaconWakeCount";
    public static final String GetPositionCount = "GetPositionCount";
    public static final String ServerRequestCount = "ServerRequestCount";

    /**
     * Adds one to the named counter in the newest statistic block and writes the whole list back
     * to shared preferences. The key must be one of the three seeded counters, since the stored
     * count is unboxed before adding.
     */
    public static void incrementCountForKey(WelvirixService context, String key)
    {
        // Locks on the key's string constant, which the JVM interns, so every caller in the
        // process shares one monitor and the read, increment and write cannot interleave.
        synchronized (SharedPreferencesHelper.AppStatistics) {
            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
            ArrayList<StatisticBlock> appStatistics = sharedPreferencesHelper.getArrayListForKey(SharedPreferencesHelper.AppStatistics, StatisticBlock.class);
            // May append a fresh block to appStatistics, which is why the list, and not just the
            // block, is saved afterwards.
            StatisticBlock statisticBlock = getCurrentStatisticBlock(context, sharedPreferencesHelper, appStatistics);

            Integer newValue = statisticBlock.Counts.get(key) + 1;
            statisticBlock.Counts.put(key, newValue);

            L.d("Key:%s NewValue:%d", key, newValue);

            sharedPreferencesHelper.setArrayListForKey(SharedPreferencesHelper.AppStatistics, appStatistics);
        }
    }

    // Every {x} minutes, we try to increase or decrease the number of BeaconID used for crowdsourcing.
    private static StatisticBlock getCurrentStatisticBlock(WelvirixService context, SharedPreferencesHelper sharedPreferencesHelper, ArrayList<StatisticBlock> appStatistics) {
        StatisticBlock statisticBlock = null;

        // We look for the current StatisticBlock for the current time period,
        // and we create a new one if the current one doesn't exist.
        if(appStatistics.size() > 0) {
            statisticBlock = appStatistics.get(appStatistics.size() - 1);

            Date now = new Date();
            // End of the block's window. With BlockDuration_1m = 15 and Milliseconds = 1,000,000
            // the block expires at 1,000,000 + 15 * 60 * 1000 = 1,900,000.
            Date timeoutDate = new Date(statisticBlock.Milliseconds + (int)statisticBlock.BlockDuration_1m * 60 * 1000);

            if(now.after(timeoutDate)) {
                // The expired block's wake count is judged once, as it closes, before a new block
                // replaces it.
                verifyBeaconWakeCountLimits(context, statisticBlock);
                statisticBlock = null; // It will create a new StatisticBlock below
            }
        }

        if(statisticBlock == null) {
            // Falls back to index 0 when no ApplicationStates has been stored yet.
            Integer crowdsourcingIndex = 0;
            ApplicationStates applicationStates = sharedPreferencesHelper.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class);
            if (applicationStates != null)
                crowdsourcingIndex = applicationStates.CrowdsourcingBeaconIndex;

            statisticBlock = new StatisticBlock();
            statisticBlock.Milliseconds = new Date().getTime();
            statisticBlock.BlockDuration_1m = ApplicationParameters.getStatisticsBlockDuration_1m(context);
            statisticBlock.CrowdsourcingIndex = crowdsourcingIndex;
            statisticBlock.Counts = new HashMap<String, Integer>();
            // All three counters start at zero so incrementCountForKey can read any of them
            // without a missing entry.
            statisticBlock.Counts.put(BeaconWakeCount, 0);
            statisticBlock.Counts.put(GetPositionCount, 0);
            statisticBlock.Counts.put(ServerRequestCount, 0);

            appStatistics.add(statisticBlock);
        }

        return statisticBlock;
    }

    // This is checked every {x} minutes, and we decide if we have to increase or decrease the number of BeaconID for crowdsourcing.
    private static void verifyBeaconWakeCountLimits(WelvirixService context, StatisticBlock statisticBlock)
    {
        Integer beaconWakeCount = statisticBlock.Counts.get(StatisticsHelper.BeaconWakeCount);
        // Reaching the upper limit moves the index up by one and reaching the lower limit moves it
        // down by one. A count between the two limits leaves the index as it is.
        if (beaconWakeCount >= ApplicationParameters.getWakeCountUpperLimitPerBlock(context)) {
            updateCrowdsourcingBeaconIndex(context, 1);
        }
        else if (beaconWakeCount <= ApplicationParameters.getWakeCountLowerLimitPerBlock(context)) {
            updateCrowdsourcingBeaconIndex(context, -1);
        }
    }

    /**
     * Shifts the stored crowdsourcing beacon index by change. The new value is stored, and
     * registered beacons are refreshed, only while it stays within 0 to 7. A result of 8 or more,
     * or below 0, is dropped without saving.
     */
    private static void updateCrowdsourcingBeaconIndex(WelvirixService context, Integer change)
    {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        ApplicationStates applicationStates = sharedPreferencesHelper.getObjectForKey(SharedPreferencesHelper.ApplicationStates, ApplicationStates.class);
        if (applicationStates == null)
            applicationStates = new ApplicationStates();

        applicationStates.CrowdsourcingBeaconIndex += change;

        if (applicationStates.CrowdsourcingBeaconIndex >= 8)
        {
            L.d("Maximum CrowdsourcingBeaconIndex reached. Can't change the index.");
            return;
        }
        else if (applicationStates.CrowdsourcingBeaconIndex >= 0) {
            L.d("Changed CrowdsourcingBeaconIndex to (%d)", applicationStates.CrowdsourcingBeaconIndex);
            sharedPreferencesHelper.setObjectForKey(SharedPreferencesHelper.ApplicationStates, applicationStates);
            // Registered beacons are refreshed only after the new index has been saved.
            context.refreshRegisteredBeacons();
        }
    }
}
