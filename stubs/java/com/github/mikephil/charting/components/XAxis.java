// Stand-in for MPAndroidChart's XAxis (not served here): the horizontal axis, labelled at the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /**
     * Labels are always drawn at the bottom.
     */
    public void setPosition(XAxisPosition position) {
    }

    /**
     * Labels are drawn centred on their value, clipped or not.
     */
    public void setAvoidFirstLastClipping(boolean avoid) {
    }
}
