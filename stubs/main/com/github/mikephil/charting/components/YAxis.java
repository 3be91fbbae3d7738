/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends ComponentBase {
    private float axisMinValue = 0f;
    private float axisMaxValue = Float.NaN;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    /** NaN until set: the chart then scales to its data. */
    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setStartAtZero(boolean startAtZero) {
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
