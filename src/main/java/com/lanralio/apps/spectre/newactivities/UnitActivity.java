/*
 * Lets the caller pick metric or imperial. The incoming "unit" extra preselects one of two radio
 * buttons, and the confirm image returns the choice as the activity result and closes the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.lanralio.apps.spectre.R;

/**
 * Chooses the units: returns "unit", 0 for kg / cm or 1 for lbs / feet.
 */
public class UnitActivity extends ScreenActivity {
    RadioButton radioMetric, radioImperial;

    public UnitActivity() {
        super(R.layout.activity_unit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radioMetric = (RadioButton) findViewById(R.id.radioMetric);
        radioImperial = (RadioButton) findViewById(R.id.radioImperial);
        // Any value other than 0 preselects imperial, not just 1. A missing extra defaults to 0,
        // so it shows metric.
        if (getIntent().getIntExtra("unit", 0) == 0) {
            radioMetric.setChecked(true);
        } else {
            radioImperial.setChecked(true);
        }
        ((ImageView) findViewById(R.id.imageViewConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result is derived from the metric button alone, so any state that is not
                // metric is returned as 1.
                intent.putExtra("unit", radioMetric.isChecked() ? 0 : 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
