/*
 * Shows one Monday-to-Sunday week of water counts from the spectre_record table as a seven-bar
 * chart, together with the week's total, a daily average and a comparison with the previous week's
 * average. The displayed week is held in mDateMondayCurrent and mDateSundayCurrent, which only
 * getCurrentWeek sets and which the queries read, so getCurrentWeek must run before any query.
 * Each refresh follows the same order: reset dataWeekArray, fill it with getDBRecord3, compute the
 * total and averages, then set up the chart axes and then its data. The back and forward arrows
 * move currentDay by seven days, a vertical swipe opens the day or month view, and the function
 * menu's result can switch to the run, sleep or step screen.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.FunctionActivityIMP;
import com.lanralio.apps.spectre.newactivities.WaterSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WaterActivityWeek extends AppCompatActivity {
    /**
     * Root layout of the screen; its touch listener turns vertical swipes into moves to the day or
     * month view.
     */
    RelativeLayout activity_step_week;

    ImageView imageViewMenu, imageViewFunction, imageViewGoal;
    TextView textViewDate, textViewCount, textViewStepsAvg, textViewStepsTotal;
    ImageView imageViewBackDate, imageViewForwardDate;
    /**
     * Inclusive first and last day of the displayed week, written by getCurrentWeek and used as
     * the date range of every database query here, with getDBRecord4 shifting them back seven
     * days.
     */
    Date mDateMondayCurrent, mDateSundayCurrent;
    /**
     * Touch coordinates: mPosX and mPosY hold where the finger went down, mCurPosX and mCurPosY
     * where it last moved, compared on ACTION_UP.
     */
    float mPosX = 0;
    float mPosY = 0;
    float mCurPosX = 0;
    float mCurPosY = 0;

    /**
     * today is the current date at midnight; currentDay is a midnight date inside the displayed
     * week, moved in steps of seven days by the arrow buttons.
     */
    Date today, currentDay;

    /**
     * The starting value is replaced from the WATERGOAL preference before the chart is first set
     * up; the goal sets the limit line and the y-axis maximum.
     */
    private int stepGoal = 8;
    /**
     * Seven per-day values for the displayed week, index 0 for Monday through index 6 for Sunday.
     */
    ArrayList<Integer> dataWeekArray = new ArrayList<>();

    BarChart barChart;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing this activity returns to whatever screen started it.
            WaterActivityWeek.this.finish();
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", MODE_PRIVATE);

            // Chooses the menu screen from the stored product type; with no stored value the
            // default "Basic" leads to FunctionActivity.
            if (sharedPreferences.getString("Product", "Basic").equals("Impulse")) {
                Intent intent = new Intent(WaterActivityWeek.this, FunctionActivityIMP.class);
                // Request code 777 is the one onActivityResult checks to act on the menu's choice.
                startActivityForResult(intent, 777);
            } else {
                Intent intent = new Intent(WaterActivityWeek.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WaterActivityWeek.this, WaterSettingActivity.class);
            // Started without a result; when the user comes back, onResume reads WATERGOAL again,
            // so a changed goal appears in the chart.
            startActivity(intent);
        }
    };

    View.OnClickListener clickBackDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);

            // Steps back exactly one week, then clears the time so currentDay stays a midnight
            // value comparable with today.
            currentDate.add(Calendar.DATE, -7);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();

            // Stepping back always leaves a week before the current one, so moving forward becomes
            // possible.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            // getCurrentWeek must come before the queries because it sets the date range they
            // read; it also moves currentDate to that week's Sunday, which is harmless since
            // currentDay is already stored.
            String thisWeekStr = getCurrentWeek(currentDate);
            Log.i("thisWeekStr", thisWeekStr);
            textViewDate.setText(thisWeekStr);

            getDBRecord(0);
            // Sum of the week's positive water counts, or 0 when the week has no such rows.
            int stepTotal = getDBRecord2(3);

            // Integer division over all seven days regardless of how many have data, so a total of
            // 20 gives an average of 2.
            int stepAvg = stepTotal / 7;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            // Previous week's average, computed the same way: its sum divided by 7.
            int lastWeekAvg = getDBRecord4(3);
            // Equal averages fall into the second branch, which shows a difference of 0 with the
            // "less" wording.
            if (stepAvg > lastWeekAvg) {
                // For Chinese the text puts the comparison phrase before the number and leaves out
                // sentence_1; other languages read sentence_1, number, phrase.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg));

                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_more));

                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg));

                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_less));

                }
            }

            // The array must be zeroed before getDBRecord3, since that only writes days that have
            // rows; otherwise values from the previously shown week would remain.
            dataWeekArrayReset();
            getDBRecord3(3);
            // Axis range and limit line are set before the data so the new bars are drawn against
            // the current goal.
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };

    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);

            // Moves ahead one week, with the time cleared as in the back handler.
            currentDate.add(Calendar.DATE, 7);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();

            // Once currentDay is back at today (for example one back click then one forward
            // click), there is no later week to show, so the forward arrow is hidden.
            if (!(currentDay.before(today))) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }

            String thisWeekStr = getCurrentWeek(currentDate);
            textViewDate.setText(thisWeekStr);

            getDBRecord(0);
            int stepTotal = getDBRecord2(3);

            int stepAvg = stepTotal / 7;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastWeekAvg = getDBRecord4(3);
            if (stepAvg > lastWeekAvg) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg));

                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_more));

                }
            } else {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg));

                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_less));

                }
            }

            dataWeekArrayReset();
            getDBRecord3(3);
            setBarChartBasic();
            setupBarChartData();
            barChart.invalidate();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_week);

        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // today is truncated to midnight so the before() check in the forward handler compares
        // whole days.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);

        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);

        today = calendarToday.getTime();
        currentDay = today;

        // Sets the displayed range to the current week; calendarToday is left on that week's
        // Sunday and is not read afterwards.
        String thisWeekStr = getCurrentWeek(calendarToday);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewDate.setText(thisWeekStr);


        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);

        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // The screen opens on the current week, so nothing lies ahead of it.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        // Only needs the week range set above; the chart that shows the array is created further
        // down.
        dataWeekArrayReset();
        getDBRecord3(3);
        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        getDBRecord(0);
        int stepTotal = getDBRecord2(3);

        int stepAvg = stepTotal / 7;

        textViewStepsAvg.setText("" + stepAvg);

        textViewStepsTotal.setText("" + stepTotal);

        textViewCount = (TextView) findViewById(R.id.textViewCount);
        int lastWeekAvg = getDBRecord4(3);
        if (stepAvg > lastWeekAvg) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg));

            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_more));

            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg));

            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_less));

            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Read before setBarChartBasic, which uses it for the axis maximum and the goal line; 11
        // is used when nothing is stored.
        stepGoal = sharedPreferences.getInt("WATERGOAL", 11);


        barChart = (BarChart) findViewById(R.id.barChart);

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();

        activity_step_week = (RelativeLayout) findViewById(R.id.activity_step_week);

        // Swipe detection on the root layout: the starting point is stored on ACTION_DOWN, the
        // latest point on ACTION_MOVE, and the vertical distance decides on ACTION_UP.
        activity_step_week.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A downward movement of more than 25 pixels opens the day view, while an
                        // upward one must exceed 300 pixels to open the month view; a tap without
                        // movement gives 0 and does nothing.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下
                            Log.i("ACTION_UP", "向下");
                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            //向上
                            Log.i("ACTION_UP", "向上");
                            collapse2();
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which Android requires for the later MOVE
                // and UP events of the same gesture to reach this listener.
                return true;
            }
        });
    }

    void dataWeekArrayReset() {
        dataWeekArray.clear();
        for (int i = 0; i < 7; i++) {
            dataWeekArray.add(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the function menu started with code 777 is handled.
        if (resultCode == RESULT_OK && requestCode == 777) {
            // The "choose" extra names the target screen; a value other than the three below
            // leaves this screen open.
            String resultString = data.getExtras().getString("choose");
            if (resultString.equals("choose_run")) {
                Intent intent = new Intent(WaterActivityWeek.this, RunActivity2.class);
                Calendar today = Calendar.getInstance();

                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is sent as 0.
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DATE));
                intent.putExtras(bundle);

                startActivity(intent);
                // Finishing replaces this screen with the chosen one instead of keeping it on the
                // back stack.
                finish();

            } else if (resultString.equals("choose_sleep")) {
                Intent intent = new Intent(WaterActivityWeek.this, SleepActivity2.class);
                Calendar today = Calendar.getInstance();

                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DATE));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();

            } else if (resultString.equals("choose_step")) {
                Intent intent = new Intent(WaterActivityWeek.this, StepActivity2.class);
                Calendar today = Calendar.getInstance();

                Bundle bundle = new Bundle();
                bundle.putInt("targetYear", today.get(Calendar.YEAR));
                bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                bundle.putInt("targetDay", today.get(Calendar.DATE));
                intent.putExtras(bundle);

                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Android calls onResume right after onCreate, so the first screen is queried and drawn
        // twice. This method reloads data for whatever range mDateMondayCurrent and
        // mDateSundayCurrent currently hold.
        super.onResume();
        // today is computed again so that after midnight the forward-arrow check in
        // clickForwardDate uses the new date.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);

        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);

        today = calendarToday.getTime();

        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // If no goal is stored, 11 is used here, as in onCreate and the day view.
        stepGoal = sharedPreferences.getInt("WATERGOAL", 11);

        dataWeekArrayReset();
        getDBRecord3(3);

        getDBRecord(0);
        int stepTotal = getDBRecord2(3);

        int stepAvg = stepTotal / 7;

        textViewStepsAvg.setText("" + stepAvg);

        textViewStepsTotal.setText("" + stepTotal);


        int lastWeekAvg = getDBRecord4(3);
        if (stepAvg > lastWeekAvg) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_more) + " " + (stepAvg - lastWeekAvg));

            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastWeekAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_more));

            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_2_less) + " " + (lastWeekAvg - stepAvg));

            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastWeekAvg - stepAvg) + " " + getResources().getString(R.string.water_week_goal_sentence_2_less));

            }
        }

        setBarChartBasic();
        setupBarChartData();
        barChart.invalidate();
    }


    /**
     * Moves the given calendar to the Monday of its week, stores that Monday and the following
     * Sunday as the displayed range, and returns both as display text; a Wednesday, for example,
     * gets offset 2 - 4 = -2 to reach Monday, then +6 to reach Sunday.
     */
    public String getCurrentWeek(Calendar mCalendar) {
        int day_of_week = mCalendar.get(Calendar.DAY_OF_WEEK);
        int monday_offset;
        Date mDateMonday;
        if (day_of_week == Calendar.SUNDAY) {
            // Calendar counts Sunday as 1, so a Sunday gets -(1 - 2) - 7 = -6 and belongs to the
            // week that started six days earlier, not the one starting the next day.
            monday_offset = -(day_of_week - 2) - 7;
        } else {
            monday_offset = 2 - day_of_week;
        }
        // The caller's calendar is changed and ends on the week's Sunday.
        mCalendar.add(Calendar.DAY_OF_YEAR, monday_offset);
        mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);

        Date mDateSunday = mCalendar.getTime();
        String strDateFormat = "dd.MMM";
        // Uses the default locale, so the day number is followed by a dot and the locale's short
        // month name.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        // These two fields are the shared state the database queries read, so they must be set
        // before any query runs.
        mDateMondayCurrent = mDateMonday;
        mDateSundayCurrent = mDateSunday;
        return MONDAY + " - " + SUNDAY;
    }


    /**
     * Given a calendar on a Sunday, as getCurrentWeek leaves it, going back 13 days reaches the
     * previous week's Monday and then 6 more days forward its Sunday; the calendar is changed in
     * place.
     */
    public static String getLastWeek(Calendar mCalendar) {
        Date mDateMonday;//上周一的日期
        Date mDateSunday;//上周日的日期
        mCalendar.add(Calendar.DAY_OF_YEAR, -13);
        mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        mDateSunday = mCalendar.getTime();
        String strDateFormat = "dd MMM";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(mDateSunday);

        // Compares the three characters after the two-digit day and the space; when both dates
        // share them, the Monday part is cut down to its day, giving "dd - dd MMM".
        if (MONDAY.substring(3, 6).equals(SUNDAY.substring(3, 6))) {
            MONDAY = MONDAY.substring(0, 2);
        }
        return MONDAY + " - " + SUNDAY;
    }


    //下一周
    public static String getNextWeek(Calendar mCalendar) {
        // Given a calendar on a Sunday, one day forward is the next Monday and six more days its
        // Sunday; the calendar is changed in place and the text puts the month before the day.
        Date mDateMonday;//下周一的日期
        Date Week_Sunday_Date;//下周日的日期
        mCalendar.add(Calendar.DAY_OF_YEAR, 1);
        mDateMonday = mCalendar.getTime();
        mCalendar.add(Calendar.DAY_OF_YEAR, 6);
        Week_Sunday_Date = mCalendar.getTime();
        String strDateFormat = "MMM dd";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        String MONDAY = sdf.format(mDateMonday);
        String SUNDAY = sdf.format(Week_Sunday_Date);
        return MONDAY + " - " + SUNDAY;
    }

    /**
     * Sets up the chart's look and the fixed y-axis range from the goal: both y-axes run from 0 to
     * a maximum above the goal, and a dashed line labelled with the goal marks it.
     */
    private void setBarChartBasic() {
        int rawMaxValue = stepGoal;

        // The goal sits at about 80% of the axis height: a goal of 11 gives 11 / 0.8 = 13.75,
        // truncated to 13, plus 1 = 14.
        int maxValue = (int) (rawMaxValue / 0.8) + 1;
        int minValue = 0;

        barChart.invalidate();

        barChart.getLegend().setEnabled(false);
        barChart.setDescription("");
        barChart.setScaleEnabled(false);
        // Scaling and touch are switched off so the chart stays fixed at the configured range.
        barChart.setTouchEnabled(false);

        XAxis x = barChart.getXAxis();
        x.setEnabled(true);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setAvoidFirstLastClipping(false);
        x.setDrawGridLines(false);
        // Both axes animate over 500 ms, so every refresh replays the animation.
        barChart.animateXY(500, 500);


        YAxis yLeft = barChart.getAxisLeft();
        yLeft.setEnabled(false);
        yLeft.setAxisMinValue(minValue);
        yLeft.setAxisMaxValue(maxValue);
        yLeft.setStartAtZero(false);
        // Old limit lines are cleared first because this method runs on every refresh and would
        // otherwise add another goal line each time.
        yLeft.removeAllLimitLines();
        LimitLine ll = new LimitLine(rawMaxValue, "" + rawMaxValue);
        ll.setLineColor(getResources().getColor(R.color.chum_menu_blue));
        ll.setLineWidth(1f);
        ll.setTextColor(Color.WHITE);
        ll.setTextSize(10f);
        ll.enableDashedLine(5, 5, 1);
        yLeft.addLimitLine(ll);

        // The right axis is hidden too, but gets the same range as the left one.
        YAxis yRight = barChart.getAxisRight();
        yRight.setEnabled(false);
        yRight.setAxisMinValue(minValue);
        yRight.setAxisMaxValue(maxValue);
        yRight.setStartAtZero(false);

        barChart.setDrawGridBackground(false);
    }

    /**
     * Turns the seven values of dataWeekArray into one bar each at x positions 0 to 6, labelled
     * Monday to Sunday with localized strings.
     */
    private void setupBarChartData() {
        ArrayList<BarEntry> entries = new ArrayList<>();

        entries.add(new BarEntry(dataWeekArray.get(0), 0));

        entries.add(new BarEntry(dataWeekArray.get(1), 1));

        entries.add(new BarEntry(dataWeekArray.get(2), 2));

        entries.add(new BarEntry(dataWeekArray.get(3), 3));

        entries.add(new BarEntry(dataWeekArray.get(4), 4));

        entries.add(new BarEntry(dataWeekArray.get(5), 5));

        entries.add(new BarEntry(dataWeekArray.get(6), 6));

        // The data set label is not shown because setBarChartBasic turns the legend off.
        BarDataSet dataset = new BarDataSet(entries, "Heart Rate");

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.alarm_monday));
        labels.add(getString(R.string.alarm_tuesday));
        labels.add(getString(R.string.alarm_wednesday));
        labels.add(getString(R.string.alarm_thursday));
        labels.add(getString(R.string.alarm_friday));
        labels.add(getString(R.string.alarm_saturday));
        labels.add(getString(R.string.alarm_sunday));

        XAxis x = barChart.getXAxis();

        barChart.setExtraBottomOffset(15f);
        barChart.setExtraTopOffset(30f);
        x.setTextSize(14f);
        x.setTextColor(Color.parseColor("#FFFFFF"));
        barChart.setDrawBarShadow(true);

        // In this chart API the label list is passed with the data and gives the x-axis its text,
        // one label per x index.
        BarData data = new BarData(labels, dataset);

        // The formatter returns an empty string, so no number is drawn above the bars.
        data.setValueFormatter(new MyValueFormatter());
        data.setValueTextSize(12.0f);
        // These entries are color resource ids, resolved to actual colors through the context
        // passed with them.
        dataset.setColors(new int[]{R.color.chum_menu_blue}, this);
        // A 90% space share leaves each bar as a narrow column within its slot.
        dataset.setBarSpacePercent(90.0f);


        // Bar shadows are enabled on the chart, so each slot shows this faint white background to
        // full height behind its bar.
        dataset.setBarShadowColor(Color.parseColor("#11FFFFFF"));

        barChart.setData(data);
    }


    /**
     * Value formatter for the bar labels that returns an empty string for every value, which keeps
     * the bars free of numbers.
     */
    public class MyValueFormatter implements ValueFormatter {
        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###########0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }


    /**
     * Opens the day view for the current date, not for a day of the displayed week, then closes
     * this screen.
     */
    private void collapse() {
        Intent intent = new Intent(WaterActivityWeek.this, WaterActivity2.class);
        Calendar today = Calendar.getInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("targetYear", today.get(Calendar.YEAR));
        bundle.putInt("targetMonth", today.get(Calendar.MONTH));
        bundle.putInt("targetDay", today.get(Calendar.DATE));
        intent.putExtras(bundle);

        startActivity(intent);
        // The slide animations are set right after startActivity so they apply to this transition.
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();
    }

    /**
     * Opens the month view without extras and closes this screen.
     */
    private void collapse2() {
        Intent intent = new Intent(WaterActivityWeek.this, WaterActivityMonth.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Returns the average of one record column over the displayed week, counting only rows whose
     * value is above 0; pageIndex 0 to 3 picks steps, distance, calories or water count.
     */
    private int getDBRecord(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        } else if (pageIndex == 3) {
            columName = "recordWaterCount";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The dates are passed as bind arguments; recordDate is compared as text, which works
        // because yyyy-MM-dd strings sort in date order.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select AVG(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        // An aggregate always yields one row, but its value is null when no row matched, which
        // ends up in the return of 0 below.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // Parsing through Float accepts both integer and decimal text, and intValue
                // truncates, so "2.75" gives 2.
                return Float.valueOf(stepCount).intValue();
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }


    /**
     * Returns the sum of the chosen column over the displayed week, counting only values above 0,
     * or 0 when nothing matched; pageIndex selects the column as in getDBRecord.
     */
    private int getDBRecord2(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";

        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        } else if (pageIndex == 3) {
            columName = "recordWaterCount";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <=" + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // Float parsing handles a sum stored as decimal text; the fraction is dropped, so
                // "20.5" gives 20.
                return Float.valueOf(stepCount).intValue();
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * Writes each row of the displayed week into dataWeekArray at the slot of its weekday; rows
     * with a value of 0 are included here, unlike in the sum and average queries.
     */
    private void getDBRecord3(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        } else if (pageIndex == 3) {
            columName = "recordWaterCount";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select " + "recordDate" + " , " + columName + " from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >=0", new String[]{getDateTimeString(mDateMondayCurrent), getDateTimeString(mDateSundayCurrent)});

        String dbStreing = "select " + "recordDate" + " , " + columName + " from " + "spectre_record" + " where " + "recordDate" + " >= " + getDateTimeString(mDateMondayCurrent).toString() + " and " + "recordDate" + " <= " + getDateTimeString(mDateSundayCurrent).toString();
        Log.d("kufuchung dbQ: ", dbStreing);

        // If several rows share a date, the row read last sets that day's value.
        while (cursor.moveToNext()) {
            String date = cursor.getString(0);
            Log.i("date", date);

            // Same yyyy-MM-dd pattern that getDateTimeString uses for the query bounds.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = null;
            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);
            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_WEEK));

            if (thisDay.getFirstDayOfWeek() == Calendar.SUNDAY) {

            }

            // Map Sunday-based day of week to a Monday-first index
            int weekDay = thisDay.get(Calendar.DAY_OF_WEEK);
            // Sunday (1) becomes 0 and is moved to 7, giving index 6; Monday (2) becomes 1, giving
            // index 0.
            if (--weekDay == 0) {
                weekDay = 7;
            }
            // The value is parsed with Integer.parseInt, so it must be integer text, unlike the
            // Float parsing used for the sums.
            dataWeekArray.set(weekDay - 1, Integer.parseInt(cursor.getString(1)));


        }

        db.close();
        dbhelper.close();
        cursor.close();

    }


    /**
     * Returns the previous week's average: the sum of positive values from seven days before
     * mDateMondayCurrent to seven days before mDateSundayCurrent, divided by 7.
     */
    private int getDBRecord4(int pageIndex) {
        Date lastMonday = mDateMondayCurrent;
        Date lastMSunday = mDateSundayCurrent;

        Calendar cM = Calendar.getInstance();
        cM.setTime(lastMonday);

        // Both bounds move back seven days separately, so the range stays a full Monday-to-Sunday
        // week.
        cM.add(Calendar.DATE, -7);
        lastMonday = cM.getTime();

        Calendar cS = Calendar.getInstance();
        cS.setTime(lastMSunday);

        cS.add(Calendar.DATE, -7);
        lastMSunday = cS.getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        } else if (pageIndex == 3) {
            columName = "recordWaterCount";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from " + "spectre_record" + " where " + "recordDate" + " >=? and " + "recordDate" + " <=? and " + columName + " >0", new String[]{getDateTimeString(lastMonday), getDateTimeString(lastMSunday)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();

                // Integer division by 7 days regardless of how many have data, so a sum of 50
                // gives 7.
                return (Float.valueOf(stepCount).intValue()) / 7;
            }
        }

        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }


    /**
     * Formats a date as yyyy-MM-dd, the text form the recordDate comparisons and getDBRecord3's
     * parsing expect.
     */
    private String getDateTimeString(Date mDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(mDate);
    }
}
