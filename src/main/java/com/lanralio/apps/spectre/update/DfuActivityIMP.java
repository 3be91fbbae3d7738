package com.lanralio.apps.spectre.update;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.ScreenActivity;

/**
 * A firmware update is available for the Impulse watch.
 */
public class DfuActivityIMP extends ScreenActivity {
    public DfuActivityIMP() {
        super(R.layout.activity_dfu_imp);
    }
}
