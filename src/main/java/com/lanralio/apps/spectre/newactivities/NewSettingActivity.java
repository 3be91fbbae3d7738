/*
 * Lets the user edit a sleep window, up to two movement periods, an optional water window, units
 * and stride, shown as an expandable list, then sends them to a device and saves them. onCreate
 * loads unit and stride from the spectre_user table and the rest from the SPECTRE preferences into
 * fields. List listeners and onActivityResult change those fields and set per-group flags, and
 * onResume rebuilds the list and re-expands the flagged groups. Confirm looks up the device
 * address and hands it to FreebeeManager; its callbacks then write one command per acknowledged
 * step, and only when that chain ends are the settings saved and the screen closed.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements FreebeeManager's callback interface, so the device write chain runs through
 * getDevice, deviceReady, noDevice and readApi. Every edited value lives only in the fields below
 * until handler message 2 writes them to preferences and the database.
 */
public class NewSettingActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    ImageView imageViewMenu, imageViewConfirm;
    /**
     * These views sit inside the movement child row and are reassigned each time ExpandableAdapter
     * builds that row. clickAdd, clickSub and clickSub1 therefore always act on the most recently
     * built row, and the fields stay null until that row has been shown once.
     */
    Button buttonAdd, buttonSub, buttonSub1;
    TextView textViewTime0, textViewTime1;
    /**
     * switchMoving is assigned with the movement row and switchWater with the water row, both in
     * getChildView; onActivityResult uses switchWater to turn the water switch on.
     */
    ToggleButton switchMoving, switchWater;

    ExpandableListView expandableListView;

    /**
     * sleepTimeCount is 1 when the sleep window is enabled and 0 when it is off; the hours here
     * are defaults that onCreate replaces with the stored preferences.
     */
    int sleepTimeCount = 1;
    int startSleepHour = 21, endSleepHour = 9;
    /**
     * timeCount is the number of active movement periods, 0, 1 or 2. Period 0 uses
     * startHour0/endHour0 and period 1 uses startHour1/endHour1; 9 and 21 are also the reset
     * values that clickSub and clickSub1 restore.
     */
    int timeCount = 0;
    int startHour0 = 9, startHour1 = 9, endHour0 = 21, endHour1 = 21;
    /**
     * waterCount is 1 when the water window is enabled and 0 otherwise; its hours default to 9 and
     * 17.
     */
    int waterCount = 0;
    int startWaterHour = 9, endWaterHour = 17;

    /**
     * unit 0 is shown as kg / cm and any other value as lbs / feet; stride is in centimetres and
     * is only sent or shown when check_stride is not 1.
     */
    int unit = 0;
    int stride = 100;
    /**
     * check_stride 1 means the default stride is used: the step-length row shows the default label
     * and readApi sends the fixed stride command instead of the stride value.
     */
    int check_stride = 1;
    /**
     * Flags 1 to 5 mark sleep, movement, unit, stride and water as edited. They are set by the
     * switches and by onActivityResult, never cleared in this class, and read only by onResume to
     * re-expand the matching groups.
     */
    boolean isDataChange1 = false;
    boolean isDataChange2 = false;
    boolean isDataChange3 = false;
    boolean isDataChange4 = false;
    boolean isDataChange5 = false;

    FreebeeManager freebeeManager;
    /**
     * Counts noDevice reports for the current attempt: 0 means the next failure retries, 1 means
     * it shows the alert.
     */
    int bluetoothFailcount = 0;
    /**
     * Saved by the confirm listener so handler case 3 can retry with the same address without
     * querying the database again.
     */
    String devMac2 = "";

    private ProgressDialog loadingDialog;

    /**
     * Read from preferences with "Basic" as the default. "Impulse" inserts the water group at
     * index 1, which moves movement, units and stride from indexes 1, 2, 3 to 2, 3, 4 in every
     * index-based branch below.
     */
    String product = "";


    /**
     * Closes the screen without writing anything, so edits held only in the fields are dropped.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            finish();

        }
    };

    /**
     * Request code 666 routes the returned sleep hours to startSleepHour and endSleepHour in
     * onActivityResult.
     */
    View.OnClickListener sleepClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, SleepHabitActivity.class);
            startActivityForResult(intent, 666);

        }
    };

    /**
     * Request code 555 routes the returned water hours in onActivityResult, which also switches
     * the water reminder on.
     */
    View.OnClickListener waterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, WaterActivity.class);
            startActivityForResult(intent, 555);

        }
    };

    /**
     * Opens the period editor with "moving" = 0 and request code 771, so the result is written to
     * startHour0 and endHour0.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 0);

            intent.putExtras(bundle);

            startActivityForResult(intent, 771);

        }
    };

    /**
     * Opens the period editor with "moving" = 1 and request code 772; that result fills
     * startHour1/endHour1 and sets timeCount to 2.
     */
    View.OnClickListener clickTime1 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, MovingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("moving", 1);

            intent.putExtras(bundle);

            startActivityForResult(intent, 772);

        }
    };

    /**
     * Passes the current unit so the picker can start from it; request code 888 returns the new
     * value.
     */
    View.OnClickListener unitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, UnitActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("unit", unit);

            intent.putExtras(bundle);

            startActivityForResult(intent, 888);

        }
    };

    /**
     * Request code 999 returns both stride and check_stride.
     */
    View.OnClickListener stepLengthClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(NewSettingActivity.this, StepLengthActivity.class);
            startActivityForResult(intent, 999);

        }
    };

    /**
     * Only updates the count and the group flag; the row's look changes when the list is next
     * rebuilt. CompoundButton calls this only when the checked state actually changes, which
     * includes setChecked calls made in code.
     */
    CompoundButton.OnCheckedChangeListener sleepSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if (b == true) {

                sleepTimeCount = 1;
                isDataChange1 = true;
            } else {

                sleepTimeCount = 0;
                isDataChange1 = true;

            }

        }
    };

    /**
     * Same pattern as the sleep switch, for waterCount and flag 5.
     */
    CompoundButton.OnCheckedChangeListener waterSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if (b == true) {

                waterCount = 1;
                isDataChange5 = true;
            } else {

                waterCount = 0;
                isDataChange5 = true;

            }

        }
    };

    /**
     * Turning this switch on always yields one period: with two periods, switching off then on
     * gives 2 → 0 → 1. The setChecked calls in clickAdd and clickSub also pass through here
     * whenever they change the state.
     */
    CompoundButton.OnCheckedChangeListener movingSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if (b == true) {

                timeCount = 1;
                isDataChange2 = true;
            } else {

                timeCount = 0;
                isDataChange2 = true;

            }

        }
    };

    /**
     * Steps the number of movement periods up by one. The add button is hidden at two periods, so
     * only the 0 → 1 and 1 → 2 cases exist.
     */
    View.OnClickListener clickAdd = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // 0 → 1: enables the first period with the default 9–21 text and makes it clickable
            // for editing.
            if (timeCount == 0) {

                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);

                textViewTime0.setBackground(getResources().getDrawable(R.drawable.black_border));
                textViewTime0.setText("9:00 - 21:00");
                textViewTime0.setTextColor(getResources().getColor(R.color.darkgray));
                textViewTime1.setVisibility(View.INVISIBLE);

                // The switch was off at zero periods, so this change runs
                // movingSwitchClickListener, which sets timeCount to 1 again and flags the
                // movement group.
                switchMoving.setChecked(true);

                textViewTime0.setOnClickListener(clickTime0);

            } else if (timeCount == 1) {

                // 1 → 2: reveals the second period row; its hours still hold the defaults or the
                // last values.
                timeCount = 2;

                buttonAdd.setVisibility(View.INVISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);

                textViewTime1.setVisibility(View.VISIBLE);

                // The switch is already on at one period, so no listener runs here and timeCount
                // stays 2; a listener call would drop it back to 1.
                switchMoving.setChecked(true);

            }

        }
    };

    /**
     * Removes the first period. With two periods, the second one moves up into the first slot.
     */
    View.OnClickListener clickSub = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // 1 → 0: greys out the first row, detaches its click handler and resets its hours to
            // 9–21.
            if (timeCount == 1) {

                timeCount = 0;

                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.INVISIBLE);

                textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                textViewTime0.setTextColor(getResources().getColor(R.color.mec_light_gray));
                textViewTime0.setText("9:00 - 21:00");
                textViewTime0.setOnClickListener(null);

                startHour0 = 9;
                endHour0 = 21;

                // This change from on to off runs movingSwitchClickListener, which sets timeCount
                // to 0 again and flags the movement group.
                switchMoving.setChecked(false);

            } else if (timeCount == 2) {

                // 2 → 1: for example, periods 8–12 and 14–18 become a single period 14–18, and
                // period 1 returns to 9–21.
                timeCount = 1;

                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.INVISIBLE);

                // The displayed text is copied along with the hours so the row matches the moved
                // values without waiting for a rebuild.
                textViewTime0.setText(textViewTime1.getText());

                startHour0 = startHour1;
                endHour0 = endHour1;

                startHour1 = 9;
                endHour1 = 21;

                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime1.setText("9:00 - 21:00");


                // The switch is already on, so no listener call occurs and timeCount stays 1.
                switchMoving.setChecked(true);

            }

        }
    };

    /**
     * Removes only the second period. Its button is visible only when timeCount is 2, and it
     * resets that period to 9–21.
     */
    View.OnClickListener clickSub1 = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            timeCount = 1;

            buttonAdd.setVisibility(View.VISIBLE);
            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.INVISIBLE);

            textViewTime1.setVisibility(View.INVISIBLE);
            textViewTime1.setText("9:00 - 21:00");

            startHour1 = 9;
            endHour1 = 21;

            switchMoving.setChecked(true);

        }
    };


    /**
     * Starts the save: shows the spinner, resolves the user's device address in two queries
     * (spectre_user.userDeviceId, then spectre_device._id → deviceMac) and asks the manager for
     * that device. Nothing is saved here; saving happens in handler case 2 after the device chain
     * completes.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            Long userId = settings.getLong("USERID", 0);

            // Message 1 makes loadingHandler show the loading spinner.
            Message msg = new Message();
            msg.what = 1;
            loadingHandler.sendMessage(msg);

            MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",
                    new String[]{userId + ""});

            // A spectre_user row with this id must exist, and its userDeviceId is used as the _id
            // in spectre_device.
            cursor.moveToFirst();
            String deviceIdString = cursor.getString(0);
            // Only validates that the stored device id is numeric
            Long.valueOf(deviceIdString);
            cursor.close();

            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",
                    new String[]{deviceIdString + ""});

            cursor.moveToFirst();
            String deviceMac = cursor.getString(0);

            // The database is closed before the device call; only the address string is kept.
            dbhelper.close();
            db.close();
            cursor.close();

            devMac2 = deviceMac;

            // Attaches this activity as the callback and drops any current connection before
            // asking for the saved device. The outcome returns through deviceReady or noDevice.
            freebeeManager = FreebeeManager.getInstance(NewSettingActivity.this);
            freebeeManager.setCallback(NewSettingActivity.this);
            freebeeManager.disconnectDevice();
            freebeeManager.retrieveDevice(deviceMac);

        }
    };

    /**
     * Handles message 1 (show spinner), 2 (device chain done: save and close) and 3 (device not
     * found). It is created as a field during activity construction, so it uses that thread's
     * looper, and callbacks that post here get their UI work done on that thread.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Any earlier spinner is dismissed first, so repeated confirms never stack two
                    // dialogs.
                    loadingDialog = new ProgressDialog(NewSettingActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();

                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Success clears the failure count so a later save starts with a fresh retry.
                    bluetoothFailcount = 0;

                    // Uses the same keys and defaults that onCreate reads, so the next visit shows
                    // these values. Each commit() writes synchronously before the next edit
                    // starts.
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    settings.edit()
                            .putInt("TimeCount", timeCount)
                            .putInt("StartHour0", startHour0)
                            .putInt("EndHour0", endHour0)
                            .putInt("StartHour1", startHour1)
                            .putInt("EndHour1", endHour1)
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

                    long userId = settings.getLong("USERID", 0);

                    MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity.this);
                    SQLiteDatabase db = dbhelper.getWritableDatabase();

                    // Values are stored as text; onCreate parses them back with Integer.valueOf,
                    // so they must stay integer strings.
                    ContentValues values = new ContentValues();
                    values.put("units", unit + "");
                    values.put("stride", stride + "");
                    values.put("stride_default", check_stride + "");

                    // Updates only the current user's row, identified by the USERID preference.
                    db.update("spectre_user", values, "_id=" + userId, null);

                    db.close();
                    dbhelper.close();

                    // The screen closes only after both stores are written; on failure it stays
                    // open with the edits still in the fields.
                    finish();
                    break;

                case 3:
                    // Retry the connection once, then report that no device was found
                    if (bluetoothFailcount != 0) {

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        // Second failure in a row: bluetoothFailcount is 1 at this point, so the
                        // alert is shown and the count resets so the next confirm gets one retry
                        // again.
                        new AlertDialog.Builder(NewSettingActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null).show();
                        bluetoothFailcount = 0;
                    } else {

                        // First failure: the count goes from 0 to 1 and the same request is
                        // repeated with devMac2, which the confirm listener saved.
                        bluetoothFailcount++;

                        freebeeManager = FreebeeManager.getInstance(NewSettingActivity.this);
                        freebeeManager.setCallback(NewSettingActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;

            }
        }

    };

    /**
     * Loads every field before the list is built, because the adapter reads the fields directly
     * while creating rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_setting);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        imageViewConfirm = (ImageView) findViewById(R.id.imageViewConfirm);
        imageViewConfirm.setOnClickListener(confirmClickListener);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);


        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(NewSettingActivity.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Cursor indexes follow this select list: 3 is units, 6 is stride and 7 is stride_default.
        // The row must exist and those columns must hold integer text.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?",
                new String[]{userId + ""});
        cursor.moveToFirst();

        unit = Integer.valueOf(cursor.getString(3));

        stride = Integer.valueOf(cursor.getString(6));

        // A stored stride of 0 falls back to 100, the same value as the field default.
        if (stride == 0) {
            stride = 100;
        }

        check_stride = Integer.valueOf(cursor.getString(7));

        cursor.close();
        db.close();
        dbhelper.close();

        // Preference defaults match the field initialisers, so a user with nothing saved sees 21–9
        // sleep, no movement periods, 9–21 periods and 9–17 water.
        sleepTimeCount = settings.getInt("SleepTimeCount", 1);
        startSleepHour = settings.getInt("StartSleepHour", 21);
        endSleepHour = settings.getInt("EndSleepHour", 9);

        timeCount = settings.getInt("TimeCount", 0);
        startHour0 = settings.getInt("StartHour0", 9);
        endHour0 = settings.getInt("EndHour0", 21);
        startHour1 = settings.getInt("StartHour1", 9);
        endHour1 = settings.getInt("EndHour1", 21);

        // Read before setListData, because product decides whether the water group exists.
        product = settings.getString("Product", "Basic");

        waterCount = settings.getInt("WaterCount", 0);
        startWaterHour = settings.getInt("StartWaterHour", 9);
        endWaterHour = settings.getInt("EndWaterHour", 17);

        // Builds the list only after all fields are loaded, since the child rows read them.
        setListData();
    }

    /**
     * Builds parallel group and child lists that the adapter pairs by index, so both must add
     * items in the same order. Every group gets exactly one child whose placeholder text is shown
     * only by the generic child row.
     */
    private void setListData() {

        List<Map<String, String>> groups = new ArrayList<>();
        Map<String, String> group1 = new HashMap<>();
        group1.put("group", getResources().getString(R.string.account_sleep_habit));

        Map<String, String> group2 = new HashMap<>();
        group2.put("group", getResources().getString(R.string.register_habits_title));

        Map<String, String> group3 = new HashMap<>();
        group3.put("group", getResources().getString(R.string.register_units_title));

        Map<String, String> group4 = new HashMap<>();
        group4.put("group", getResources().getString(R.string.register_stride_title));

        Map<String, String> group5 = new HashMap<>();
        group5.put("group", getResources().getString(R.string.drink_water));

        groups.add(group1);

        // Only "Impulse" gets the water group, placed at index 1 right after sleep.
        if (product.equals("Impulse")) {
            groups.add(group5);
        }
        groups.add(group2);
        groups.add(group3);
        groups.add(group4);

        List<Map<String, String>> child1 = new ArrayList<>();
        Map<String, String> child1Data1 = new HashMap<>();
        child1Data1.put("child", "child1Data1");
        child1.add(child1Data1);

        List<Map<String, String>> child5 = new ArrayList<>();
        Map<String, String> child5Data1 = new HashMap<>();
        child5Data1.put("child", "child5Data1");
        child5.add(child5Data1);

        List<Map<String, String>> child2 = new ArrayList<>();
        Map<String, String> child2Data1 = new HashMap<>();
        child2Data1.put("child", "child2Data1");
        child2.add(child2Data1);

        List<Map<String, String>> child3 = new ArrayList<>();
        Map<String, String> child3Data1 = new HashMap<>();
        child3Data1.put("child", "child3Data1");
        child3.add(child3Data1);

        List<Map<String, String>> child4 = new ArrayList<>();
        Map<String, String> child4Data1 = new HashMap<>();
        child4Data1.put("child", "child4Data1");
        child4.add(child4Data1);

        List<List<Map<String, String>>> childs = new ArrayList<>();
        childs.add(child1);

        // Mirrors the group insertion so childs stays aligned with groups; changing one condition
        // without the other would pair groups with the wrong child lists.
        if (product.equals("Impulse")) {
            childs.add(child5);
        }

        childs.add(child2);
        childs.add(child3);
        childs.add(child4);
        // A new adapter is created on every call, so each rebuild creates the rows again from the
        // current field values.
        ExpandableAdapter viewAdapter = new ExpandableAdapter(this, groups, childs);
        expandableListView.setAdapter(viewAdapter);

    }

    /**
     * Rebuilds the list so returning from an editor shows the new values, then expands the groups
     * whose flags are set. The flag-to-index mapping depends on product: a changed unit expands
     * group 3 for "Impulse" and group 2 otherwise.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Also runs right after onCreate; on that first pass every flag is false, so no group is
        // expanded.
        setListData();

        if (product.equals("Impulse")) {

            if (isDataChange1 == true) {
                expandableListView.expandGroup(0);
            }

            if (isDataChange5 == true) {
                expandableListView.expandGroup(1);
            }

            if (isDataChange2 == true) {
                expandableListView.expandGroup(2);
            }
            if (isDataChange3 == true) {
                expandableListView.expandGroup(3);
            }
            if (isDataChange4 == true) {
                expandableListView.expandGroup(4);
            }
        } else {

            if (isDataChange1 == true) {
                expandableListView.expandGroup(0);
            }

            if (isDataChange2 == true) {
                expandableListView.expandGroup(1);
            }
            if (isDataChange3 == true) {
                expandableListView.expandGroup(2);
            }
            if (isDataChange4 == true) {
                expandableListView.expandGroup(3);
            }
        }
    }

    /**
     * Handles only RESULT_OK; any other result code leaves the fields unchanged. Each getInt falls
     * back to the current value when an extra is missing, and request codes match the ones used by
     * the click listeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With RESULT_OK, data and its extras must be non-null, because getExtras() is
        // dereferenced directly.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 666) {
                    startSleepHour = data.getExtras().getInt(
                            "StartSleepHour", startSleepHour);
                    endSleepHour = data.getExtras().getInt(
                            "EndSleepHour", endSleepHour);
                    isDataChange1 = true;

                } else if (requestCode == 771) {
                    startHour0 = data.getExtras().getInt(
                            "StartHour", startHour0);
                    endHour0 = data.getExtras().getInt(
                            "EndHour", endHour0);
                    isDataChange2 = true;

                } else if (requestCode == 772) {
                    startHour1 = data.getExtras().getInt(
                            "StartHour", startHour1);
                    endHour1 = data.getExtras().getInt(
                            "EndHour", endHour1);
                    isDataChange2 = true;
                    // A returned second period implies two active periods, so timeCount is forced
                    // to 2.
                    timeCount = 2;
                } else if (requestCode == 888) {
                    unit = data.getExtras().getInt(
                            "unit", unit);
                    isDataChange3 = true;
                } else if (requestCode == 999) {
                    stride = data.getExtras().getInt(
                            "stride", stride);
                    check_stride = data.getExtras().getInt(
                            "check_stride", check_stride);
                    isDataChange4 = true;
                } else if (requestCode == 555) {
                    startWaterHour = data.getExtras().getInt(
                            "StartWaterHour", startWaterHour);
                    endWaterHour = data.getExtras().getInt(
                            "EndWaterHour", endWaterHour);
                    isDataChange5 = true;
                    // setChecked turns the switch on; if it was off, waterSwitchClickListener also
                    // runs and sets the same count and flag.
                    waterCount = 1;
                    switchWater.setChecked(true);
                }
        }
    }

    /**
     * Not used by this screen; the device is requested by address, and progress comes through
     * deviceReady.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * First write of the chain. It sends period 0 with its enable flag, and readApi sends each
     * later command after the previous one's code is reported back.
     */
    @Override
    public void deviceReady() {

        if (timeCount >= 1) {
            // timeCount of 1 or 2 selects the enabled form. Hours become two lowercase hex digits,
            // and the last data byte is (116 + start + end) % 256; for 9 and 21: "09", "15", 146 →
            // "92", giving "6C070109001500925A".
            String commandInString = "6C0701" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (116 + startHour0 + endHour0) % 256) + "5A";
            freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(commandInString));
        } else {
            // The disabled form is still sent, so the device's first period is switched off. For 9
            // and 21 the last data byte is (115 + 30) % 256 = 145 → "91".
            String commandInString = "6C0700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (115 + startHour0 + endHour0) % 256) + "5A";
            freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(commandInString));
        }

    }

    /**
     * Hands the failure to handler case 3, which retries once and then alerts.
     */
    @Override
    public void noDevice() {

        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    /**
     * Each reported code triggers the next write, giving a fixed order: time_1 → time_2 → stride →
     * sleep → water (only for "Impulse") → done. Any code not listed, including api_set_water,
     * ends the chain, disconnects and posts message 2 to save and close.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("readApiNewSetting", freebeeManager.byteArrayToHexString(data));
        if (apiCode == freebeeManager.api_set_time_1) {
            if (timeCount >= 2) {
                // Only two periods enable the second slot. For 9 and 21 the last data byte is (117
                // + 30) % 256 = 147 → "93".
                String commandInString = "6D0701" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (117 + startHour1 + endHour1) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(commandInString));
            } else {
                // Sent with the flag off when there are fewer than two periods, so a second period
                // removed in the list is also cleared on the device. For 9 and 21: (116 + 30) %
                // 256 = 146 → "92".
                String commandInString = "6D0700" + String.format("%02x", startHour1) + "00" + String.format("%02x", endHour1) + "00" + String.format("%02x", (116 + startHour1 + endHour1) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(commandInString));
            }
        } else if (apiCode == freebeeManager.api_set_time_2) {

            if (check_stride == 1) {
                // With the default stride in use, a fixed command carries no stride value.
                String commandInString = "AE05" + "00" + "00" + "00" + "B3" + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(commandInString));

            } else {
                // A custom stride sends its value and a last byte of (211 + stride) % 256. For 100
                // that gives "64" and 311 % 256 = 55 → "37", so the command is "AE05206400375A".
                // %02x stays two digits only for 0–255.
                String commandInString = "AE05" + "20" + String.format("%02x", stride) + "00" + String.format("%02x", (211 + stride + 0) % 256) + "5A";
                Log.i("kufuchung_stride", commandInString.toString());
                freebeeManager.writeApi(freebeeManager.api_set_stride, freebeeManager.hexStringToByteArray(commandInString));
            }
        } else if (apiCode == freebeeManager.api_set_stride) {

            if (sleepTimeCount == 1) {
                // Enabled sleep window. For 21 and 9 the hours become "15" and "09", and the last
                // data byte is (206 + 30) % 256 = 236 → "ec".
                String commandInString = "C607" + "01" + String.format("%02x", startSleepHour) + "00" + String.format("%02x", endSleepHour) + "00" + String.format("%02x", (206 + startSleepHour + endSleepHour) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(commandInString));
            } else {
                // Disabled form, sent so the device's sleep window is switched off. For 21 and 9:
                // (205 + 30) % 256 = 235 → "eb".
                String commandInString = "C607" + "00" + String.format("%02x", startSleepHour) + "00" + String.format("%02x", endSleepHour) + "00" + String.format("%02x", (205 + startSleepHour + endSleepHour) % 256) + "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(commandInString));
            }

        } else if (apiCode == freebeeManager.api_set_sleep) {
            // Only "Impulse" has a water step; other products finish right after sleep.
            if (product.equals("Impulse")) {

                if (waterCount == 1) {

                    // Enabled water window. For 9 and 17 the hours become "09" and "11", and the
                    // last data byte is (56 + 26) % 256 = 82 → "52".
                    String commandInString = "30060101" + String.format("%02x", startWaterHour) + String.format("%02x", endWaterHour) + String.format("%02x", (56 + startWaterHour + endWaterHour) % 256) + "5A";
                    Log.i("waterCommand", commandInString);
                    freebeeManager.writeApi(freebeeManager.api_set_water, freebeeManager.hexStringToByteArray(commandInString));
                } else {
                    // Disabled form. For 9 and 17: (55 + 26) % 256 = 81 → "51".
                    String commandInString = "30060100" + String.format("%02x", startWaterHour) + String.format("%02x", endWaterHour) + String.format("%02x", (55 + startWaterHour + endWaterHour) % 256) + "5A";
                    freebeeManager.writeApi(freebeeManager.api_set_water, freebeeManager.hexStringToByteArray(commandInString));

                }

            } else {
                // End of the chain for products other than "Impulse": disconnect, then let the
                // handler save and close.
                freebeeManager.disconnectDevice();

                Message msg = new Message();
                msg.what = 2;
                loadingHandler.sendMessage(msg);
            }

        } else {
            // Reached after the water step for "Impulse", and for any other code the manager
            // reports.
            freebeeManager.disconnectDevice();

            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }

    }

    /**
     * An inner class, so it reads the activity's fields (product, counts, hours, unit, stride)
     * while building rows. That is why rebuilding the adapter is enough to show new values.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {
        //父/子元素数据
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;
        private Context context;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups,
                                 List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }

        // 获得某个父项的某个子项
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Indexes are positions from setListData's lists; every group has exactly one child,
            // so childPosition is always 0.
            return childs.get(groupPosition).get(childPosition);
        }

        // 获得父项的数量
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        // 获得某个父项的子项数目
        @Override
        public int getChildrenCount(int groupPosition) {
            return childs.get(groupPosition).size();
        }

        @Override
        // 获得某个父项
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        // 获得某个父项的id
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so positions shift when "Impulse"
            // inserts the water group.
            return groupPosition;
        }

        @Override
        // 子项的id
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        // 指明相应的组是否有稳定的id值
        public boolean hasStableIds() {
            return false;
        }

        @Override
        // 获得一个父项的显示view
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // Only the text under the "group" key is used for the header label.
            String group = ((String) ((Map) getGroup(groupPosition)).get("group"));
            // A new layout is inflated on every call and convertView is never reused, so each call
            // creates fresh header views.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = null;

            // 根据展开状态给ImageView不同的标记
            if (groupPosition == 0) {
                layout = (LinearLayout) inflater.inflate(R.layout.watch_group_sleep, null);
                TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                textView.setText(group);
                ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                if (isExpanded) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                } else {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.item_off_icon));
                }

            } else if (groupPosition == 1) {
                // Position 1 is water for "Impulse" and movement otherwise; positions 2, 3 and 4
                // follow the same one-step shift.
                if (product.equals("Impulse")) {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_water, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                } else {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_moving, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                }
            } else if (groupPosition == 2) {
                if (product.equals("Impulse")) {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_moving, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                } else {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_unit, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                }
            } else if (groupPosition == 3) {
                if (product.equals("Impulse")) {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_unit, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                } else {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_step_length, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                }
            } else {

                if (product.equals("Impulse")) {
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group_step_length, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                    ImageView image = (ImageView) layout.findViewById(R.id.group_indicator);

                    if (isExpanded) {
                        image.setImageDrawable(getResources().getDrawable(R.drawable.item_on_icon));
                    } else {
                        image.setImageDrawable(getResources()
                                .getDrawable(R.drawable.item_off_icon));
                    }
                } else {
                    // This plain header, without the expand indicator, is used only for positions
                    // past 3 when the product is not "Impulse".
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_group, null);
                    TextView textView = (TextView) layout.findViewById(R.id.group_tv);
                    textView.setText(group);
                }
            }

            return layout;
        }


        @Override
        // 获得一个子项的显示view
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // The placeholder child text appears only in the generic row at the end of this
            // method.
            String child = ((String) ((Map) getChild(groupPosition, childPosition)).get("child"));
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            LinearLayout layout = null;
            // The sleep row shows the window, opens the sleep editor on tap and binds the enable
            // switch. %2d pads single-digit hours with a space, so 9 shows as " 9:00".
            if (groupPosition == 0 && childPosition == 0) {

                layout = (LinearLayout) inflater.inflate(R.layout.watch_child_sleep, null);
                TextView tv = (TextView) layout.findViewById(R.id.child_sleep_habit);
                tv.setText(String.format("%2d:00 - %2d:00", startSleepHour, endSleepHour));

                tv.setOnClickListener(sleepClickListener);

                boolean isSleep;
                if (sleepTimeCount == 0) {
                    isSleep = false;
                } else {
                    isSleep = true;
                }

                ToggleButton switch1 = (ToggleButton) layout.findViewById(R.id.switch1);
                // The checked state is set before the listener is attached, so rebuilding the row
                // does not count as a user change.
                switch1.setChecked(isSleep);
                switch1.setOnCheckedChangeListener(sleepSwitchClickListener);

                TextView textViewDes = (TextView) layout.findViewById(R.id.textViewDes);

                // This local product shadows the field and is read fresh from preferences; "Basic"
                // picks a different description string from the other products.
                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

                String product = settings.getString("Product", "Basic");
                Log.i("language:", Locale.getDefault().getLanguage());
                if(product.equals("Basic")) {

                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                        // Span bounds are character offsets into the localized string, with the
                        // end excluded: 10 to 13 colours characters 10–12. The offsets are tied to
                        // each language's text and must stay within its length.
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 62, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(span);
                    } else {
                        Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 51, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(span);
                    }
                }else{


                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 36, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(span);
                    }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                        Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 13, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(span);
                    } else {
                        Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des_rev_ips));
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 38, 40, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textViewDes.setText(span);
                    }
                }


            } else if (groupPosition == 1 && childPosition == 0) {

                if (product.equals("Impulse")) {

                    // For "Impulse", position 1 is the water row: its time text opens the water
                    // editor and its switch controls waterCount.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_water, null);
                    TextView tv = (TextView) layout.findViewById(R.id.child_water_reminder);
                    tv.setText(String.format("%2d:00 - %2d:00", startWaterHour, endWaterHour));

                    tv.setOnClickListener(waterClickListener);

                    boolean isWater;
                    if (waterCount == 0) {
                        isWater = false;
                    } else {
                        isWater = true;
                    }

                    ToggleButton switch1 = (ToggleButton) layout.findViewById(R.id.switch1);
                    switch1.setChecked(isWater);
                    switch1.setOnCheckedChangeListener(waterSwitchClickListener);

                    // switchWater refers to the same switch1 view; it is kept in a field so
                    // onActivityResult can turn it on after the water editor returns.
                    switchWater = (ToggleButton) layout.findViewById(R.id.switch1);
                    switchWater.setChecked(isWater);
                    switchWater.setOnCheckedChangeListener(waterSwitchClickListener);

                    TextView textViewDes = (TextView) layout.findViewById(R.id.textViewDes);
                    SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);

                    String product = settings.getString("Product", "Basic");
                    if(product.equals("Basic")) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 62, 65, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textViewDes.setText(span);
                        } else {
                            Spannable span = new SpannableString(getResources().getString(R.string.sleep_habit_des));
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 51, 53, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textViewDes.setText(span);
                        }
                    } else {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            Spannable span = new SpannableString(getResources().getString(R.string.water_des_rev_ips));
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 10, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 36, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textViewDes.setText(span);
                        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
                            Spannable span = new SpannableString(getResources().getString(R.string.water_des_rev_ips));
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 13, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textViewDes.setText(span);
                        } else {
                            Spannable span = new SpannableString(getResources().getString(R.string.water_des_rev_ips));
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lightorange)), 39, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textViewDes.setText(span);
                        }
                    }

                } else {

                    // For other products, position 1 is the movement row; its buttons and texts
                    // are stored in the activity fields that the add and remove listeners use.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_moving, null);

                    buttonAdd = (Button)layout.findViewById(R.id.buttonAdd);
                    buttonAdd.setOnClickListener(clickAdd);

                    buttonSub = (Button)layout.findViewById(R.id.buttonSub);
                    buttonSub.setOnClickListener(clickSub);

                    buttonSub1 = (Button) layout.findViewById(R.id.buttonSub1);
                    buttonSub1.setOnClickListener(clickSub1);


                    textViewTime0 = (TextView) layout.findViewById(R.id.textViewTime0);
                    textViewTime1 = (TextView) layout.findViewById(R.id.textViewTime1);

                    // The second period is always clickable, but it is visible only when timeCount
                    // is 2.
                    textViewTime1.setOnClickListener(clickTime1);

                    // The row's look follows timeCount: 0 or less greys the first period and
                    // disables tapping; 1 shows one editable period; anything higher shows both
                    // periods and hides the add button.
                    if (timeCount <= 0) {

                        buttonAdd.setVisibility(View.VISIBLE);
                        buttonSub.setVisibility(View.INVISIBLE);

                        textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                        textViewTime0.setOnClickListener(null);
                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime0.setTextColor(getResources().getColor(R.color.gray));
                        textViewTime1.setVisibility(View.INVISIBLE);

                    } else if (timeCount == 1) {

                        buttonAdd.setVisibility(View.VISIBLE);
                        buttonSub.setVisibility(View.VISIBLE);

                        textViewTime0.setBackground(getResources().getDrawable(R.drawable.black_border));
                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime0.setOnClickListener(clickTime0);
                        textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                        textViewTime1.setVisibility(View.INVISIBLE);

                    } else {

                        buttonAdd.setVisibility(View.INVISIBLE);
                        textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                        textViewTime0.setOnClickListener(clickTime0);

                        buttonSub.setVisibility(View.VISIBLE);
                        buttonSub1.setVisibility(View.VISIBLE);
                        textViewTime1.setVisibility(View.VISIBLE);

                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime1.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));

                    }

                    boolean isMoving;
                    // The switch is set before its listener is attached, so building the row does
                    // not change timeCount.
                    if (timeCount == 0) {
                        isMoving = false;
                    } else {
                        isMoving = true;
                    }

                    switchMoving = (ToggleButton) layout.findViewById(R.id.switch1);
                    switchMoving.setChecked(isMoving);
                    switchMoving.setOnCheckedChangeListener(movingSwitchClickListener);

                }
            } else if (groupPosition == 2 && childPosition == 0) {

                if (product.equals("Impulse")) {

                    // For "Impulse", the movement row moves to position 2 and is built the same
                    // way as the position 1 version above.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_moving, null);

                    buttonAdd = (Button)layout.findViewById(R.id.buttonAdd);
                    buttonAdd.setOnClickListener(clickAdd);

                    buttonSub = (Button)layout.findViewById(R.id.buttonSub);
                    buttonSub.setOnClickListener(clickSub);

                    buttonSub1 = (Button) layout.findViewById(R.id.buttonSub1);
                    buttonSub1.setOnClickListener(clickSub1);


                    textViewTime0 = (TextView) layout.findViewById(R.id.textViewTime0);
                    textViewTime1 = (TextView) layout.findViewById(R.id.textViewTime1);

                    textViewTime1.setOnClickListener(clickTime1);

                    if (timeCount <= 0) {

                        buttonAdd.setVisibility(View.VISIBLE);
                        buttonSub.setVisibility(View.INVISIBLE);

                        textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                        textViewTime0.setOnClickListener(null);
                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime0.setTextColor(getResources().getColor(R.color.gray));
                        textViewTime1.setVisibility(View.INVISIBLE);

                    } else if (timeCount == 1) {

                        buttonAdd.setVisibility(View.VISIBLE);
                        buttonSub.setVisibility(View.VISIBLE);

                        textViewTime0.setBackground(getResources().getDrawable(R.drawable.black_border));
                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime0.setOnClickListener(clickTime0);
                        textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                        textViewTime1.setVisibility(View.INVISIBLE);

                    } else {

                        buttonAdd.setVisibility(View.INVISIBLE);
                        textViewTime0.setTextColor(getResources().getColor(R.color.mec_dark_gray));
                        textViewTime0.setOnClickListener(clickTime0);

                        buttonSub.setVisibility(View.VISIBLE);
                        buttonSub1.setVisibility(View.VISIBLE);
                        textViewTime1.setVisibility(View.VISIBLE);

                        textViewTime0.setText(String.format("%2d:00 - %2d:00", startHour0, endHour0));
                        textViewTime1.setText(String.format("%2d:00 - %2d:00", startHour1, endHour1));

                    }

                    boolean isMoving;
                    if (timeCount == 0) {
                        isMoving = false;
                    } else {
                        isMoving = true;
                    }

                    switchMoving = (ToggleButton) layout.findViewById(R.id.switch1);
                    switchMoving.setChecked(isMoving);
                    switchMoving.setOnCheckedChangeListener(movingSwitchClickListener);

                } else {
                    // The units row, at position 2 for other products, shows the current unit pair
                    // and opens the unit picker on tap.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_unit, null);
                    TextView tv = (TextView) layout.findViewById(R.id.textViewUnit);

                    tv.setOnClickListener(unitClickListener);

                    if (unit == 0) {
                        tv.setText(getString(R.string.kg) + " / " + getString(R.string.cm));
                    } else {
                        tv.setText(getString(R.string.lbs) + " / " + getString(R.string.feet));
                    }

                }
            } else if (groupPosition == 3 && childPosition == 0) {

                if (product.equals("Impulse")) {
                    // For "Impulse", the units row is at position 3.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_unit, null);
                    TextView tv = (TextView) layout.findViewById(R.id.textViewUnit);

                    tv.setOnClickListener(unitClickListener);

                    if (unit == 0) {
                        tv.setText(getString(R.string.kg) + " / " + getString(R.string.cm));
                    } else {
                        tv.setText(getString(R.string.lbs) + " / " + getString(R.string.feet));
                    }

                } else {

                    // The step-length row, at position 3 for other products, shows the default
                    // label when check_stride is 1 and otherwise the stride in cm, for example
                    // "100" followed by the cm string.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_step_lenght, null);
                    TextView tv = (TextView) layout.findViewById(R.id.stepLength);

                    if (check_stride == 1) {
                        tv.setText(getString(R.string.register_stride_default));
                    } else {
                        tv.setText(stride + getString(R.string.cm));
                    }

                    tv.setOnClickListener(stepLengthClickListener);

                }
            } else {

                if (product.equals("Impulse")) {
                    // For "Impulse", the step-length row is at the last position, 4.
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child_step_lenght, null);
                    TextView tv = (TextView) layout.findViewById(R.id.stepLength);

                    if (check_stride == 1) {
                        tv.setText(getString(R.string.register_stride_default));
                    } else {
                        tv.setText(stride + getString(R.string.cm));
                    }

                    tv.setOnClickListener(stepLengthClickListener);
                } else {
                    // The generic row shows the placeholder child text with a menu icon; it is
                    // used only for positions past 3 when the product is not "Impulse".
                    layout = (LinearLayout) inflater.inflate(R.layout.watch_child, null);
                    TextView tv = (TextView) layout.findViewById(R.id.child_tv);
                    tv.setText(child);
                    ImageView iv = (ImageView) layout.findViewById(R.id.child_iv);
                    iv.setImageResource(R.drawable.menu_icon_black);

                }
            }

            return layout;
        }

        @Override
        // 指明子项是否可选
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows themselves are not selectable; every interaction goes through the click and
            // switch listeners on their inner views.
            return false;
        }
    }

    /**
     * The first press shows a toast and sets exit for 3000 ms; a second press within that time
     * sends the task to the background. The activity is not finished and nothing is saved.
     */
    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Set by the first back press and cleared by the delayed runnable 3000 ms later.
     */
    private boolean exit = false;
}
