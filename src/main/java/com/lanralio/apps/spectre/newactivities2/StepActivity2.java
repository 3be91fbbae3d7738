/*
 * Pairs the four walking columns with the step layout's views in matching order, because
 * DayActivity2 fills view i from column i.
 */
package com.lanralio.apps.spectre.newactivities2;

import com.lanralio.apps.spectre.R;

/**
 * That day's steps, distance, calories and walking time.
 */
public class StepActivity2 extends DayActivity2 {
    public StepActivity2() {
        super(R.layout.activity_step2, new int[]{R.id.textViewSteps, R.id.textViewStepDistance, R.id.textViewCalories, R.id.textViewStepTime},
                new String[]{"recordStep", "recordStepDistance", "recordCalories", "recordStepTime"});
    }
}
