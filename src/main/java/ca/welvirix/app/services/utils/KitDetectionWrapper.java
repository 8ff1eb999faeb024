/*
 * Wraps a KitDetectionHelper for one kit description. Each ranged RSSI reading is stamped with the
 * time and a proximity percentage, stored, and passed to a location callback and then a detection
 * callback. The reading is then folded into a rolling average over the last averageDuration_1ms
 * milliseconds. Group averages reported by the helper take the same route into groupedKitEvents,
 * but the rolling average goes only to the detection callback. Construction starts detection and
 * hooks app lifecycle events, so detection stops in the background and restarts in the foreground;
 * getInstance(activity, info) stops the previous instance before replacing it.
 */
package ca.welvirix.app.services.utils;

import ca.welvirix.app.WelvirixService;
import ca.welvirix.app.services.callbacks.IKitDetectionCallback;
import ca.welvirix.app.services.callbacks.IKitDetectionWrapperCallback;
import ca.welvirix.app.services.callbacks.ILifeCycleHandlerCallback;
import ca.welvirix.app.services.models.RSSIData;
import ca.welvirix.app.ui.activity.WelvirixActivity;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KitDetectionWrapper
{
    //region Members
    JSONObject kitInfo;
    KitDetectionHelper kitDetectionHelper;
    IKitDetectionWrapperCallback kitDetectionWrapperCallBack;
    IKitDetectionWrapperCallback kitLocationWrapperCallBack;
    IKitDetectionWrapperCallback lastKitDetectionWrapperCallBack;
    IKitDetectionWrapperCallback lastkitLocationWrapperCallBack;

    WelvirixService mContext;
    WelvirixActivity mActivity;

    /**
     * Set by startDetection and cleared by stopDetection. stopDetection and the lifecycle callback
     * read it, so detection is not stopped twice and is restarted only when it is off.
     * startDetection itself does not check it.
     */
    Boolean didStartDetection = false;

    private static KitDetectionWrapper mInstance = null;

    /**
     * Averaging window in milliseconds: 3000 means the last three seconds of ranged events.
     */
    int averageDuration_1ms = 3000;
    /**
     * Every raw ranged reading, in arrival order and only ever appended to here; callBackAverage
     * scans the whole list and keeps only entries inside the window.
     */
    public ArrayList<RSSIData> rangedKitEvents = new ArrayList<>();
    /**
     * Readings built from the helper's averageBeaconInGroup reports.
     */
    public ArrayList<RSSIData> groupedKitEvents = new ArrayList<>();

    /**
     * One entry per ranged reading, holding the rolling average computed right after that reading
     * arrived.
     */
    public ArrayList<RSSIData> averagedKitEvents = new ArrayList<>();
    //endregion

    //region Constructors
    public KitDetectionWrapper(WelvirixActivity activity, JSONObject info) {
        this.mActivity = activity;
        this.mContext = this.mActivity.getWelvirixService();
        this.kitInfo = info;
        // mActivity must already be assigned, because both the service and the application come
        // from it.
        this.mActivity.getWelvirixApplication().getLifecycleHandler().setWelvirixLifeCycleCallback(getLifecycleHandlerCallback());
        startDetection();
    }

    public static KitDetectionWrapper getInstance(WelvirixActivity activity, JSONObject info) {
        // The old instance is left as is except that its helper is stopped, so only the newest
        // instance keeps ranging.
        if (mInstance != null)
            mInstance.stopDetection();

        mInstance = new KitDetectionWrapper(activity, info);
        return mInstance;
    }

    /**
     * Returns null until the two-argument getInstance has run.
     */
    public static KitDetectionWrapper getInstance() {
        return mInstance;
    }

    /**
     * The returned callback reads didStartDetection at event time. If stopDetection was called by
     * hand, going to the background does nothing, and returning to the foreground starts detection
     * again.
     */
    private ILifeCycleHandlerCallback getLifecycleHandlerCallback(){
        ILifeCycleHandlerCallback callback = new ILifeCycleHandlerCallback() {
            @Override
            public void onEnterBackground() {
                if (didStartDetection)
                    stopDetection();
            }

            @Override
            public void onEnterForeground() {
                if (didStartDetection == false)
                    startDetection();
            }
        };

        return callback;
    }
    //endregion

    //region Callbacks
    public void setKitDetectionWrapperCallback(IKitDetectionWrapperCallback callBack){
        this.kitDetectionWrapperCallBack = callBack;
    }

    public void clearKitDetectionWrapperCallback(){
        this.kitDetectionWrapperCallBack = null;
    }

    public void setKitLocationWrapperCallback(IKitDetectionWrapperCallback callBack){
        this.kitLocationWrapperCallBack = callBack;
    }

    public void clearKitLocationWrapperCallback(){
        this.kitLocationWrapperCallBack = null;
    }
    //endregion

    //region Implementation
    public void startDetection()
    {
        // Each start builds a fresh helper. The anonymous callback reads the two callback fields
        // at event time, so callbacks set or cleared later take effect on the next reading.
        kitDetectionHelper = new KitDetectionHelper(this.mContext, new IKitDetectionCallback() {
            @Override
            public void onRangeKit(int rssi) {
                RSSIData rssiData = createRSSIData(rssi);

                // The reading is appended before averaging so that the newest reading falls inside
                // the window callBackAverage computes.
                rangedKitEvents.add(rssiData);

                // The location callback is told first, then the detection callback; both receive
                // the same RSSIData object.
                if (kitLocationWrapperCallBack != null)
                    kitLocationWrapperCallBack.onRangeKit(rssiData);

                if (kitDetectionWrapperCallBack != null)
                    kitDetectionWrapperCallBack.onRangeKit(rssiData);

                callBackAverage();
            }

            @Override
            public void averageBeaconInGroup(int rssi) {
                RSSIData rssiData = createAverageRSSIData(rssi);
                groupedKitEvents.add(rssiData);

                if (kitLocationWrapperCallBack != null)
                    kitLocationWrapperCallBack.averageBeaconInGroup(rssiData);

                if (kitDetectionWrapperCallBack != null)
                    kitDetectionWrapperCallBack.averageBeaconInGroup(rssiData);
            }
        });

        // Detection for kitInfo starts before group callbacks begin; stopDetection stops them in
        // the same order.
        kitDetectionHelper.startDetectionForKitInfo(kitInfo);
        kitDetectionHelper.beginGroupCallback();

        didStartDetection = true;
    }

    public void stopDetection()
    {
        if (didStartDetection)
        {
            kitDetectionHelper.stopDetection();
            kitDetectionHelper.stopGroupCallback();
            didStartDetection = false;
        }
    }

    //region Average
    public RSSIData createAverageRSSIData(int rssi)
    {
        RSSIData rssiData = new RSSIData();
        rssiData.date = new Date();
        rssiData.rssi = rssi;
        // The percentage comes from the current helper, so this must not run before startDetection
        // has created one.
        rssiData.percentage = this.kitDetectionHelper.getPercentageOfProximity(rssi);

        return rssiData;
    }

    /**
     * Fills the same fields as createAverageRSSIData; the two differ only in which list the caller
     * stores the result in.
     */
    public RSSIData createRSSIData(int rssi)
    {
        RSSIData rssiData = new RSSIData();
        rssiData.date = new Date();
        rssiData.rssi = rssi;
        rssiData.percentage = this.kitDetectionHelper.getPercentageOfProximity(rssi);

        return rssiData;
    }

    // Averages the RSSI values ranged during the last averageDuration_1ms milliseconds
    public void callBackAverage(){
        int average = 0;

        Date now = new Date();
        // Example: if now is 10,000 ms, averageStart is 7,000 ms. A reading stamped 8,000 counts,
        // but one stamped 7,000 or 6,500 does not, because after() is strict.
        Date averageStart = new Date(now.getTime() - averageDuration_1ms);

        int sumRSSI = 0;
        int countRSSI = 0;

        for (RSSIData rssiData : this.rangedKitEvents) {
            if (rssiData.date.after(averageStart)) {
                int rssiValue = rssiData.rssi;
                sumRSSI += rssiValue;
                countRSSI++;
            }
        }

        // With no readings in the window the average stays 0. A zero sum also leaves 0, the same
        // value the division would give. Integer division truncates toward zero: readings of -70
        // and -61 sum to -131, and the average is -65.
        if (countRSSI != 0 && sumRSSI != 0){
            average = sumRSSI / countRSSI;
        }

        RSSIData rssiData = createAverageRSSIData(average);

        averagedKitEvents.add(rssiData);
        // Only the detection callback receives the rolling average; the location callback never
        // does.
        if (kitDetectionWrapperCallBack != null)
            this.kitDetectionWrapperCallBack.averageRSSI(rssiData);
    }
    //endregion
    //endregion
}
