/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
