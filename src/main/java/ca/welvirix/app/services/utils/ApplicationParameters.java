/*
 * Serves numeric tuning values that are kept as one String-to-Double map in shared preferences
 * under the AppParameters key, and replaces that map from a JSON object. Each getter builds a new
 * SharedPreferencesHelper, reads the whole map on every call and looks up one key. When the key is
 * absent, the getter returns a fixed default and logs a warning. updateApplicationParameters
 * writes the map that every getter reads, so a getter returns a stored value only for a key that
 * method has saved.
 */
package ca.welvirix.app.services.utils;

import android.content.Context;

import com.michaelflisar.lumberjack.L;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationParameters {

    /**
     * Each constant is both the key looked up in the stored map and the name printed in the
     * default-value warning. A JSON object passed to updateApplicationParameters must use exactly
     * these strings, case included, for a getter to see its value.
     */
    public static final String StatisticsBlockDuration_1m = "StatisticsBlockDuration_1m";
    public static final String WakeCountUpperLimitPerBlock = "WakeCountUpperLimitPerBlock";
    public static final String WakeCountLowerLimitPerBlock = "WakeCountLowerLimitPerBlock";
    public static final String SendKitPositionsAndActivitiesEvery_1m = "SendKitPositionsAndActivitiesEvery_1m";
    public static final String SendStatisticsEvery_1m = "SendStatisticsEvery_1m";
    public static final String GetTargetKitsEvery_1m = "GetTargetKitsEvery_1m";
    public static final String LocationValidTime_1s = "LocationValidTime_1s";
    public static final String MovingLocationSpeed_1mps = "MovingLocationSpeed_1mps";
    public static final String MovingLocationValidTime_1s = "MovingLocationValidTime_1s";
    public static final String RangingTakeKitPositionDelay_1s = "RangingTakeKitPositionDelay_1s";
    public static final String FilterShortReenterRegionDelay_1s = "FilterShortReenterRegionDelay_1s";
    public static final String EnterKitRegionRangingEvery_1s = "EnterKitRegionRangingEvery_1s";

    /**
     * Default 30.0 when the key is missing. No range check is made, so a stored value such as 0.0
     * or a negative number is returned as it is.
     */
    public static Double getStatisticsBlockDuration_1m(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        // containsKey, not a null check, decides the fallback, so any key present in the map wins
        // over the default.
        if (!parameters.containsKey(StatisticsBlockDuration_1m)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", StatisticsBlockDuration_1m);
        } else {
            retValue = parameters.get(StatisticsBlockDuration_1m);
        }

        return retValue;
    }

    /**
     * Default 15.0, while the lower-limit counterpart defaults to 5.0. Nothing here checks that a
     * stored upper limit stays above a stored lower limit.
     */
    public static Double getWakeCountUpperLimitPerBlock(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(WakeCountUpperLimitPerBlock)) {
            retValue = 15.0;
            L.d("Warning: The default value has been used for the parameter (%s).", WakeCountUpperLimitPerBlock);
        } else {
            retValue = parameters.get(WakeCountUpperLimitPerBlock);
        }

        return retValue;
    }

    /**
     * Default 5.0 when the key was never stored.
     */
    public static Double getWakeCountLowerLimitPerBlock(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(WakeCountLowerLimitPerBlock)) {
            retValue = 5.0;
            L.d("Warning: The default value has been used for the parameter (%s).", WakeCountLowerLimitPerBlock);
        } else {
            retValue = parameters.get(WakeCountLowerLimitPerBlock);
        }

        return retValue;
    }

    /**
     * Default 30.0. Like every getter it reads preferences on each call, and this class keeps no
     * cache, so no reload step is needed after updateApplicationParameters.
     */
    public static Double getSendKitPositionsAndActivitiesEvery_1m(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(SendKitPositionsAndActivitiesEvery_1m)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", SendKitPositionsAndActivitiesEvery_1m);
        } else {
            retValue = parameters.get(SendKitPositionsAndActivitiesEvery_1m);
        }

        return retValue;
    }

    /**
     * Default 30.0 when missing.
     */
    public static Double getSendStatisticsEvery_1m(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(SendStatisticsEvery_1m)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", SendStatisticsEvery_1m);
        } else {
            retValue = parameters.get(SendStatisticsEvery_1m);
        }

        return retValue;
    }

    /**
     * Default 30.0 when missing.
     */
    public static Double getGetTargetKitsEvery_1m(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(GetTargetKitsEvery_1m)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", GetTargetKitsEvery_1m);
        } else {
            retValue = parameters.get(GetTargetKitsEvery_1m);
        }

        return retValue;
    }

    /**
     * Default 30.0, the same as the moving-location time below, so with no stored parameters both
     * give identical values.
     */
    public static Double getLocationValidTime_1s(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(LocationValidTime_1s)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", LocationValidTime_1s);
        } else {
            retValue = parameters.get(LocationValidTime_1s);
        }

        return retValue;
    }

    /**
     * Default 4.0 when missing.
     */
    public static Double getMovingLocationSpeed_1mps(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(MovingLocationSpeed_1mps)) {
            retValue = 4.0;
            L.d("Warning: The default value has been used for the parameter (%s).", MovingLocationSpeed_1mps);
        } else {
            retValue = parameters.get(MovingLocationSpeed_1mps);
        }

        return retValue;
    }

    public static Double getMovingLocationValidTime_1s(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(MovingLocationValidTime_1s)) {
            retValue = 30.0;
            L.d("Warning: The default value has been used for the parameter (%s).", MovingLocationValidTime_1s);
        } else {
            retValue = parameters.get(MovingLocationValidTime_1s);
        }

        return retValue;
    }

    /**
     * Default 1800.0, the largest default in this class.
     */
    public static Double getRangingTakeKitPositionDelay_1s(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(RangingTakeKitPositionDelay_1s)) {
            retValue = 1800.0;
            L.d("Warning: The default value has been used for the parameter (%s).", RangingTakeKitPositionDelay_1s);
        } else {
            retValue = parameters.get(RangingTakeKitPositionDelay_1s);
        }

        return retValue;
    }

    /**
     * Default 120.0 when missing.
     */
    public static Double getFilterShortReenterRegionDelay_1s(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(FilterShortReenterRegionDelay_1s)) {
            retValue = 120.0;
            L.d("Warning: The default value has been used for the parameter (%s).", FilterShortReenterRegionDelay_1s);
        } else {
            retValue = parameters.get(FilterShortReenterRegionDelay_1s);
        }

        return retValue;
    }

    /**
     * Default 600.0 when missing.
     */
    public static Double getEnterKitRegionRangingEvery_1s(Context context) {
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        HashMap<String, Double> parameters = helper.getHashMapForKey(SharedPreferencesHelper.AppParameters, Double.class);
        Double retValue;
        if (!parameters.containsKey(EnterKitRegionRangingEvery_1s)) {
            retValue = 600.0;
            L.d("Warning: The default value has been used for the parameter (%s).", EnterKitRegionRangingEvery_1s);
        } else {
            retValue = parameters.get(EnterKitRegionRangingEvery_1s);
        }

        return retValue;
    }

    /**
     * Builds a brand-new map from every key of the JSON object and stores it without merging it
     * with the old one. A key left out of the JSON is therefore no longer found, and its getter
     * falls back to the default. Values go through getDouble, so numeric strings are accepted as
     * well as numbers.
     */
    public static void updateApplicationParameters(Context context, JSONObject newApplicationParameters) {
        HashMap<String, Double> parameters = new HashMap<>();
        Iterator<?> keys = newApplicationParameters.keys();

        String key;
        try {
            // The try wraps the whole loop. The first value that getDouble cannot turn into a
            // number ends the loop: keys read before it stay in the map, the rest are dropped, and
            // the partial map is still saved below. For example, {"A":1,"B":"x"} iterated A then B
            // stores only A.
            while( keys.hasNext() ){
                key = (String)keys.next();
                parameters.put(key, newApplicationParameters.getDouble(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Saving happens outside the try, so it runs even after a JSONException. An empty JSON
        // object stores an empty map, which puts every getter back on its default.
        SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
        helper.setHashMapForKey(SharedPreferencesHelper.AppParameters, parameters);
    }
}
