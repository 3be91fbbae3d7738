package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * How to wear, charge and pair the watch.
 */
public class InstructionActivity extends ScreenActivity {
    public InstructionActivity() {
        super(R.layout.activity_instruction);
    }
}
