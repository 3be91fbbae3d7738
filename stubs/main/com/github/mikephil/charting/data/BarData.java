/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final BarDataSet dataSet;
    private ValueFormatter valueFormatter;
    private float valueTextSize = 9f;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }
}
