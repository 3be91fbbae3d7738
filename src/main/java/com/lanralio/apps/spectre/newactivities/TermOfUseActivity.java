/*
 * Shows the terms-of-use layout; all behaviour comes from ScreenActivity.
 */
package com.lanralio.apps.spectre.newactivities;

import com.lanralio.apps.spectre.R;

/**
 * The terms of use.
 */
public class TermOfUseActivity extends ScreenActivity {
    public TermOfUseActivity() {
        super(R.layout.activity_term_of_use);
    }
}
