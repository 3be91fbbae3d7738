/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setAvoidFirstLastClipping(boolean avoid) {
    }

    public void setDrawGridLines(boolean draw) {
    }
}
