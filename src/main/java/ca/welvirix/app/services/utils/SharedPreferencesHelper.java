/*
 * Stores values in Android SharedPreferences as Gson JSON text, giving each key its own
 * preferences file named after that key. A list is saved as one entry per element under "0", "1"
 * and so on, a map as one entry per map key, a single object under the key itself, and a map of
 * lists as string sets. Each setter clears the file before writing and saves with apply(), so a
 * write replaces everything under that key, and a null argument leaves the file empty. Each getter
 * returns an empty collection, or null for an object, when nothing is stored.
 */
package ca.welvirix.app.services.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesHelper {

    /**
     * Each name is both a preferences file name and, as a string constant, one shared object that
     * SendDataToServerHelper synchronizes on to guard read-modify-write of that list.
     */
    public static final String BreadcrumbingBeacons = "BreadcrumbingBeacons";
    public static final String AuthenticationBeacons = "AuthenticationBeacons";
    public static final String CrowdsourcingBeacons = "CrowdsourcingBeacons";
    public static final String KitBeacons = "KitBeacons";
    public static final String AppParameters = "AppParameters";
    public static final String AppStatistics = "AppStatistics";
    public static final String UnitActivities = "UnitActivities";
    public static final String KitActivities = "KitActivities";
    public static final String KitsLastLocationDate = "KitsLastLocationDate";
    public static final String KitsLastLocations = "KitsLastLocations";
    public static final String ApplicationStates = "ApplicationStates";
    public static final String TargetKitBeacons = "TargetKitBeacons";

    private Context context;

    public SharedPreferencesHelper(Context context) {
        this.context = context;
    }

    /**
     * Built anew on each call. In the date pattern, 'Z' is quoted literal text, so it does not by
     * itself imply any zone conversion.
     */
    private Gson getGson() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        return gson;
    }

    //region HashMap Helpers

    public <T> void setHashMapForKey(String key, HashMap<String, T> values) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = getGson();
        // clear() runs before the puts, so map keys missing from values disappear from the file.
        SharedPreferences.Editor editor = sharedPreferences.edit().clear();
        if (values != null) {
            for (Map.Entry<String, T> entry : values.entrySet()) {
                String data = gson.toJson(entry.getValue());
                editor.putString(entry.getKey(), data);
            }
        }
        // apply() makes the new contents visible at once to later reads in this process and writes
        // them to disk in the background.
        editor.apply();
    }

    public <T> HashMap<String, T> getHashMapForKey(String key, Class<T> type) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        HashMap<String, T> result = new HashMap<String,T>();
        Map<String, ?> allData = sharedPreferences.getAll();

        if (allData == null || allData.isEmpty()) {
            return result;
        }

        Gson gson = getGson();
        for (Map.Entry<String, ?> entry : allData.entrySet()) {
            // Every value is cast to String, so the file must hold only what setHashMapForKey
            // wrote.
            String data = (String)entry.getValue();
            T object = gson.fromJson(data, type);
            result.put(entry.getKey(), object);
        }

        return result;
    }

    //endregion

    //region Array Helpers

    public <T> void setArrayListForKey(String key, ArrayList<T> values) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = getGson();
        SharedPreferences.Editor editor = sharedPreferences.edit().clear();
        if (values != null) {
            int counter = 0;
            for (T v : values) {
                String data = gson.toJson(v);
                // The index is used as the key because getAll returns entries in no set order;
                // getArrayListForKey uses it to restore the list order.
                editor.putString(Integer.toString(counter), data);
                counter ++;
            }
        }
        editor.apply();
    }

    public <T> ArrayList<T> getArrayListForKey(String key, Class<T> type) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);

        ArrayList<T> result = new ArrayList<T>();
        Map<String, ?> allData = sharedPreferences.getAll();
        String[] resultArray;

        if (allData == null || allData.isEmpty()) {
            return result;
        }

        // Each value lands at its parsed index in an array sized by the entry count, which needs
        // keys exactly "0" to "n-1". With entries "0" and "2", the array has length 2 and index 2
        // throws; a non-numeric key throws NumberFormatException.
        resultArray = new String[allData.size()];
        Gson gson = getGson();
        for (Map.Entry<String, ?> entry : allData.entrySet()) {
            int index = Integer.parseInt(entry.getKey());
            resultArray[index] = (String)entry.getValue();
        }

        for (int i = 0; i < resultArray.length; i++) {
            String data = resultArray[i];
            T object = gson.fromJson(data, type);
            result.add(object);
        }
        return result;
    }

    //endregion

    //region Object Helpers

    public <T> void setObjectForKey(String key, T object) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = getGson();
        SharedPreferences.Editor editor = sharedPreferences.edit().clear();
        if (object != null) {
            String data = gson.toJson(object);
            // The entry key equals the file name, which is what getObjectForKey looks up.
            editor.putString(key, data);
        }
        editor.apply();
    }

    public <T> T getObjectForKey(String key, Class<T> type) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, null);
        if (value == null) {
            return null;
        }

        Gson gson = getGson();
        T object = gson.fromJson(value, type);
        return object;
    }

    //endregion

    //region Array and HashMap Helpers

    public <T> void setHashMapWithArrayForKey(String key, HashMap<String, ArrayList<T>> values) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Gson gson = getGson();
        SharedPreferences.Editor editor = sharedPreferences.edit().clear();
        if (values != null) {
            for (Map.Entry<String, ArrayList<T>> entry : values.entrySet()) {
                // A HashSet keeps no order and stores equal JSON strings once, so two identical
                // elements come back as one and the list order is lost.
                HashSet<String> allDataForKey = new HashSet<String>();
                for (T v : entry.getValue()) {
                    String data = gson.toJson(v);
                    allDataForKey.add(data);
                }
                editor.putStringSet(entry.getKey(), allDataForKey);
            }
        }
        editor.apply();
    }

    public <T> HashMap<String, ArrayList<T>> getHashMapWithArrayForKey(String key, Class<T> type) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(key, Context.MODE_PRIVATE);

        HashMap<String, ArrayList<T>> result = new HashMap<String, ArrayList<T>>();
        Map<String, ?> allData = sharedPreferences.getAll();

        if (allData == null || allData.isEmpty()) {
            return result;
        }

        Gson gson = getGson();
        for (Map.Entry<String, ?> entry : allData.entrySet()) {
            ArrayList<T> arrayForKey = new ArrayList<T>();
            Set<String> arrayData = (HashSet<String>)entry.getValue();

            for (String v : arrayData) {
                T object = gson.fromJson(v, type);
                arrayForKey.add(object);
            }

            result.put(entry.getKey(), arrayForKey);
        }
        return result;
    }

    //endregion
}
