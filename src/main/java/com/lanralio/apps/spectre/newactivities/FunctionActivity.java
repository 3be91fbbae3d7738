/*
 * Each of three buttons finishes the screen with RESULT_OK and an Intent carrying its "choose"
 * value; the back control from ScreenActivity leaves without setting a result. The package-private
 * constructor lets a subclass supply its own layout, which must still contain buttonStep,
 * buttonRun, buttonSleep and imageViewMenu.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanralio.apps.spectre.R;

/**
 * Picks the figures to show: returns extra "choose" = "choose_step", "choose_run" or
 * "choose_sleep".
 */
public class FunctionActivity extends ScreenActivity {

    public FunctionActivity() {
        this(R.layout.activity_function);
    }

    FunctionActivity(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        choice(R.id.buttonStep, "choose_step");
        choice(R.id.buttonRun, "choose_run");
        choice(R.id.buttonSleep, "choose_sleep");
    }

    /**
     * Each listener keeps the choose value it was given, so one method wires all three buttons.
     */
    private void choice(int buttonId, final String choose) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("choose", choose);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
