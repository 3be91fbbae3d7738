/*
 * The picker opens at 100 each time rather than at a stored stride. Confirming returns both values
 * whatever the checkbox shows, so the caller must ignore stride when check_stride is 1.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.R;

/**
 * Chooses the step length: the watch's default, or a stride in cm (0 to 255). Returns "stride"
 * and "check_stride", 1 for the default.
 */
public class StepLengthActivity extends ScreenActivity {
    CheckBox checkBoxDefault;
    NumberPicker stridePicker;

    public StepLengthActivity() {
        super(R.layout.activity_step_length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkBoxDefault = (CheckBox) findViewById(R.id.checkBoxDefault);
        stridePicker = (NumberPicker) findViewById(R.id.stridePicker);
        stridePicker.setMinValue(0);
        stridePicker.setMaxValue(255);
        // A fixed starting value: confirming without touching the picker returns 100.
        stridePicker.setValue(100);
        ((ImageView) findViewById(R.id.imageViewConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("stride", stridePicker.getValue());
                // The checkbox is encoded as an int, 1 when checked and 0 otherwise, rather than
                // as a boolean extra.
                intent.putExtra("check_stride", checkBoxDefault.isChecked() ? 1 : 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
