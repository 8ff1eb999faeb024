// Stand-in for MPAndroidChart's ChartTouchListener (not served here): holds the gesture names
// that LineChart reports.
package com.github.mikephil.charting.listener;

public class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }
}
