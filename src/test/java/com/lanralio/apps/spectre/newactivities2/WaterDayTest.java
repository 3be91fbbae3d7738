/*
 * Robolectric tests of the water day screen and its week and month views. They cover syncing days
 * from the paired Watch into the database, paging by day, week and month, skipping implausible
 * days, and opening the goal editor and the function chooser. open starts the day screen on a
 * given date through three extras. swipe plays a vertical drag on the day screen's root and then
 * lets view animations run; a downward drag triggers a reload and an upward drag opens the week
 * view. fill gives a Watch day values derived from its step count.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanralio.apps.spectre.Phone;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static com.lanralio.apps.spectre.Phone.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WaterDayTest {

    private static WaterActivity2 open(Calendar day) {
        Intent intent = new Intent(context(), WaterActivity2.class);
        intent.putExtra("targetYear", day.get(Calendar.YEAR));
        intent.putExtra("targetMonth", day.get(Calendar.MONTH));
        // Calendar.MONTH is zero-based, so January is sent as 0.
        intent.putExtra("targetDay", day.get(Calendar.DAY_OF_MONTH));
        return start(WaterActivity2.class, intent);
    }

    /**
     * A finger put down on the day screen, moved and lifted, as the screen's root gets it; then a
     * second of frames drawn, which runs the screen's view animations as a display would.
     */
    private static void swipe(WaterActivity2 activity, float fromY, float toY) {
        View root = activity.findViewById(R.id.activity_step2);
        // Real animations are switched on only for this gesture; the finally block turns them off
        // again even when dispatch throws, so later tests keep Robolectric's default.
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        try {
            long time = android.os.SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, fromY, 0));
            for (int i = 1; i <= 10; i++) {
                // Ten moves, 10 ms apart, each cover a tenth of the drag at a fixed x of 160. A
                // drag from 110 to 410 lands at 140, 170 and so on up to 410, and the finger lifts
                // at 110 ms.
                root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 160, fromY + (toY - fromY) * i / 10, 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 160, toY, 0));
            for (int frame = 0; frame < 60; frame++) {
                idleFor(16);
                org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().getUiAutomation().takeScreenshot();
            }
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
    }

    private static void fill(Watch.Day day, int steps, int water) {
        day.steps = steps;
        day.stepTime = 40;
        // Calories and distance follow from the step count: 5300 steps give 212 calories and 3710
        // distance. The other fields are fixed, so filled days differ only where a test changes
        // them.
        day.calories = steps / 25;
        day.distance = steps * 7 / 10;
        day.sleep = 420;
        day.awake = 30;
        day.runSteps = 1000;
        day.runTime = 10;
        day.runDistance = 900;
        day.runCalories = 60;
        day.water = water;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void syncStoresTheDaysNotFetchedAndTodayThenShowsToday() {
        Watch watch = pair("Impulse");
        watch.battery = 63;
        // A stored, incomplete record three days back, which the sync is expected to refill along
        // with every later day up to today.
        record(daysAgo(3), "0", 0, 0);
        for (int i = 3; i >= 0; i--) {
            // Day i gets 5000 + 100·i steps and 4 + i water, so today has 5000 and 4 and three
            // days back has 5300 and 7.
            fill(watch.day(daysAgo(i)), 5000 + i * 100, 4 + i);
        }
        WaterActivity2 activity = open(daysAgo(0));
        java.util.Timer shownTimer = activity.checkDataBaseTimer;
        int ring = activity.findViewById(R.id.swiperefresh).getTop();
        // A 300 px downward drag that starts 10 px below the top of the refresh layout triggers
        // the reload.
        swipe(activity, ring + 10, ring + 310);
        assertTrue("the reload left the screen's first timer running", cancelled(shownTimer));

        for (int i = 3; i >= 0; i--) {
            ContentValues row = recordOf(daysAgo(i));
            assertEquals(5000 + i * 100, (int) row.getAsInteger("recordStep"));
            assertEquals((5000 + i * 100) * 7 / 10, (int) row.getAsInteger("recordStepDistance"));
            assertEquals((5000 + i * 100) / 25, (int) row.getAsInteger("recordCalories"));
            assertEquals(4 + i, (int) row.getAsInteger("recordWaterCount"));
            assertEquals(1000, (int) row.getAsInteger("recordRunStep"));
            assertEquals(420, (int) row.getAsInteger("recordSleep"));
        }
        // Only yesterday's completeness flag is checked; the other rows are compared on their
        // values alone.
        assertEquals("1", recordOf(daysAgo(1)).getAsString("recordIsComplete"));
        assertEquals(63, settings().getInt("BATTERY", 0));
        assertEquals("TRIO-V08B", settings().getString("watchversion", ""));
        assertTrue(settings().getInt("LastRecordTime", 0) > 0);
        assertEquals("5000", ((TextView) activity.findViewById(R.id.textViewSteps)).getText().toString());
        // Today's water count, 4, shows before the slash.
        assertEquals("4/11", ((TextView) activity.findViewById(R.id.textViewStepTime)).getText().toString());
        assertEquals("42015A", watch.frames.get(2));
    }

    @Test
    public void aWatchThatDoesNotAnswerIsTriedOnceMoreThenReported() throws InterruptedException {
        pair("Impulse");
        setMac("C0:FF:EE:00:00:99");
        WaterActivity2 activity = open(daysAgo(0));
        click(activity, R.id.imageRefreshButton);
        // The first 11 s wait ends without an alert, so the unanswered request is retried.
        // Thread.sleep gives real time to other threads, which idleFor does not advance, before
        // the second wait brings the alert.
        idleFor(11000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Thread.sleep(500);
        idleFor(11000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void theArrowsPageByDay() {
        pair("Impulse");
        record(daysAgo(1), "1", 4321, 6);
        WaterActivity2 activity = open(daysAgo(0));
        // Today is the latest day, so the forward arrow starts hidden.
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.imageViewForwardDate).getVisibility());
        click(activity, R.id.imageViewBackDate);
        assertEquals("4321", ((TextView) activity.findViewById(R.id.textViewSteps)).getText().toString());
        assertEquals("6/11", ((TextView) activity.findViewById(R.id.textViewStepTime)).getText().toString());
        click(activity, R.id.imageViewForwardDate);
        // Today has no record, so back on today the steps read 0.
        assertEquals("0", ((TextView) activity.findViewById(R.id.textViewSteps)).getText().toString());
    }

    @Test
    public void implausibleRecordsAreSkippedUntilTheThirdInARowIsStoredAsZero() {
        Watch watch = pair("Basic");
        // Day 4 starts as a stored incomplete record. Days 4 to 1 all get 5000 steps, then days 3
        // to 1 lose their calories, which makes them implausible.
        record(daysAgo(4), "0", 0, 0);
        for (int i = 4; i >= 1; i--) {
            fill(watch.day(daysAgo(i)), 5000, 0);
        }
        for (int i = 3; i >= 1; i--) {
            watch.day(daysAgo(i)).calories = 0;
        }
        click(open(daysAgo(0)), R.id.imageRefreshButton);
        assertEquals(5000, (int) recordOf(daysAgo(4)).getAsInteger("recordStep"));
        // Days 3 and 2, the first two implausible days, stay incomplete; day 1, the third in a
        // row, is stored with 0 steps and marked complete.
        assertEquals("0", recordOf(daysAgo(3)).getAsString("recordIsComplete"));
        assertEquals("0", recordOf(daysAgo(2)).getAsString("recordIsComplete"));
        assertEquals(0, (int) recordOf(daysAgo(1)).getAsInteger("recordStep"));
        assertEquals("1", recordOf(daysAgo(1)).getAsString("recordIsComplete"));
    }

    @Test
    public void theWeekDrawsItsBarsWithAverageTotalAndComparison() {
        pair("Impulse");
        // Today has 14 water and the same weekday last week has 7.
        record(daysAgo(0), "1", 0, 14);
        record(daysAgo(7), "1", 0, 7);
        WaterActivity2 day = open(daysAgo(0));
        int bottom = day.findViewById(R.id.activity_step2).getHeight();
        // Dragging up 310 px from 10 px above the bottom of the root opens the week view.
        swipe(day, bottom - 10, bottom - 320);
        Intent week = next(day);
        assertEquals(WaterActivityWeek.class.getName(), week.getComponent().getClassName());
        WaterActivityWeek activity = Phone.start(WaterActivityWeek.class, week);
        // 14 over seven days averages 2 and last week's 7 averages 1, hence 1 more than last week.
        assertEquals("2", ((TextView) activity.findViewById(R.id.textViewStepsAvg)).getText().toString());
        assertEquals("14", ((TextView) activity.findViewById(R.id.textViewStepsTotal)).getText().toString());
        assertEquals("You drank 1 more than last week", ((TextView) activity.findViewById(R.id.textViewCount)).getText().toString());
    }

    @Test
    public void afterAnotherScreenTheWeekAndMonthPageOnFromTheOneShown() {
        pair("Impulse");
        org.robolectric.android.controller.ActivityController<WaterActivityWeek> week =
                org.robolectric.Robolectric.buildActivity(WaterActivityWeek.class).setup();
        click(week.get(), R.id.imageViewBackDate);
        String lastWeek = ((TextView) week.get().findViewById(R.id.textViewDate)).getText().toString();
        // Pausing and resuming must not reset paging: the second back step moves on from the week
        // already shown.
        week.pause().resume();
        click(week.get(), R.id.imageViewBackDate);
        assertNotEquals(lastWeek, ((TextView) week.get().findViewById(R.id.textViewDate)).getText().toString());

        org.robolectric.android.controller.ActivityController<WaterActivityMonth> month =
                org.robolectric.Robolectric.buildActivity(WaterActivityMonth.class).setup();
        click(month.get(), R.id.imageViewBackDate);
        String lastMonth = ((TextView) month.get().findViewById(R.id.textViewDate)).getText().toString();
        // The month shown survives a recreate of the activity.
        month.recreate();
        assertEquals(lastMonth, ((TextView) month.get().findViewById(R.id.textViewDate)).getText().toString());
    }

    @Test
    public void theMonthMarksItsDaysWithWaterAndShowsAverageAndTotal() throws InterruptedException {
        pair("Impulse");
        Calendar today = daysAgo(0);
        int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        // One day holds water equal to twice the month's length: a 30-day month gives 60, which
        // averages 2 over its 30 days.
        record(today, "1", 0, days * 2);
        WaterActivityMonth activity = Phone.start(WaterActivityMonth.class);
        assertEquals("2", ((TextView) activity.findViewById(R.id.textViewStepsAvg)).getText().toString());
        assertEquals("" + days * 2, ((TextView) activity.findViewById(R.id.textViewStepsTotal)).getText().toString());
        // Waits in real time, then runs pending main-thread work before the cells are counted.
        Thread.sleep(1500);
        idle();
        android.view.ViewGroup month = (android.view.ViewGroup) activity.findViewById(R.id.monthView);
        // Cells are indexed with seven children ahead of the first day's column, and a day with
        // water has two children. For a month starting on Wednesday (column 3), day 15 is child 7
        // + 3 + 14 = 24.
        assertEquals(2, ((android.view.ViewGroup) month.getChildAt(7 + firstColumn(today) + today.get(Calendar.DAY_OF_MONTH) - 1)).getChildCount());
        // The first day of the month has one child unless it is today, which carries the extra
        // child, so one is subtracted in that case.
        assertEquals(1, ((android.view.ViewGroup) month.getChildAt(7 + firstColumn(today))).getChildCount() - (today.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : 0));
    }

    /** The column of the month's first day, weeks starting on Sunday. */
    private static int firstColumn(Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK counts Sunday as 1, so Sunday gives column 0 and Saturday gives column 6.
        return first.get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Test
    public void theGoalAndTheChooserShowOnTheDay() {
        pair("Impulse");
        record(daysAgo(0), "1", 0, 2);
        org.robolectric.android.controller.ActivityController<WaterActivity2> day =
                org.robolectric.Robolectric.buildActivity(WaterActivity2.class, open(daysAgo(0)).getIntent()).setup();
        click(day.get(), R.id.imageViewGoal);
        Intent goal = next(day.get());
        com.lanralio.apps.spectre.newactivities.WaterSettingActivity setting =
                Phone.start(com.lanralio.apps.spectre.newactivities.WaterSettingActivity.class, goal);
        ((android.widget.NumberPicker) setting.findViewById(R.id.goalPicker)).setValue(8);
        click(setting, R.id.imageViewConfirm);
        // After a pause and resume, the day screen shows the stored 2 against the new goal of 8.
        day.pause().resume();
        assertEquals("2/8", ((TextView) day.get().findViewById(R.id.textViewStepTime)).getText().toString());

        click(day.get(), R.id.imageViewFunction);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = org.robolectric.Shadows.shadowOf(day.get()).getNextStartedActivityForResult();
        com.lanralio.apps.spectre.newactivities.FunctionActivityIMP chooser =
                Phone.start(com.lanralio.apps.spectre.newactivities.FunctionActivityIMP.class, request.intent);
        click(chooser, R.id.buttonRun);
        // The chooser's result is handed back by hand; the day screen then starts RunActivity2.
        org.robolectric.Shadows.shadowOf(day.get()).receiveResult(request.intent, org.robolectric.Shadows.shadowOf(chooser).getResultCode(),
                org.robolectric.Shadows.shadowOf(chooser).getResultIntent());
        Intent run = next(day.get());
        assertEquals(RunActivity2.class.getName(), run.getComponent().getClassName());
        assertEquals("0", ((TextView) Phone.start(RunActivity2.class, run).findViewById(R.id.textViewRunStep)).getText().toString());
    }
}
