package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * How to reset the watch (opened from Help with extra fromReset).
 */
public class ResetActivity extends ScreenActivity {
    public ResetActivity() {
        super(R.layout.activity_reset);
    }
}
