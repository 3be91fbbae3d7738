/*
 * Edits and pushes device settings: an activity for sleep hours, water reminder hours, two
 * "moving" time windows, measurement units and stride length. onCreate and onResume load the
 * values from SharedPreferences and the spectre_user table into fields. setListData then renders
 * those fields into the views, and the sub-screens' results come back through onActivityResult.
 * Pressing confirm looks up the device MAC and connects through FreebeeManager. The callbacks then
 * write one command per step in a fixed chain (time 1, time 2, stride, sleep, then water for
 * "Impulse" products). Only when the chain ends does loadingHandler save the fields to preferences
 * and the database and close the screen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Locale;

/**
 * Implements FreebeeManagerCallback so the BLE manager can report device readiness (deviceReady),
 * absence (noDevice) and write replies (readApi), which drive the command chain.
 */
public class NewSettingActivity2 extends AppCompatActivity implements
        FreebeeManager.FreebeeManagerCallback {

    /**
     * Working copies of the settings. These defaults match the fallback values used when reading
     * SharedPreferences in onCreate. The flags sleepTimeCount, moving1, moving2 and waterCount
     * hold 1 for on and 0 for off, as set by the switch listeners.
     */
    int sleepTimeCount = 1;
    int startSleepHour = 21;
    int endSleepHour = 9;
    int timeCount = 0;
    int startHour0 = 9;
    int startHour1 = 9;
    int endHour0 = 21;
    int endHour1 = 21;
    /**
     * The moving flags select the enable byte of the time-window commands in deviceReady and
     * readApi: "01" when 1, "00" when 0.
     */
    int moving1 = 0;
    int moving2 = 0;
    int waterCount = 0;
    int startWaterHour = 9;
    int endWaterHour = 17;
    /**
     * unit 0 shows kg/cm in setListData; any other value shows lbs/feet.
     */
    int unit = 0;
    /**
     * Stride in the units shown by setListData (cm). A stored 0 is replaced by 100 in onCreate.
     */
    int stride = 100;
    /**
     * check_stride 1 means the default stride is used: the label shows the default text and a
     * fixed stride command is sent. Any other value sends the stride field instead.
     */
    int check_stride = 1;
    /**
     * Product name from preferences, defaulting to "Basic". "Impulse" alone shows the water row
     * and adds the water command to the chain.
     */
    String product = "";
    /**
     * Counts failed device lookups. The first noDevice retries silently, the second shows an
     * alert, and both a successful save and the alert reset it to 0.
     */
    int bluetoothFailcount = 0;

    /**
     * Assigned only when confirm passes its Bluetooth checks, or on a retry. The callbacks that
     * use it fire only after setCallback has registered this activity.
     */
    FreebeeManager freebeeManager;

    ImageView imageViewMenu;
    ImageView imageViewConfirm;

    TextView child_sleep_habit;
    ToggleButton switchSleep;
    TextView textViewSleepDes;
    LinearLayout linearLayoutWater;
    TextView child_water_reminder;
    ToggleButton switchWater;
    TextView textViewWaterDes;
    TextView child_moving1;
    ToggleButton switch_moving1;
    TextView child_moving2;
    ToggleButton switch_moving2;
    TextView textViewUnit;
    ImageView group_indicator_unit;
    TextView textViewStep;
    ImageView group_indicator_step;
    private ProgressDialog loadingDialog;

    /**
     * MAC read from spectre_device on the last confirm, kept so the retry in loadingHandler case 3
     * can reconnect without querying again.
     */
    String devMac2 = "";

    /**
     * Binds views, then loads the user row and the preference values, renders them, and warns if
     * Bluetooth is off. setListData runs here and again in onResume, so the first display is built
     * twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting2);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);
        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        child_sleep_habit = (TextView) findViewById(R.id.child_sleep_habit);
        switchSleep = (ToggleButton) findViewById(R.id.switchSleep);
        textViewSleepDes = (TextView) findViewById(R.id.textViewSleepDes);

        linearLayoutWater = (LinearLayout) findViewById(R.id.linearLayoutWater);
        child_water_reminder = (TextView) findViewById(R.id.child_water_reminder);
        switchWater = (ToggleButton) findViewById(R.id.switchWater);
        textViewWaterDes = (TextView) findViewById(R.id.textViewWaterDes);

        child_moving1 = (TextView) findViewById(R.id.child_moving1);
        switch_moving1 = (ToggleButton) findViewById(R.id.switch_moving1);
        child_moving2 = (TextView) findViewById(R.id.child_moving2);
        switch_moving2 = (ToggleButton) findViewById(R.id.switch_moving2);

        textViewUnit = (TextView) findViewById(R.id.textViewUnit);
        group_indicator_unit = (ImageView) findViewById(R.id.group_indicator_unit);

        textViewStep = (TextView) findViewById(R.id.textViewStep);
        group_indicator_step = (ImageView) findViewById(R.id.group_indicator_step);

        // The "USERID" preference selects the spectre_user row. If no user id is stored, 0 is used
        // as the _id.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Columns are read by index below: 3 is units, 6 is stride, 7 is stride_default. Changing
        // the select list shifts those indexes.
        Cursor cursor = db.rawQuery(
                "select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?",
                new String[]{userId + ""});
        // If no row matches, moveToFirst returns false and the getString calls that follow throw.
        // Integer.valueOf also throws NumberFormatException on a non-numeric column.
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(3));
        stride = Integer.valueOf(cursor.getString(6));
        if (stride == 0) {
            stride = 100;
        }
        // The database handles are closed right after reading, because the save in loadingHandler
        // opens its own writable database.
        check_stride = Integer.valueOf(cursor.getString(7));
        cursor.close();
        db.close();
        dbhelper.close();

        // The preference keys read here are the same ones loadingHandler case 2 writes back, so a
        // saved setting reappears the next time the screen opens.
        sleepTimeCount = settings.getInt("SleepTimeCount", 1);
        startSleepHour = settings.getInt("StartSleepHour", 21);
        endSleepHour = settings.getInt("EndSleepHour", 9);
        timeCount = settings.getInt("TimeCount", 0);
        startHour0 = settings.getInt("StartHour0", 9);
        endHour0 = settings.getInt("EndHour0", 21);
        startHour1 = settings.getInt("StartHour1", 9);
        endHour1 = settings.getInt("EndHour1", 21);
        moving1 = settings.getInt("Moving1", 0);
        moving2 = settings.getInt("Moving2", 0);
        product = settings.getString("Product", "Basic");
        waterCount = settings.getInt("WaterCount", 0);
        startWaterHour = settings.getInt("StartWaterHour", 9);
        endWaterHour = settings.getInt("EndWaterHour", 17);

        // Render first, then check Bluetooth, so the screen is filled in behind any Bluetooth
        // prompt.
        setListData();
        checkBluetooth();
    }

    /**
     * Pushes every field into the views and (re)attaches the listeners. It reruns on each
     * onResume, which comes after onActivityResult, so values returned by the sub-screens show up
     * in the rows.
     */
    private void setListData() {
        // Non-Impulse products hide the whole water section.
        if (!product.equals("Impulse")) {
            linearLayoutWater.setVisibility(View.GONE);
        }

        // Colours fixed character ranges of the translated description. The offsets are tied to
        // each language's string text, so editing a translation means updating these numbers.
        // setSpan throws IndexOutOfBoundsException when an end offset exceeds the string length.
        if (product.equals("Basic")) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 10, 13,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 62, 65,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 8, 11,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 51, 53,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(spannable);
            }
        } else {
            // Non-Basic products use the rev_ips text, with separate offsets for German, Chinese
            // and every other language.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 10, 13,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 36, 39,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(spannable);
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 3, 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 13, 14,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 8, 11,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.chum_menu_blue)), 38, 40,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewSleepDes.setText(spannable);
            }
        }
        // "%2d" pads single digits with a space, so hours 21 and 9 render as "21:00 -  9:00".
        child_sleep_habit.setText(String.format("%2d:00 - %2d:00",
                startSleepHour, endSleepHour));
        child_sleep_habit.setOnClickListener(sleepClickListener);
        // Any non-zero count turns the switch on.
        boolean isSleep = (sleepTimeCount == 0) ? false : true;
        switchSleep.setChecked(isSleep);
        // On the first call the sleep switch is set before its listener exists. On later calls the
        // listener is already attached, and setting it to the same state fires no change.
        switchSleep.setOnCheckedChangeListener(sleepSwitchClickListener);

        child_water_reminder.setText(String.format("%2d:00 - %2d:00",
                startWaterHour, endWaterHour));
        child_water_reminder.setOnClickListener(waterClickListener);
        boolean isWater = (waterCount == 0) ? false : true;
        // Here the listener is attached before setChecked, so a state change writes the same 0/1
        // value straight back into waterCount.
        switchWater.setOnCheckedChangeListener(waterSwitchClickListener);
        switchWater.setChecked(isWater);

        // Builds the water description with the same per-product, per-language offset scheme as
        // the sleep text, but in lightorange.
        if (product.equals("Basic")) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 10, 13,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 62, 65,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewWaterDes.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.sleep_habit_des));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 8, 11,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 51, 53,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewWaterDes.setText(spannable);
            }
        } else {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.water_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 10, 13,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 36, 39,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewWaterDes.setText(spannable);
            } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.water_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 3, 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 13, 14,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewWaterDes.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(getResources()
                        .getString(R.string.water_des_rev_ips));
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 8, 11,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                                R.color.lightorange)), 39, 41,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewWaterDes.setText(spannable);
            }
        }

        // Window 0 edits startHour0/endHour0 and window 1 edits startHour1/endHour1. These are the
        // two time commands sent first in the device chain.
        child_moving1.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
        child_moving1.setOnClickListener(clickTime0);
        child_moving2.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));
        child_moving2.setOnClickListener(clickTime1);
        // The listeners are attached before setChecked, so applying a saved state keeps
        // moving1/moving2 consistent with the switches.
        switch_moving1.setOnCheckedChangeListener(movingSwitchClickListener1);
        switch_moving2.setOnCheckedChangeListener(movingSwitchClickListener2);
        boolean isMoving1 = (moving1 == 0) ? false : true;
        boolean isMoving2 = (moving2 == 0) ? false : true;
        switch_moving1.setChecked(isMoving1);
        switch_moving2.setChecked(isMoving2);

        // Only the indicator image opens the unit picker. The label's text is all that changes
        // here.
        group_indicator_unit.setOnClickListener(unitClickListener);
        if (unit == 0) {
            textViewUnit.setText(getString(R.string.kg) + " / "
                    + getString(R.string.cm));
        } else {
            textViewUnit.setText(getString(R.string.lbs) + " / "
                    + getString(R.string.feet));
        }
        group_indicator_step.setOnClickListener(stepLengthClickListener);
        // With the default flag set, the stored stride number is not shown.
        if (check_stride == 1) {
            textViewStep.setText(getString(R.string.register_stride_default));
        } else {
            textViewStep.setText(stride + getString(R.string.cm));
        }
    }

    /**
     * Closes the screen without saving; edits made since opening are kept only in fields and are
     * lost.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();

        }
    };

    /**
     * Starts the save. If Bluetooth is missing it does nothing, and if Bluetooth is off it offers
     * the system Bluetooth settings. Otherwise it shows the spinner, finds the device MAC and asks
     * FreebeeManager to connect; the callbacks continue from there.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // 裝置不支援藍芽
            } else if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(NewSettingActivity2.this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            } else {
                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                long userId = settings.getLong("USERID", 0);
                // what 1 makes loadingHandler replace any open spinner with a new one.
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);

                // Two lookups: the user row gives userDeviceId, which is then used as the _id into
                // spectre_device to fetch deviceMac. An empty result makes the getString calls
                // throw.
                MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity2.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
                cursor.moveToFirst();
                String deviceIdString = cursor.getString(0);
                // throws if the stored device id is not numeric
                Long.valueOf(deviceIdString);
                cursor.close();
                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceIdString + ""});
                cursor.moveToFirst();
                String deviceMac = cursor.getString(0);
                dbhelper.close();
                db.close();
                cursor.close();

                // Saved for the single retry that loadingHandler case 3 makes after noDevice.
                devMac2 = deviceMac;

                // The callback is registered before retrieveDevice, so deviceReady and noDevice
                // reach this activity. Disconnecting first drops any link left from an earlier
                // attempt.
                freebeeManager = FreebeeManager.getInstance(NewSettingActivity2.this);
                freebeeManager.setCallback(NewSettingActivity2.this);
                freebeeManager.disconnectDevice();
                freebeeManager.retrieveDevice(deviceMac);
            }
        }
    };

    /**
     * Opens the sleep-hours screen. Its result arrives with request code 666.
     */
    View.OnClickListener sleepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    SleepHabitActivity.class);
            startActivityForResult(intent, 666);
        }
    };

    /**
     * Only sets the flag. Nothing reaches the device or preferences until confirm completes.
     */
    CompoundButton.OnCheckedChangeListener sleepSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                sleepTimeCount = 1;
            } else {
                sleepTimeCount = 0;
            }
        }
    };

    /**
     * Opens the water-hours screen under request code 555.
     */
    View.OnClickListener waterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    WaterActivity.class);
            startActivityForResult(intent, 555);
        }
    };

    /**
     * Mirrors the switch into waterCount (1 on, 0 off). This value picks the "01"/"00" byte of the
     * water command.
     */
    CompoundButton.OnCheckedChangeListener waterSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                waterCount = 1;
            } else {
                waterCount = 0;
            }
        }
    };

    /**
     * Mirrors switch_moving1 into moving1, which deviceReady reads to pick the command prefix
     * "6C0701" or "6C0700".
     */
    CompoundButton.OnCheckedChangeListener movingSwitchClickListener1 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                moving1 = 1;
            } else {
                moving1 = 0;
            }
        }
    };

    /**
     * Mirrors switch_moving2 into moving2, read by readApi when building the second time command.
     */
    CompoundButton.OnCheckedChangeListener movingSwitchClickListener2 = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                moving2 = 1;
            } else {
                moving2 = 0;
            }
        }
    };

    /**
     * Opens MovingActivity with extra "moving" = 0. Request code 0x303 is 771, the value
     * onActivityResult checks for window 0.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    com.lanralio.apps.spectre.newactivities.MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 0);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0x303);
        }
    };

    /**
     * Same screen with "moving" = 1 and request 0x304, which is 772 in onActivityResult.
     */
    View.OnClickListener clickTime1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    com.lanralio.apps.spectre.newactivities.MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0x304);
        }
    };

    /**
     * Passes the current unit to the picker. The result comes back under 888 as "unit".
     */
    View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    UnitActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("unit", unit);
            intent.putExtras(bundle);
            startActivityForResult(intent, 888);

        }
    };

    /**
     * Opens the stride screen. Under 999 it returns both "stride" and "check_stride".
     */
    View.OnClickListener stepLengthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewSettingActivity2.this,
                    StepLengthActivity.class);
            startActivityForResult(intent, 999);

        }
    };

    /**
     * Copies a sub-screen's result into fields, keeping the current value for any missing extra.
     * Results other than RESULT_OK are ignored. The views are refreshed afterwards by onResume
     * calling setListData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                startSleepHour = data.getExtras().getInt("StartSleepHour",
                        startSleepHour);
                endSleepHour = data.getExtras().getInt("EndSleepHour",
                        endSleepHour);
            } else if (requestCode == 771) {
                // Choosing a window for moving 1 also turns its switch on, and the listener then
                // sets moving1 to 1.
                startHour0 = data.getExtras().getInt("StartHour", startHour0);
                endHour0 = data.getExtras().getInt("EndHour", endHour0);
                switch_moving1.setChecked(true);
            } else if (requestCode == 772) {
                startHour1 = data.getExtras().getInt("StartHour", startHour1);
                endHour1 = data.getExtras().getInt("EndHour", endHour1);
                // Only a window-2 result sets timeCount, to 2. It is stored under "TimeCount" on
                // save and is not sent to the device.
                timeCount = 2;
                switch_moving2.setChecked(true);
            } else if (requestCode == 888) {
                unit = data.getExtras().getInt("unit", unit);
            } else if (requestCode == 999) {
                stride = data.getExtras().getInt("stride", stride);
                check_stride = data.getExtras().getInt("check_stride",
                        check_stride);
            } else if (requestCode == 555) {
                startWaterHour = data.getExtras().getInt("StartWaterHour",
                        startWaterHour);
                endWaterHour = data.getExtras().getInt("EndWaterHour",
                        endWaterHour);
                // A returned water window always enables the reminder, in both the field and the
                // switch.
                waterCount = 1;
                switchWater.setChecked(true);
            }
        }
    }

    /**
     * Rebuilds the rows after any sub-screen returns, because onActivityResult only updates
     * fields.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setListData();
    }

    /**
     * Discovered devices are not used here; the connection goes by MAC through retrieveDevice.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
    }

    /**
     * First step of the write chain, called once the device is connected. Each later step is sent
     * from readApi when the previous write's reply arrives, so the order is time 1, time 2,
     * stride, sleep, water.
     */
    @Override
    public void deviceReady() {

        if (moving1 == 1) {
            // Hours are sent as two lowercase hex digits, each followed by "00". The byte before
            // "5A" is (108 + 8 + start + end) mod 256; the off variant adds 7 instead. For 9 to 21
            // hours that gives 108+8+9+21 = 146 = 0x92, so the command is "6C070109001500925A".
            String command = "6C0701"
                    + String.format("%02x", startHour0) + "00"
                    + String.format("%02x", endHour0) + "00"
                    + String.format("%02x", (108 + 8 + startHour0 + endHour0) % 256)
                    + "5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1,
                    FreebeeManager.hexStringToByteArray(command));
        } else {
            String command = "6C0700"
                    + String.format("%02x", startHour0) + "00"
                    + String.format("%02x", endHour0) + "00"
                    + String.format("%02x", (108 + 7 + startHour0 + endHour0) % 256)
                    + "5A";
            freebeeManager.writeApi(FreebeeManager.api_set_time_1,
                    FreebeeManager.hexStringToByteArray(command));
        }
    }

    /**
     * Passes the failure to the UI thread as what 3, where the retry/alert logic lives.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Each reply is matched on apiCode to send the next command. Any code not listed, including
     * the water reply, ends the chain with a disconnect and a save.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApiNewSetting", FreebeeManager.byteArrayToHexString(data));
        if (apiCode == FreebeeManager.api_set_time_1) {
            // Second window, built like the first but with prefix "6D07" and base 109. For 9 to 21
            // hours with the switch on: 109+8+9+21 = 147 = 0x93, giving "6D070109001500935A".
            if (moving2 == 1) {
                String command = "6D0701"
                        + String.format("%02x", startHour1) + "00"
                        + String.format("%02x", endHour1) + "00"
                        + String.format("%02x", (109 + 8 + startHour1 + endHour1) % 256)
                        + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2,
                        FreebeeManager.hexStringToByteArray(command));
            } else {
                String command = "6D0700"
                        + String.format("%02x", startHour1) + "00"
                        + String.format("%02x", endHour1) + "00"
                        + String.format("%02x", (109 + 7 + startHour1 + endHour1) % 256)
                        + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2,
                        FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_time_2) {
            // With the default stride flag, a fixed command is sent and the stride field is
            // ignored.
            if (check_stride == 1) {
                String command = "AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride,
                        FreebeeManager.hexStringToByteArray(command));
            } else {
                // Sends stride as one two-digit hex byte; the computed byte is (160 + 51 + stride)
                // mod 256. For stride 100: "64", and 311 mod 256 = 55 = 0x37, giving "AE052064003
                // 75A" without the space, i.e. "AE052064003 75A" joined as "AE05206400375A".
                String command = "AE0520"
                        + String.format("%02x", stride) + "00"
                        + String.format("%02x", (160 + 51 + stride + 0) % 256)
                        + "5A";
                Log.i("kufuchung_stride", command.toString());
                freebeeManager.writeApi(FreebeeManager.api_set_stride,
                        FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_stride) {
            // The sleep window uses base 198. For 21 to 9 hours with sleep on: 198+8+21+9 = 236 =
            // 0xec, giving "C60701150009 00ec5A" joined as "C6070115000900ec5A".
            if (sleepTimeCount == 1) {
                String command = "C60701"
                        + String.format("%02x", startSleepHour) + "00"
                        + String.format("%02x", endSleepHour) + "00"
                        + String.format("%02x", (198 + 8 + startSleepHour + endSleepHour) % 256)
                        + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep,
                        FreebeeManager.hexStringToByteArray(command));
            } else {
                String command = "C60700"
                        + String.format("%02x", startSleepHour) + "00"
                        + String.format("%02x", endSleepHour) + "00"
                        + String.format("%02x", (198 + 7 + startSleepHour + endSleepHour) % 256)
                        + "5A";
                freebeeManager.writeApi(FreebeeManager.api_set_sleep,
                        FreebeeManager.hexStringToByteArray(command));
            }
        } else if (apiCode == FreebeeManager.api_set_sleep) {
            // Only "Impulse" products get a water command. For the rest the sleep reply is the
            // last step, and they save immediately.
            if (product.equals("Impulse")) {
                if (waterCount == 1) {
                    // The water command has no "00" padding between the hours. For 9 to 17:
                    // 48+8+9+17 = 82 = 0x52, giving "30060101091152 5A" joined as
                    // "300601010911525A".
                    String command = "30060101"
                            + String.format("%02x", startWaterHour)
                            + String.format("%02x", endWaterHour)
                            + String.format("%02x", (48 + 8 + startWaterHour + endWaterHour) % 256)
                            + "5A";
                    Log.i("waterCommand", command);
                    freebeeManager.writeApi(FreebeeManager.api_set_water,
                            FreebeeManager.hexStringToByteArray(command));
                } else {
                    String command = "30060100"
                            + String.format("%02x", startWaterHour)
                            + String.format("%02x", endWaterHour)
                            + String.format("%02x", (48 + 7 + startWaterHour + endWaterHour) % 256)
                            + "5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_water,
                            FreebeeManager.hexStringToByteArray(command));
                }
            } else {
                // End of the chain: disconnect, then what 2 saves everything and finishes on the
                // UI thread.
                freebeeManager.disconnectDevice();
                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            }
        } else {
            // Reached after the water reply, or for any other apiCode, and ends the chain the same
            // way.
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }

    /**
     * Created on the thread that builds the activity, so BLE callbacks post here to touch dialogs
     * and views. what 1 shows the spinner, 2 saves and closes, 3 handles a missing device.
     */
    private Handler loadingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Dismisses any earlier spinner before making a new one, so repeated confirms do
                // not stack dialogs.
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(NewSettingActivity2.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                // Success path, and the only place edits are persisted. Mode 0 is MODE_PRIVATE,
                // the same file onCreate reads.
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    bluetoothFailcount = 0;
                    SharedPreferences settings = getSharedPreferences("SPECTRE",0);
                    // Three separate commits, one per group of keys. Each commit writes
                    // synchronously on this thread.
                    settings.edit().putInt("TimeCount", timeCount)
                            .putInt("StartHour0", startHour0)
                            .putInt("EndHour0", endHour0)
                            .putInt("StartHour1", startHour1)
                            .putInt("EndHour1", endHour1)
                            .putInt("Moving1", moving1)
                            .putInt("Moving2", moving2)
                            .commit();
                    settings.edit()
                            .putInt("SleepTimeCount", sleepTimeCount)
                            .putInt("StartSleepHour", startSleepHour)
                            .putInt("EndSleepHour", endSleepHour)
                            .commit();
                    settings.edit()
                            .putInt("WaterCount", waterCount)
                            .putInt("StartWaterHour", startWaterHour)
                            .putInt("EndWaterHour", endWaterHour)
                            .commit();
                    // Units and stride go to the spectre_user row instead of preferences, matching
                    // where onCreate reads them. The values are stored as strings, as onCreate
                    // parses them.
                    long userId = settings.getLong("USERID", 0);
                    MyDBHelper helper = new MyDBHelper(
                            NewSettingActivity2.this);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("units", unit + "");
                    values.put("stride", stride + "");
                    values.put("stride_default", check_stride + "");
                    db.update("spectre_user", values, "_id=" + userId, null);
                    db.close();
                    helper.close();
                    finish();
                    break;
                // The first failure retries once with the saved MAC and keeps the spinner up. A
                // second consecutive failure dismisses it, shows an alert and resets the counter,
                // so the next confirm gets a retry again.
                case 3: // no device
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(NewSettingActivity2.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null).show();
                        bluetoothFailcount = 0;
                    } else {
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager
                                .getInstance(NewSettingActivity2.this);
                        freebeeManager.setCallback(NewSettingActivity2.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;
            }
        }
    };

    /**
     * True for three seconds after the first back press.
     */
    private boolean exit = false;

    /**
     * A second back press within three seconds sends the task to the background without finishing
     * the activity. A single press only shows the toast.
     */
    @Override
    public void onBackPressed() {
        if (exit)
            moveTaskToBack(true);
        else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT)
                    .show();
            exit = true;
            // Clears the flag after 3 * 1000 ms, so a later back press starts the sequence over.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }

    }

    /**
     * Called once from onCreate. It only prompts when the adapter exists but is off; confirm
     * repeats the same check before connecting.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // 裝置不支援藍芽
        }else if (!mBluetoothAdapter.isEnabled()){
            new AlertDialog.Builder(NewSettingActivity2.this)
                    .setTitle(getText(R.string.bluetooth_access))
                    .setMessage(R.string.bluetooth_enable)
                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), null)
                    .show();
        }
    }
}
