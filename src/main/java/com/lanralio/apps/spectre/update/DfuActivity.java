package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.ScreenActivity;

/**
 * A firmware update is available for the Basic watch.
 */
public class DfuActivity extends ScreenActivity {
    public DfuActivity() {
        super(R.layout.activity_dfu);
    }
}
