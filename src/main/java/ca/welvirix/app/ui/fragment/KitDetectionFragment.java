/*
 * Shows how close a kit is in three views: proximity circles with a percentage banner for the
 * latest averaged reading, a timeline of grouped readings, and a scrolling line chart of RSSI.
 * onStart registers a callback with the KitDetectionWrapper singleton and onStop clears it.
 * onResume rebuilds all three views from the wrapper's stored event lists. The averageRSSI
 * callback stores the newest RSSI in lastRSSI and starts a timer that appends lastRSSI to the
 * chart once a second on the UI thread, so the chart keeps advancing between readings. The
 * moveToLast flag decides whether each append scrolls the chart to its newest point.
 */
package ca.welvirix.app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.welvirix.app.R;
import ca.welvirix.app.services.callbacks.IKitDetectionWrapperCallback;
import ca.welvirix.app.services.models.ChartMarkerView;
import ca.welvirix.app.services.models.RSSIData;
import ca.welvirix.app.services.utils.KitDetectionWrapper;
import ca.welvirix.app.ui.control.ProximityCircles;
import ca.welvirix.app.ui.control.ProximityTimeLine;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class KitDetectionFragment extends WelvirixFragment {
    /**
     * Tracks which of the two layouts is showing; switchView flips it together with the visibility
     * and the menu icon.
     */
    Boolean isChartView = false;
    /**
     * When true, addEntry scrolls the chart to the newest point after each append; chart gestures
     * and the go-to-first button clear it, and the go-to-end button sets it again.
     */
    Boolean moveToLast = true;
    RelativeLayout kitTrackLayout;
    RelativeLayout kitChartLayout;
    ImageButton btnGoToFirst;
    ImageButton btnGoToEnd;

    MenuItem chartViewButton;
    private LineChart rssiChart;
    private ProximityCircles mCircles;
    private ProximityTimeLine mTimeLine;
    private TextView rssiListTextView;
    private Timer timer;
    /**
     * Latest averaged RSSI; the timer plots it every second, so the same value repeats on the
     * chart until a new reading replaces it.
     */
    private int lastRSSI;
    /**
     * Starts empty so setTitle can still run when the intent carries no kit info.
     */
    private JSONObject kitInfo = new JSONObject();
    private KitDetectionWrapper kitDetectionWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_kit_detection, container, false);

        try {
            // If the extra is missing or malformed, kitInfo stays empty and setTitle finds no name
            // in it.
            String kitInfoString = getActivity().getIntent().getStringExtra("kitInfo");
            if (kitInfoString != null) {
                kitInfo = new JSONObject(kitInfoString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        kitTrackLayout = (RelativeLayout)view.findViewById(R.id.kit_track_fragment_root);
        kitChartLayout = (RelativeLayout)view.findViewById(R.id.kit_detection_chart_fragment_root);
        this.rssiChart = (LineChart)view.findViewById(R.id.levels_chart);
        this.mCircles = (ProximityCircles) view.findViewById(R.id.proximity_circles_view);
        this.mTimeLine = (ProximityTimeLine) view.findViewById(R.id.proximity_timeline_view);
        this.rssiListTextView = (TextView) view.findViewById(R.id.rssi_list);

        btnGoToFirst = (ImageButton) view.findViewById(R.id.btn_goto_first);
        btnGoToFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the animation when the chart has no points, but still stops auto-follow so
                // the timer's appends do not pull the view back to the end.
                if (rssiChart.getData().getEntryCount() > 0) {
                    rssiChart.moveViewToAnimated(0, 0, YAxis.AxisDependency.LEFT, 3000);
                }
                setMoveToLast(false);
            }
        });
        btnGoToEnd = (ImageButton) view.findViewById(R.id.btn_goto_end);
        btnGoToEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rssiChart.getData().getEntryCount() > 0) {
                    // Entries sit at x = 0 to count-1, so the entry count is one step past the
                    // last point, which brings the newest data into view.
                    rssiChart.moveViewToAnimated(rssiChart.getData().getEntryCount(), 0, YAxis.AxisDependency.LEFT, 3000);
                }
                setMoveToLast(true);
            }
        });

        // setTitle needs kitInfo parsed above, and initChart needs rssiChart found above, so both
        // run after those steps.
        setTitle();
        initChart();
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Builds the callback handed to the wrapper in onStart; UI work is posted with runOnUiThread
     * because views may only be touched on the UI thread, and a null activity means the fragment
     * is detached, so the update is dropped.
     */
    private IKitDetectionWrapperCallback getWrapperCallback() {
        IKitDetectionWrapperCallback kitDetectionWrapperCallback = new IKitDetectionWrapperCallback() {
            @Override
            public void onRangeKit(RSSIData rssiData) {

            }

            @Override
            public void averageBeaconInGroup(final RSSIData rssiData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each grouped reading adds one more percentage to the timeline.
                            mTimeLine.addProximityPercent(rssiData.percentage);
                            mTimeLine.invalidate();
                        }
                    });
                }
            }

            @Override
            public void averageRSSI(final RSSIData rssiData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBannerMessage(String.format("%s%%", rssiData.percentage));
                            mCircles.setProximityPercent(rssiData.percentage);
                            lastRSSI = rssiData.rssi;
                            // The first averaged reading starts the per-second chart timer if
                            // feedChartData did not already start it.
                            if (timer == null) {
                                initTimer();
                            }
                            mCircles.invalidate();
                        }
                    });
                }
            }
        };
        return kitDetectionWrapperCallback;
    }

    public void setBannerMessage(String msg) {
        rssiListTextView.setText(msg);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_chart_view, menu);
        // Kept so switchView can swap the icon of the first menu item between the chart and track
        // images.
        chartViewButton = menu.getItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_switch_view:
                switchView();
                break;
            default:
                // Any item other than the view switch is left to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * org.json's getString throws when the key is missing, which is caught and leaves the title
     * unchanged; a JSON null comes back as the text "null", which falls back to the default
     * vehicle name.
     */
    private void setTitle() {
        try {
            String customName = kitInfo.getString("CustomName");
            if (customName != null && !customName.equals("null")) {
                setActivityTitle(customName);
            } else {
                setActivityTitle(getString(R.string.default_vehicle_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hidden layout is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void switchView() {
        if (!isChartView) {
            // change to ChartView
            kitChartLayout.setVisibility(View.VISIBLE);
            kitTrackLayout.setVisibility(View.INVISIBLE);
            chartViewButton.setIcon(getResources().getDrawable(R.drawable.ic_track_view));
        isChartView = true;
        } else {
            // change to TrackView
            kitChartLayout.setVisibility(View.INVISIBLE);
            kitTrackLayout.setVisibility(View.VISIBLE);
            chartViewButton.setIcon(getResources().getDrawable(R.drawable.ic_chart_view));
        isChartView = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every view from the wrapper's stored events; this relies on onStart having
        // already assigned kitDetectionWrapper.
        feedProximityTimeLine();
        feedProximityCircles();
        feedChartData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the callback stops updates while the fragment is not visible; onStart registers
        // a fresh one.
        kitDetectionWrapper = KitDetectionWrapper.getInstance();
        if (kitDetectionWrapper != null) {
            kitDetectionWrapper.clearKitDetectionWrapperCallback();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the appends once the chart view is gone; resetting to null lets
        // initTimer create a new timer after the view is recreated.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        kitDetectionWrapper = KitDetectionWrapper.getInstance();
        if (kitDetectionWrapper != null) {
            kitDetectionWrapper.setKitDetectionWrapperCallback(getWrapperCallback());
        }
    }

    /**
     * Only one timer may exist, because a second one would double the append rate. The first run
     * is immediate (delay 0) and later runs follow every 1000 ms on the Timer thread, so each run
     * posts addEntry to the UI thread.
     */
    private void initTimer() {
        if (timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addEntry(lastRSSI);
                            }
                        });
                    }

                }
            }, 0, 1000);
        }
    }

    private void initChart() {
        // configure the chart
        this.rssiChart.getDescription().setEnabled(false);
        this.rssiChart.setTouchEnabled(true);
        this.rssiChart.setDragEnabled(true);
        this.rssiChart.setScaleEnabled(false);
        this.rssiChart.setDrawGridBackground(true);
        this.rssiChart.getLegend().setEnabled(false);

        // show a marker on the data points
        ChartMarkerView mv = new ChartMarkerView(getActivity(), R.layout.chart_value_marker);
        mv.setChartView(this.rssiChart);
        this.rssiChart.setMarker(mv);

        // enable/disable scaling and dragging
        this.rssiChart.setPinchZoom(false);
        this.rssiChart.setBackgroundColor(Color.TRANSPARENT);
        this.rssiChart.setOnChartGestureListener(getOnChartGestureListener());

        // get the x-axis object
        XAxis xl = this.rssiChart.getXAxis();
        xl.setTextColor(Color.argb(255, 0, 112, 231));
        xl.setDrawGridLines(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);

        // this sets the distance from one x-value to another
        // each x-value has the size of 1, so with the call of
        // the set granularity method here, it will be combined into 5
        xl.setGranularity(5f);

        // start the x-axis at 1
        xl.setAxisMinimum(1);

        // set the formatter for the labels at the bottom / x-axis
        xl.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Reads the x value as a count of seconds. For example, 3725 gives hours 1,
                // minutes 2 and seconds 5, shown as "01:02:05"; 75 gives "01:15"; and 42 gives
                // ":42".
                float fractionalHours = value / 3600;
                int hours = (int) fractionalHours;
                int minutes = (int)((value - (hours * 3600)) / 60);
                int seconds = (int) (value - ((hours * 3600) + minutes * 60));
                String time = String.format(":%02d", seconds);
                if (hours > 0) {
                    time = String.format("%02d:%02d:%02d",hours, minutes, seconds);
                } else {
                    if (minutes > 0) {
                        time = String.format("%02d:%02d",minutes, seconds);
                    }
                }

                return time;
            }
        });

        // left y-axis
        YAxis leftAxis = this.rssiChart.getAxisLeft();
        leftAxis.setTextColor(Color.argb(255, 0, 112, 231));
        leftAxis.setDrawTopYLabelEntry(false);
        // This -100 to -10 range matches the clamping in addEntry, so every plotted point stays
        // inside the axis.
        leftAxis.setAxisMaximum(-10f);
        leftAxis.setAxisMinimum(-100f);
        leftAxis.setLabelCount(9, false);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = this.rssiChart.getAxisRight();
        rightAxis.setEnabled(false);

        // add an empty data object
        this.rssiChart.setData(new LineData());
        this.rssiChart.getData().setValueTextColor(Color.WHITE);
    }

    private void addEntry(int rssi) {
        // Out-of-range values are pinned to the axis bounds, and 0 is treated as no signal. For
        // example, -120 becomes -100, 0 becomes -100, and -5 becomes -10.
        if (rssi == 0 || rssi < -100)
            rssi = -100;
        else if (rssi > -10)
            rssi = -10;

        LineData data = this.rssiChart.getData();

        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(0);

            // The single data set at index 0 is created lazily on the first point.
            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            // Uses the set's current size as x, so the points get consecutive x values 0, 1, 2 and
            // so on, one unit per append.
            data.addEntry(new Entry(set.getEntryCount(), rssi), 0);
            data.notifyDataChanged();

            // let the chart know it's data has changed
            this.rssiChart.notifyDataSetChanged();

            // limit the number of visible entries
            this.rssiChart.setVisibleXRangeMaximum(30);

            // this automatically refreshes the chart (calls invalidate())
            if (moveToLast) {
                this.rssiChart.moveViewToX(data.getEntryCount());
            }
        }
    }

    private LineDataSet createSet() {
        // Starts with no entries and an empty label; the legend is disabled in initChart, so the
        // label is never shown.
        LineDataSet set = new LineDataSet(null, "");
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setCubicIntensity(0.3f);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setDrawCircles(false);
        set.setLineWidth(2f);
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setDrawValues(false);

        return set;
    }

    private OnChartGestureListener getOnChartGestureListener() {
        OnChartGestureListener chartGestureListener = new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Any touch gesture stops auto-follow so the position the user scrolled to is
                // kept; the go-to-end button turns it back on.
                setMoveToLast(false);
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        };
        return chartGestureListener;
    }

    private void setMoveToLast(Boolean moveToLast) {
        this.moveToLast = moveToLast;
    }

    /**
     * Fills up to 19 notches of 5 seconds each, walking back from now. Notch i has the boundary
     * now - (i+1)*5 s. The newest unused event fills the notch when its date is after the
     * boundary; otherwise the notch gets 0. For example, with events at now-3 s and now-12 s,
     * notch 0 (boundary -5 s) takes the -3 s event, notch 1 (boundary -10 s) gets 0, and notch 2
     * (boundary -15 s) takes the -12 s event. Once the events run out, no more notches are added,
     * so the list can be shorter than 19. Values are ordered newest first.
     */
    private void feedProximityTimeLine() {
        // call clear
        mTimeLine.clearProximityPercents();

        ArrayList<Integer> proximityPercents = new ArrayList<>();

        // look for kit
        if (kitDetectionWrapper.groupedKitEvents.size() > 0) {
            // initialize to the end of the list
            int eventIndex = kitDetectionWrapper.groupedKitEvents.size() - 1;
            Date now = new Date();
            for (int i = 0; i < 19; ++i) {
                if (eventIndex >= 0) {
                    RSSIData rssiData = kitDetectionWrapper.groupedKitEvents.get(eventIndex);
                    // (60 / 12) is integer arithmetic equal to 5, so notch i's boundary lies (i+1)
                    // * 5000 ms before now.
                    long notchTime = now.getTime() - ((i+1) * (60 / 12) * 1000);
                    Date notchDate = new Date(notchTime);
                    if (rssiData != null && rssiData.date.after(notchDate)) {
                        proximityPercents.add(rssiData.percentage);
                        // decrement, we used up this one!
                        --eventIndex;
                    } else {
                        proximityPercents.add(0);
                    }
                }
            }
        }
        mTimeLine.addProximityPercents(proximityPercents);
        mTimeLine.invalidate();
    }

    /**
     * Shows the newest averaged reading only when it is less than 4 seconds old; otherwise the
     * circles keep their previous percentage and the banner stays unchanged.
     */
    private void feedProximityCircles() {
        if (kitDetectionWrapper.averagedKitEvents.size() > 0) {
            int eventIndex = kitDetectionWrapper.averagedKitEvents.size() - 1;
            RSSIData rssiData = kitDetectionWrapper.averagedKitEvents.get(eventIndex);
            Date now = new Date();
            long notchTime = now.getTime() - (4 * 1000);
            Date notchDate = new Date(notchTime);
            if (rssiData != null && rssiData.date.after(notchDate)) {
                mCircles.setProximityPercent(rssiData.percentage);
                setBannerMessage(String.format("%s%%", rssiData.percentage));
            }
        }
        mCircles.invalidate();
    }

    private void feedChartData() {
        // Re-running initChart replaces the data with an empty LineData, so replaying the stored
        // events on each resume does not stack onto earlier points.
        initChart();
        if (kitDetectionWrapper.averagedKitEvents.size() > 0) {
            int eventIndex = kitDetectionWrapper.averagedKitEvents.size() - 1;
            Boolean didFeedChart = false;
            // Replays every averaged event oldest first, one x step each, regardless of the real
            // time between them.
            for (int i = 0; i <= eventIndex; ++i) {
                RSSIData rssiData = kitDetectionWrapper.averagedKitEvents.get(i);
                addEntry(rssiData.rssi);
                didFeedChart = true;
            }
            if (didFeedChart) {
                // Seeds lastRSSI with the newest stored reading so the timer continues from it;
                // initTimer does nothing if a timer is already running.
                lastRSSI = kitDetectionWrapper.averagedKitEvents.get(eventIndex).rssi;
                initTimer();
            }
        }
    }
}
