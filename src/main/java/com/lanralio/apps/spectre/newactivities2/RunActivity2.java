/*
 * Binds the four run columns to the run layout's views in matching order, because DayActivity2
 * fills each view from the column at its index.
 */
package com.lanralio.apps.spectre.newactivities2;

import com.lanralio.apps.spectre.R;

/**
 * That day's run: steps, distance, time and calories.
 */
public class RunActivity2 extends DayActivity2 {
    public RunActivity2() {
        super(R.layout.activity_run2, new int[]{R.id.textViewRunStep, R.id.textViewRunDistance, R.id.textViewRunTime, R.id.textViewRunCalories},
                new String[]{"recordRunStep", "recordRunDistance", "recordRunTime", "recordRunCalories"});
    }
}
