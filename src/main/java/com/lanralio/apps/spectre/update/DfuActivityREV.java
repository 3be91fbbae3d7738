package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.InfoActivity;

/**
 * A firmware update is available for the Revolution watch.
 */
public class DfuActivityREV extends InfoActivity {
    public DfuActivityREV() {
        super(R.layout.activity_dfu_rev);
    }
}
