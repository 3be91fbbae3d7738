package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * Edits the hours of the water reminder.
 */
public class WaterActivity extends HoursActivity {
    public WaterActivity() {
        super(R.layout.activity_water, "StartWaterHour", "EndWaterHour", 9, 17);
    }
}
