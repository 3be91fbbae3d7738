package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * Edits one move-reminder window: extra "moving" is 0 for the first, 1 for the second.
 */
public class MovingActivity extends HoursActivity {
    public MovingActivity() {
        super(R.layout.activity_moving, "StartHour", "EndHour", 9, 21);
    }

    /** The windows are stored as StartHour0/EndHour0 and StartHour1/EndHour1. */
    @Override
    String key(String name) {
        return name + getIntent().getIntExtra("moving", 0);
    }
}
