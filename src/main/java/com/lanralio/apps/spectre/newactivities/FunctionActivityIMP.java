package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * The Impulse's chooser, on its own screen.
 */
public class FunctionActivityIMP extends FunctionActivity {
    public FunctionActivityIMP() {
        super(R.layout.activity_function_imp);
    }
}
