package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

/**
 * Edits an hour range: it starts from the stored hours and returns the chosen ones with
 * RESULT_OK on confirm, as extras named like their preference keys. The back control leaves
 * without a result.
 */
public abstract class HoursActivity extends ScreenActivity {
    NumberPicker startPicker, endPicker;
    /** Preference keys of the stored hours, with their defaults. */
    private final String startKey, endKey;
    private final int startDefault, endDefault;

    HoursActivity(int layoutId, String startKey, String endKey, int startDefault, int endDefault) {
        super(layoutId);
        this.startKey = startKey;
        this.endKey = endKey;
        this.startDefault = startDefault;
        this.endDefault = endDefault;
    }

    /** The preference key stored under name. */
    String key(String name) {
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        startPicker = (NumberPicker) findViewById(R.id.startPicker);
        endPicker = (NumberPicker) findViewById(R.id.endPicker);
        startPicker.setMinValue(0);
        startPicker.setMaxValue(23);
        startPicker.setValue(settings.getInt(key(startKey), startDefault));
        endPicker.setMinValue(0);
        endPicker.setMaxValue(23);
        endPicker.setValue(settings.getInt(key(endKey), endDefault));
        ((ImageView) findViewById(R.id.imageViewConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(startKey, startPicker.getValue());
                intent.putExtra(endKey, endPicker.getValue());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
