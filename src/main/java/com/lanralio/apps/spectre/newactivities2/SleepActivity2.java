/*
 * Pairs recordSleep and recordAwakenedSleep with the two sleep views, in that order, for
 * DayActivity2 to fill.
 */
package com.lanralio.apps.spectre.newactivities2;

import com.lanralio.apps.spectre.R;

/**
 * That day's sleep and awake time.
 */
public class SleepActivity2 extends DayActivity2 {
    public SleepActivity2() {
        super(R.layout.activity_sleep2, new int[]{R.id.textViewSleep, R.id.textViewAwakened},
                new String[]{"recordSleep", "recordAwakenedSleep"});
    }
}
