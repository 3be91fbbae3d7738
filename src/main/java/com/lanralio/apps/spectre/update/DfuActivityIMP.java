package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.InfoActivity;

/**
 * A firmware update is available for the Impulse watch.
 */
public class DfuActivityIMP extends InfoActivity {
    public DfuActivityIMP() {
        super(R.layout.activity_dfu_imp);
    }
}
