package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The water month: days with water are marked, and a day's cell can take a view of its own.
 */
public class MonthViewWater extends CalendarView2 {

    public MonthViewWater(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** month is 1 to 12; eventDays[day] marks that day of it. */
    public void setDate(int month, int year, boolean[] eventDays) {
        this.month = month;
        this.year = year;
        this.eventDays = eventDays;
        buildMonth();
    }

    public void addViewToDayInCurrentMonth(int day, View view) {
        if (day >= 1 && day <= dayCells.size()) {
            dayCells.get(day - 1).addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }
}
