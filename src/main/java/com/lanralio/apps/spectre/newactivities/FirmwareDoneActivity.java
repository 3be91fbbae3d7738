package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * The watch's firmware is up to date.
 */
public class FirmwareDoneActivity extends ScreenActivity {
    public FirmwareDoneActivity() {
        super(R.layout.activity_firmware_done);
    }
}
