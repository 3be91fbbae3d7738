/*
 * Shows one month of water-intake records from the local spectre_record table: a calendar grid
 * with a marker view on each day that has a positive count, the month's total and daily average,
 * and a sentence comparing that average with the previous month's. mYear, mMonth (1-based) and
 * mDay hold the shown month, while currentDay is the date every query helper reads. Each refresh
 * therefore sets currentDay first, resets eventDays and dataMonthArray, and fills them through
 * getDBRecordMonth; only then does it pass eventDays to the calendar and add markers. The arrow
 * listeners step a month back or forward, a timer repeats the refresh shortly after creation, and
 * a downward drag switches to the week screen.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.calendarview.CalendarView2;
import com.lanralio.apps.spectre.calendarview.MonthViewWater;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.FunctionActivityIMP;
import com.lanralio.apps.spectre.newactivities.WaterSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WaterActivityMonth extends AppCompatActivity {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String FIRST_DAY_OF_WEEK_PARAMETER = "firstDay";
    private static final String YEAR_PARAMETER = "year";
    private static final String MONTH_PARAMETER = "month";
    private static final String DAY_PARAMETER = "day";
    /**
     * Press point (mPosX, mPosY) and latest point (mCurPosX, mCurPosY) of a drag on the root
     * layout; only the vertical difference is used, on release, to decide whether to leave for the
     * week view.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    CalendarView2 mCalendarView;
    /**
     * today is midnight of the current date; currentDay is the date whose month every query helper
     * reads, so it must be set before those helpers run.
     */
    Date today, currentDay;
    RelativeLayout activity_step_month;

    /**
     * mMonth runs 1 to 12, unlike Calendar.MONTH, so every conversion to or from a Calendar adds
     * or subtracts one.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Indexed by day of month, 1 to 31; the query never sets index 0. A true entry means the day
     * has a positive water count and gets a marker view.
     */
    boolean eventDays[];

    ImageView imageViewMenu, imageViewBackDate, imageViewForwardDate, imageViewGoal;
    ImageView imageViewFunction;

    TextView textViewCount;

    TextView textViewDate;
    TextView textViewStepsAvg;
    TextView textViewStepsTotal;
    /**
     * Started in onCreate and cancelled by reSetToday on its first handled tick.
     */
    Timer reDrawTimer;

    /**
     * Holds each day's count at its day-of-month index; it must already hold 32 entries before
     * getDBRecordMonth runs, since ArrayList.set cannot grow the list.
     */
    ArrayList<Integer> dataMonthArray = new ArrayList<>();

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Closes only this screen, returning to whatever started it.
            finish();
        }
    };

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage runs on the UI thread, which lets the timer thread trigger view
     * updates.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 is the only code MyTimerTask sends; after reSetToday it falls into
                // default, which just breaks.
                case 1:
                    reSetToday();
                default:
                    break;
            }
        }
    };

    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // The stored product name picks the menu screen; with no stored value "Basic" is used,
            // which leads to FunctionActivity.
            String product = getSharedPreferences("SPECTRE", MODE_PRIVATE).getString("Product", "Basic");

            if (product.equals("Impulse")) {
                Intent intent = new Intent(WaterActivityMonth.this, FunctionActivityIMP.class);


                // 777 is the request code onActivityResult checks before reading the chosen
                // screen.
                startActivityForResult(intent, 777);//for back result
            } else {
                Intent intent = new Intent(WaterActivityMonth.this, FunctionActivity.class);


                startActivityForResult(intent, 777);//for back result

            }
        }
    };
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the water settings screen without asking for a result.
            Intent intent = new Intent(WaterActivityMonth.this, WaterSettingActivity.class);

            startActivity(intent);

        }
    };

    View.OnClickListener addMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Rebuilds the shown date from mYear, mMonth and mDay; Calendar clamps the day when
            // the next month is shorter, so 31 January plus one month gives 28 February (29 in a
            // leap year), and that clamped day is written back to mDay below.
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, 1);
            // currentDay must change before the queries, which all derive their date range from
            // it.
            currentDay = cal.getTime();
            // Both buffers are cleared before getDBRecordMonth refills them, so marks from the
            // previous month don't carry over.
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(3);
            getDBRecord(0);

            int stepTotal = getDBRecord2(3);
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(c.DAY_OF_MONTH);
            // Integer division over every calendar day of the month, not only days with records: a
            // total of 62 in a 31-day month gives 2, and 45 gives 1.
            int stepAvg = stepTotal / daysInMonth;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            // Previous month's total divided by that month's length, so both averages are computed
            // the same way.
            int lastMonthAvg = getDBRecord3(3);


            // Equal averages take the else branch, showing a difference of 0 with the "less"
            // sentence.
            if (stepAvg > lastMonthAvg) {

                // For Chinese the comparison phrase comes first and the number follows; other
                // languages put the number between an opening phrase and the comparison phrase.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_more) + " " + (stepAvg - lastMonthAvg));
                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_more));
                }

            } else {

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_less) + " " + (lastMonthAvg - stepAvg));
                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_less));
                }

            }

            // Written back only after the queries, and taken from cal so a clamped day is kept.
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DATE);
            // Clears old day cells and marker views before setDate lays out the new month.
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();

            // 0 is passed to the calendar view on every redraw; onSaveInstanceState saves the same
            // value.
            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewWater) mCalendarView).setDate(mMonth, mYear, eventDays);

            // Markers are added only after eventDays has been filled and setDate has laid out the
            // new month.
            inputTestData();
            printDate();

            Calendar calToday = Calendar.getInstance();
            // Hides forward navigation once the shown month is the current one; the year is
            // checked too, so the same month of an earlier year keeps the arrow.
            if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)
                    && cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
            }
        }
    };
    View.OnClickListener subMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same refresh as the forward listener but one month back; clamping applies here too,
            // so 31 March minus one month gives the last day of February.
            Calendar cal = Calendar.getInstance();
            cal.set(mYear, mMonth - 1, mDay);
            cal.add(Calendar.MONTH, -1);
            currentDay = cal.getTime();
            dataMonthArrayReset();
            eventDaysReset();
            getDBRecordMonth(3);
            getDBRecord(0);
            int stepTotal = getDBRecord2(3);
            Calendar c = Calendar.getInstance();
            c.setTime(currentDay);
            int daysInMonth = c.getActualMaximum(c.DAY_OF_MONTH);
            int stepAvg = stepTotal / daysInMonth;

            textViewStepsAvg.setText("" + stepAvg);
            textViewStepsTotal.setText("" + stepTotal);

            int lastMonthAvg = getDBRecord3(3);


            if (stepAvg > lastMonthAvg) {

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_more) + " " + (stepAvg - lastMonthAvg));
                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_more));
                }

            } else {

                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_less) + " " + (lastMonthAvg - stepAvg));
                } else {
                    textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_less));
                }

            }

            // Any step back leaves the current month, so the forward arrow is shown again without
            // a check.
            imageViewForwardDate.setVisibility(View.VISIBLE);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH) + 1;
            mDay = cal.get(Calendar.DATE);
            mCalendarView.removeAllViews();
            mCalendarView.removeAllContent();

            int firstDayOfWeek = 0;
            mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
            ((MonthViewWater) mCalendarView).setDate(mMonth, mYear, eventDays);

            inputTestData();
            printDate();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown date so a recreated activity starts on the same month.
        outState.putInt(DAY_PARAMETER, mDay);
        outState.putInt(MONTH_PARAMETER, mMonth);
        outState.putInt(YEAR_PARAMETER, mYear);
        outState.putInt(FIRST_DAY_OF_WEEK_PARAMETER, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_month);
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        // eventDays must exist before setDateByStateDependingOnView hands it to the calendar; at
        // that point every entry is false.
        eventDaysReset();
        int firstDayOfWeek = 0;
        // A fresh start shows the current month; a restore takes the saved values instead.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            setStateByCalendar(cal);
        } else {
            mDay = savedInstanceState.getInt(DAY_PARAMETER);
            mMonth = savedInstanceState.getInt(MONTH_PARAMETER);
            mYear = savedInstanceState.getInt(YEAR_PARAMETER);
            firstDayOfWeek = savedInstanceState.getInt(FIRST_DAY_OF_WEEK_PARAMETER);

        }


        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        // Truncated to midnight so currentDay holds a date-only value.
        today = new Date();
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();

        // The totals built below in onCreate come from currentDay, the present month, not from
        // restored mYear and mMonth; reSetToday later queries again from those fields.
        currentDay = today;

        mCalendarView = (CalendarView2) findViewById(R.id.monthView);

        // The calendar receives the all-false eventDays here; the filled array reaches it only
        // when reSetToday calls setDate after the timer fires.
        setDateByStateDependingOnView();
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);


        // Renders the calendar view into a hardware layer.
        mCalendarView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);
        imageViewBackDate.setOnClickListener(subMonth);
        imageViewForwardDate.setOnClickListener(addMonth);

        // Hidden at start; subMonth shows it again after a step back.
        imageViewForwardDate.setVisibility(View.INVISIBLE);

        textViewDate = (TextView) findViewById(R.id.textViewDate);

        textViewStepsAvg = (TextView) findViewById(R.id.textViewStepsAvg);
        textViewStepsTotal = (TextView) findViewById(R.id.textViewStepsTotal);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        // pageIndex 0 selects recordStep; the next line replaces this value with the month's water
        // total (pageIndex 3).
        int stepTotal = getDBRecord(0);

        stepTotal = getDBRecord2(3);
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(c.DAY_OF_MONTH);
        // Same arithmetic as the navigation listeners: the full month length as divisor, with
        // integer truncation.
        int stepAvg = stepTotal / daysInMonth;

        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        // Looked up here, just before the comparison text is set below; the listeners later reuse
        // this bound field.
        textViewCount = (TextView) findViewById(R.id.textViewCount);
        int lastMonthAvg = getDBRecord3(3);


        if (stepAvg > lastMonthAvg) {

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_more) + " " + (stepAvg - lastMonthAvg));
            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (stepAvg - lastMonthAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_more));
            }

        } else {

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                textViewCount.setText(getResources().getString(R.string.water_month_goal_sentence_2_less) + " " + (lastMonthAvg - stepAvg));
            } else {
                textViewCount.setText(getResources().getString(R.string.water_week_goal_sentence_1) + " " + (lastMonthAvg - stepAvg) + " " + getResources().getString(R.string.water_month_goal_sentence_2_less));
            }

        }

        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();

        // Clears the 32 slots, then fills them and eventDays from the current month's rows;
        // inputTestData then adds a marker to each marked day.
        dataMonthArrayReset();
        getDBRecordMonth(3);

        inputTestData();
        printDate();


        activity_step_month = (RelativeLayout) findViewById(R.id.activity_step_month);
        // The root layout consumes every touch event, so it keeps receiving MOVE and UP after
        // DOWN.
        activity_step_month.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    // The current point starts at the press point, so a tap without movement gives
                    // a zero difference and does nothing.
                    case MotionEvent.ACTION_DOWN: {
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        // Y grows downward on screen, so a positive difference of more than 25
                        // pixels is a downward drag: from 100 to 140 opens the week view, while
                        // 100 to 120 does not.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");

                            collapse();
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            //向上滑动
                        }
                    }
                    break;
                }
                // Returning true claims the gesture; without it the layout would not get the later
                // MOVE and UP events.
                return true;
            }
        });


        reDrawTimer = new Timer();
        // First tick after one second, then every second, until reSetToday cancels the timer on
        // the first handled tick.
        reDrawTimer.schedule(new MyTimerTask(), 1000, 1000);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed choice from the request 777 screen changes screens; any other result
        // leaves this one open.
        if (resultCode == RESULT_OK) {

            if (requestCode == 777) {


                Bundle bundle = data.getExtras();
                // "choose" names the target screen; values other than the three checked are
                // ignored.
                String resultString = bundle.getString("choose");

                if (resultString.equals("choose_run")) {

                    Intent intent = new Intent(WaterActivityMonth.this, RunActivity2.class);

                    Calendar today = Calendar.getInstance();

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("targetYear", today.get(Calendar.YEAR));
                    // Calendar.MONTH is 0-based, so targetMonth carries 0 to 11, unlike mMonth in
                    // this class.
                    bundle1.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle1.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    // finish removes this month view from the back stack, so pressing back does
                    // not return to it.
                    finish();

                } else if (resultString.equals("choose_sleep")) {

                    Intent intent = new Intent(WaterActivityMonth.this, SleepActivity2.class);

                    Calendar today = Calendar.getInstance();

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle1.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle1.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    finish();

                } else if (resultString.equals("choose_step")) {

                    Intent intent = new Intent(WaterActivityMonth.this, StepActivity2.class);

                    Calendar today = Calendar.getInstance();

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle1.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle1.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }


    /**
     * Leaves exactly 32 zeros, so indexing by day of month 1 to 31 stays in range.
     */
    void dataMonthArrayReset() {

        dataMonthArray.clear();

        for (int i = 0; i < 32; i++) {
            dataMonthArray.add(0);
        }

    }

    /**
     * Replaces this screen with the week view, which slides in from the top, and finishes this
     * one.
     */
    private void collapse() {

        Intent intent = new Intent(WaterActivityMonth.this, WaterActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_top, R.anim.out_to_down);
        finish();

    }

    void eventDaysReset() {
        // Builds a new 32-entry all-false array rather than clearing the old one in place; index 0
        // is included so days 1 to 31 map directly.
        eventDays = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    }

    void printDate() {

        // Only 1 to 12 match; any other value leaves the header text unchanged.
        switch (mMonth) {
            case 1:
                textViewDate.setText(getString(R.string.month_1));
                break;
            case 2:
                textViewDate.setText(getString(R.string.month_2));
                break;
            case 3:
                textViewDate.setText(getString(R.string.month_3));
                break;
            case 4:
                textViewDate.setText(getString(R.string.month_4));
                break;
            case 5:
                textViewDate.setText(getString(R.string.month_5));
                break;
            case 6:
                textViewDate.setText(getString(R.string.month_6));
                break;
            case 7:
                textViewDate.setText(getString(R.string.month_7));
                break;
            case 8:
                textViewDate.setText(getString(R.string.month_8));
                break;
            case 9:
                textViewDate.setText(getString(R.string.month_9));
                break;
            case 10:
                textViewDate.setText(getString(R.string.month_10));
                break;
            case 11:
                textViewDate.setText(getString(R.string.month_11));
                break;
            case 12:
                textViewDate.setText(getString(R.string.month_12));
                break;

        }
    }

    /**
     * Redraws the shown month from the database without moving; adding 0 months keeps the date. It
     * is reached only through the timer message.
     */
    void reSetToday() {

        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth - 1, mDay);
        cal.add(Calendar.MONTH, 0);
        currentDay = cal.getTime();
        dataMonthArrayReset();
        eventDaysReset();
        getDBRecordMonth(3);
        getDBRecord(0);
        int stepTotal = getDBRecord2(3);
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int daysInMonth = c.getActualMaximum(c.DAY_OF_MONTH);
        int stepAvg = stepTotal / daysInMonth;
        textViewStepsAvg.setText("" + stepAvg);
        textViewStepsTotal.setText("" + stepTotal);

        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DATE);
        mCalendarView.removeAllViews();
        mCalendarView.removeAllContent();
        int firstDayOfWeek = 0;
        mCalendarView.setFirstDayOfTheWeek(firstDayOfWeek);
        ((MonthViewWater) mCalendarView).setDate(mMonth, mYear, eventDays);


        inputTestData();
        printDate();

        Calendar calToday = Calendar.getInstance();
        // Hides the forward arrow when the shown month number equals the current month number.
        if (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }
        Log.i("eee", "AAAAAAAAAAAA");
        // A cancelled Timer runs no further ticks and cannot be rescheduled, so this refresh is
        // not repeated.
        reDrawTimer.cancel();

    }

    /**
     * Builds a midnight calendar for the stored date, with weeks starting on Sunday (1 is
     * Calendar.SUNDAY) and a first week of at least one day.
     */
    private Calendar getCalendarForState() {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setMinimalDaysInFirstWeek(1);
        newCalendar.setFirstDayOfWeek(1);
        newCalendar.set(Calendar.YEAR, mYear);
        newCalendar.set(Calendar.MONTH, mMonth - 1);
        newCalendar.set(Calendar.DATE, mDay);
        newCalendar.set(Calendar.HOUR_OF_DAY, 0);
        newCalendar.set(Calendar.MINUTE, 0);
        newCalendar.set(Calendar.SECOND, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);
        return newCalendar;
    }

    public void setStateByCalendar(Calendar cal) {

        mYear = cal.get(Calendar.YEAR);
        // Stores Calendar's 0-based month as 1-based.
        mMonth = cal.get(Calendar.MONTH) + 1;
        mDay = cal.get(Calendar.DATE);
    }

    private void setDateByStateDependingOnView() {
        // Only a MonthViewWater receives the date and eventDays; other CalendarView2 kinds are
        // left as they are.
        if (mCalendarView instanceof MonthViewWater) {
            ((MonthViewWater) mCalendarView).setDate(mMonth, mYear, eventDays);
        }
    }

    private void inputTestData() {
        MonthViewWater mMonthView = (MonthViewWater) mCalendarView;
        // A view can have only one parent, so a fresh marker is inflated for each marked day; this
        // first one is used only for index 0.
        View testView1 = getLayoutInflater().inflate(R.layout.test_view2_water, null);

        if (eventDays[0]) {
            mMonthView.addViewToDayInCurrentMonth(0, testView1);
        }

        // Days 1 to 31; in a shorter month the later entries stay false because eventDaysReset
        // cleared them.
        for (int i = 1; i < 32; i++) {
            if (eventDays[i]) {
                testView1 = getLayoutInflater().inflate(R.layout.test_view2_water, null);
                mMonthView.addViewToDayInCurrentMonth(i, testView1);
            }

        }


    }

    private void getDBRecordMonth(int pageIndex) {

        // Only 0 to 3 select a column; the callers here pass 3, which selects recordWaterCount.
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

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        // Day 1 at midnight starts the range; the next three steps give the last day, so for any
        // February 2024 date, 1 March minus one day is 29 February.
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);

        Date mDateMonthLastDay = calendarCurrent.getTime();


        MyDBHelper dbhelper = new MyDBHelper(WaterActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Dates are stored and compared as yyyy-MM-dd text, whose zero-padded order matches
        // calendar order, so the inclusive bounds cover the whole month; rows with a count of 0 or
        // less are left out, and those days stay unmarked.
        Cursor cursor = db.rawQuery("select recordDate , " + columName + " from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});

        // Log text only, with the bounds inlined; it omits the >0 condition and is never executed.
        String dbStreing = "select recordDate , " + columName + " from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <= " + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);


        while (cursor.moveToNext()) {

            String date = cursor.getString(0);

            Log.i("date", date);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = null;

            try {
                d1 = formatter.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar thisDay = Calendar.getInstance();
            thisDay.setTime(d1);
            Log.i("date2", "" + thisDay.get(Calendar.DAY_OF_MONTH));
            // Day of month serves as both the list index and the eventDays index; if two rows
            // share a date, the later one's value wins. The count column is read as text and
            // parsed as an integer.
            dataMonthArray.set(thisDay.get(Calendar.DAY_OF_MONTH), Integer.parseInt(cursor.getString(1)));

            eventDays[thisDay.get(Calendar.DAY_OF_MONTH)] = true;


        }


        // Closed after the loop ends; the cursor is read only inside it.
        db.close();
        dbhelper.close();
        cursor.close();

    }

    private String getDateTimeString(Date date) {
        // Uses the same pattern as the parser, so bounds and stored dates compare as equal-length
        // text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return dateFormat.format(date);
    }

    /**
     * Average of the column over the current month's days that have a positive value, truncated to
     * int, or 0 when no such day exists.
     */
    private int getDBRecord(int pageIndex) {

        int stepCount = 0;
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);

        Date mDateMonthLastDay = calendarCurrent.getTime();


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

        MyDBHelper dbhelper = new MyDBHelper(WaterActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // An aggregate without GROUP BY returns one row; AVG yields NULL when no rows match, and
        // the null check turns that into 0.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});

        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            String str = cursor.getString(0);
            if (str != null) {

                // Parsed as a float first because AVG may have a fraction, so "2.5" becomes 2.
                stepCount = Float.valueOf(str).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return stepCount;
            }


        }


        db.close();
        dbhelper.close();
        cursor.close();
        return stepCount;
    }

    /**
     * Sum of the positive values for the current month, as an int; 0 when the month has no
     * positive rows.
     */
    private int getDBRecord2(int pageIndex) {

        int stepCount = 0;
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);

        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrent.add(Calendar.DATE, -1);

        Date mDateMonthLastDay = calendarCurrent.getTime();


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

        MyDBHelper dbhelper = new MyDBHelper(WaterActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});

        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            String str = cursor.getString(0);
            if (str != null) {

                // SUM is read as text and truncated through Float, so a fractional sum loses its
                // fraction.
                stepCount = Float.valueOf(str).intValue();
                db.close();
                dbhelper.close();
                cursor.close();
                return stepCount;
            }


        }


        db.close();
        dbhelper.close();
        cursor.close();
        return stepCount;
    }

    // Daily average of the month before currentDay.
    private int getDBRecord3(int pageIndex) {

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(currentDay);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        // Moves from day 1 of currentDay's month to day 1 of the month before, so 15 March gives 1
        // February.
        calendarCurrent.add(Calendar.MONTH, -1);


        Date mDateMonthFirstDay = calendarCurrent.getTime();

        calendarCurrent.add(Calendar.MONTH, 1);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, 1);
        // Lands on the last day of the previous month, such as 28 February in a non-leap year, so
        // calendarCurrent still holds that month for getActualMaximum below.
        calendarCurrent.add(Calendar.DATE, -1);

        Date mDateMonthLastDay = calendarCurrent.getTime();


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

        MyDBHelper dbhelper = new MyDBHelper(WaterActivityMonth.this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select SUM(" + columName + ") from spectre_record where recordDate >=? and recordDate <=? and " + columName + " >0", new String[]{getDateTimeString(mDateMonthFirstDay), getDateTimeString(mDateMonthLastDay)});

        String dbStreing = "select SUM(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(mDateMonthFirstDay).toString() + " and recordDate <=" + getDateTimeString(mDateMonthLastDay).toString();
        Log.d("tester dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            String str = cursor.getString(0);
            if (str != null) {

                int stepCount = Float.valueOf(str).intValue();
                db.close();
                dbhelper.close();
                cursor.close();

                // A February total of 56 in a non-leap year returns 56 / 28 = 2; integer division
                // drops any remainder.
                int daysInMonth = calendarCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);

                return stepCount / daysInMonth;
            }


        }


        db.close();
        dbhelper.close();
        cursor.close();
        // No positive rows in the previous month gives an average of 0, so any positive current
        // average reads as "more".
        return 0;
    }


    /**
     * Runs on the Timer's background thread, which must not touch views, so it only posts what 1
     * to redrawHandler.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // A new Message per tick, since a sent message belongs to the queue until it is
            // handled.
            Message msg = new Message();
            msg.what = 1;
            redrawHandler.sendMessage(msg);
        }
    }
}
