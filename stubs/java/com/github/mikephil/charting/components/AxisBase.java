// Stand-in for MPAndroidChart's AxisBase (not served here): the settings an axis keeps.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private int textColor = Color.BLACK;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private float granularity;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    /**
     * The minimum set on the axis, or dataMinimum when none is set.
     */
    public float getAxisMinimum(float dataMinimum) {
        return Float.isNaN(axisMinimum) ? dataMinimum : axisMinimum;
    }

    public float getAxisMaximum(float dataMaximum) {
        return Float.isNaN(axisMaximum) ? dataMaximum : axisMaximum;
    }

    /**
     * The step between labels; 0 leaves it to the chart.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * The label of a value: the formatter's text, or the value as an integer when none is set.
     */
    public String getLabel(float value) {
        // Without a formatter the value is rounded to a whole number, where the library's default
        // formatter prints the decimals the axis needs.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(Math.round(value));
    }
}
