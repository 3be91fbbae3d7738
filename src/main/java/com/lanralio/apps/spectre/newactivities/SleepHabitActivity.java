/*
 * The default hours are 21 to 9, a range that crosses midnight.
 */
package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * Edits the sleep hours.
 */
public class SleepHabitActivity extends HoursActivity {
    public SleepHabitActivity() {
        super(R.layout.activity_sleep_habit, "StartSleepHour", "EndSleepHour", 21, 9);
    }
}
