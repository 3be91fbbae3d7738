/*
 * Wires each button of the main layout to open one screen with today's date as extras, and starts
 * BLEService and BLENotificationService when created. Each time it comes to the front it checks
 * ISREGISTER and opens ChangeWatchActivity until a pairing has stored that flag.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities2.IMPSpecialSettingActivity;
import com.lanralio.apps.spectre.newactivities2.WaterActivity2;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;

import java.util.Calendar;

/**
 * The launcher: pairing first while no watch is registered, then one row a screen. It starts
 * the services that keep the watch's link and forward notifications.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        row(R.id.buttonMyWatch, MyWatchActivity.class);
        row(R.id.buttonNotifications, NewNotificationActivity.class);
        row(R.id.buttonSettings, NewSettingActivity.class);
        row(R.id.buttonSettings2, NewSettingActivity2.class);
        row(R.id.buttonWater, WaterActivity2.class);
        row(R.id.buttonFunction, IMPSpecialSettingActivity.class);
        row(R.id.buttonHelp, NewHelpActivity.class);
        // Every onCreate, such as after a rotation, sends another start request; a service that is
        // already running is not created a second time.
        startService(new Intent(this, BLEService.class));
        startService(new Intent(this, BLENotificationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so leaving the pairing screen without pairing
        // brings it straight back.
        if (!getSharedPreferences("SPECTRE", MODE_PRIVATE).getBoolean("ISREGISTER", false)) {
            startActivity(new Intent(this, ChangeWatchActivity.class));
        }
    }

    private void row(int buttonId, final Class<?> screen) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, screen);
                // The date is read at the time of the click, not when the activity was created.
                Calendar today = Calendar.getInstance();
                intent.putExtra("targetYear", today.get(Calendar.YEAR));
                // Calendar.MONTH counts from 0, so targetMonth is 0 for January and runs 0 to 11,
                // unlike the 1 to 12 month of CalendarView2.
                intent.putExtra("targetMonth", today.get(Calendar.MONTH));
                intent.putExtra("targetDay", today.get(Calendar.DAY_OF_MONTH));
                startActivity(intent);
            }
        });
    }
}
