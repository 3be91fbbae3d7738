package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.InfoActivity;

/**
 * A firmware update is available for the Basic watch.
 */
public class DfuActivity extends InfoActivity {
    public DfuActivity() {
        super(R.layout.activity_dfu);
    }
}
