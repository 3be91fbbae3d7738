/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

public class LimitLine extends ComponentBase {
    private final float limit;
    private final String label;
    private int lineColor = 0xFFED5B5B;
    private float lineWidth = 2f;
    private DashPathEffect dashPathEffect;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }
}
