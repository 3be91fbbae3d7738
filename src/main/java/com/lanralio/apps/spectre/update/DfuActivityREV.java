package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.ScreenActivity;

/**
 * A firmware update is available for the Revolution watch.
 */
public class DfuActivityREV extends ScreenActivity {
    public DfuActivityREV() {
        super(R.layout.activity_dfu_rev);
    }
}
