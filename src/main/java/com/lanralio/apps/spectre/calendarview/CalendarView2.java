/*
 * Draws a month as a seven-column grid whose layout depends only on child order. buildMonth drops
 * every child, then adds seven weekday labels, blank views up to the weekday of the 1st, and one
 * FrameLayout per day holding its number, keeping the day cells in dayCells. onMeasure gives every
 * child the same cell size, and onLayout puts child i at column i % 7 and row i / 7. A change to
 * firstDayOfWeek, month, year or eventDays shows only once buildMonth runs again.
 */
package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month as a grid of seven columns: a row of weekday names, then one cell a day, starting on
 * the column of its weekday.
 */
public class CalendarView2 extends ViewGroup {

    /** 0 = Sunday, 1 = Monday ... */
    protected int firstDayOfWeek = 0;
    /** 1 to 12. */
    protected int month = 1;
    protected int year = 2000;
    /**
     * Indexed by day of month, so index 0 is unused and indexes 1 to 31 cover the longest month.
     */
    protected boolean[] eventDays = new boolean[32];
    /** The cells of days 1 to the month's last, in order. */
    protected final List<FrameLayout> dayCells = new ArrayList<>();

    public CalendarView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildMonth();
    }

    public void setFirstDayOfTheWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        buildMonth();
    }

    /** Lays the month out anew: every view added to a day goes, the days' numbers stay. */
    public void removeAllContent() {
        buildMonth();
    }

    protected void buildMonth() {
        removeAllViews();
        dayCells.clear();
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays puts Sunday at index 1 and leaves index 0 empty, hence the + 1.
            // With firstDayOfWeek 1, i = 0 reads index 2 (Monday) and i = 6 reads (1 + 6) % 7 + 1
            // = 1 (Sunday).
            addView(label(weekdays[(firstDayOfWeek + i) % 7 + 1], Color.GRAY));
        }
        Calendar calendar = Calendar.getInstance();
        // Clears the current time fields so that only the date set below counts.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7. If the 1st is a Wednesday (4) and the week starts
        // on Monday (1), (4 - 1 - 1 + 7) % 7 = 2 blanks. The + 7 keeps the result non-negative: a
        // Sunday 1st with a Monday start gives (1 - 1 - 1 + 7) % 7 = 6.
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - 1 - firstDayOfWeek + 7) % 7;
        for (int i = 0; i < offset; i++) {
            addView(new View(getContext()));
        }
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            FrameLayout cell = new FrameLayout(getContext());
            // The length check covers an eventDays array shorter than the month: days past its end
            // are drawn unmarked instead of throwing.
            boolean event = day < eventDays.length && eventDays[day];
            cell.addView(label("" + day, event ? Color.parseColor("#1E88E5") : Color.DKGRAY));
            addView(cell);
            dayCells.add(cell);
        }
    }

    private TextView label(String text, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows are the child count rounded up to a multiple of seven: 7 labels + 2 blanks + 31
        // days = 40 children, so 6 rows. The labels guarantee at least one row, so the division
        // below never divides by zero.
        int rows = (getChildCount() + 6) / 7;
        int cellWidth = width / 7;
        // Under an UNSPECIFIED height, for example inside a scroll view, the cells are square.
        // Otherwise the offered height is shared evenly among the rows.
        int cellHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? cellWidth : MeasureSpec.getSize(heightMeasureSpec) / rows;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        // resolveSize keeps the grid's height within an AT_MOST or EXACTLY limit from the parent.
        setMeasuredDimension(width, resolveSize(cellHeight * rows, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child was measured to the same size, so each child's own measured width and
            // height serve as the grid's column and row steps.
            int left = (i % 7) * child.getMeasuredWidth();
            int top = (i / 7) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
