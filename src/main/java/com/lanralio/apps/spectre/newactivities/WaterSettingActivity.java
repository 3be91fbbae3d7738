/*
 * Edits the daily water goal in the shared SPECTRE preferences with a number picker limited to 1
 * to 30. The goal is written only in the confirm click handler, so leaving the screen any other
 * way keeps the stored goal unchanged.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

/**
 * Sets the daily water goal in glasses, stored as WATERGOAL (11 until set).
 */
public class WaterSettingActivity extends ScreenActivity {
    NumberPicker goalPicker;

    public WaterSettingActivity() {
        super(R.layout.activity_water_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        goalPicker = (NumberPicker) findViewById(R.id.goalPicker);
        goalPicker.setMinValue(1);
        goalPicker.setMaxValue(30);
        // The range must be set first: a fresh NumberPicker spans 0 to 0, so setting the stored 11
        // before the limits would not keep 11.
        goalPicker.setValue(settings.getInt("WATERGOAL", 11));
        ((ImageView) findViewById(R.id.imageViewConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously before finish(), so a screen opened right after
                // reads the new goal.
                settings.edit().putInt("WATERGOAL", goalPicker.getValue()).commit();
                finish();
            }
        });
    }
}
