// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project; not the library's code.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private boolean enabled = true;
    private float textSize = 30f;
    /** NaN until set: the chart then picks the range from the entries. */
    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;
    private float granularity = 1f;
    private ValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean drawGridLinesBehindData = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Stores the size as given, whereas MPAndroidChart clamps it to 6–24 and converts it from dp
     * to pixels.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setAxisMinValue(float axisMinValue) {
        this.axisMinValue = axisMinValue;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMaxValue(float axisMaxValue) {
        this.axisMaxValue = axisMaxValue;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * Only stores the value, whereas MPAndroidChart also turns granularity on.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /**
     * Gives null until a formatter is set, whereas MPAndroidChart falls back to a default
     * formatter.
     */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setDrawGridLinesBehindData(boolean drawGridLinesBehindData) {
        this.drawGridLinesBehindData = drawGridLinesBehindData;
    }
}
