/*
 * Shows one day's water count against the water goal, as a ring and as a count, beside that day's
 * steps, distance and calories read from the spectre_record table. The user can step between days,
 * open settings or other activity screens, and sync from the paired device. A refresh from the
 * button, the pull gesture or the automatic retry is posted through EventBus to onEvent, and
 * ringHandler then opens a FreebeeManager link. The device answers through the callback methods,
 * and readApi chains one command per reply, saving each day's data under the shared recordDate
 * cursor. endConnectDevice ends every sync, stores the sync time and reloads the screen through
 * onResume, while a per-minute Timer drives checkHandler's "last updated" text.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.newactivities.FunctionActivity;
import com.lanralio.apps.spectre.newactivities.FunctionActivityIMP;
import com.lanralio.apps.spectre.newactivities.WaterSettingActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.lanralio.apps.spectre.views.RingView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as both the screen and the FreebeeManager callback: ringHandler's message 3 hands this
 * instance to the manager, so device replies arrive in deviceReady, noDevice and readApi here. The
 * display code and the sync chain share fields, chiefly currentDay (the day on screen), today
 * (midnight of the current day) and recordDate (the day being synced).
 */
public class WaterActivity2 extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    public TextView textViewResult;
    TextView textViewDate, textViewDes, textViewSteps, textViewStepDistance, textViewCalories, textViewUpdateDes, textViewStepTime;

    ImageView imageViewMenu, imageViewGoal, imageViewFunction, imageViewBackDate, imageViewForwardDate;

    /**
     * Intent action opened by the positive button of the prompt in checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    /**
     * Passed as the first argument of every RingView.start call in this class.
     */
    private static final int TIMER_LENGTH = 1;
    FreebeeManager freebeeManager;

    /**
     * onCreate and onResume replace both goals with preference values, so these initial values are
     * not what the screen shows; stepGoal appears as (stepGoal + 1) * 1000 in the goal sentence.
     */
    private int stepGoal = 8;
    private int waterGoal = 8;
    /**
     * Filled from spectre_user.userDeviceId in ringHandler's message 3 before the device is
     * contacted, and written into every row that the save methods insert.
     */
    private long deviceId;
    /**
     * Cursor of the sync chain. setLastIncompleteDate sets it to the oldest day whose completion
     * flag is still "0", or to today's midnight; readApi moves it one day on after each by-date
     * reply; and every save method uses it to find or create that day's row.
     */
    private Date recordDate;
    int unit = 0;// 0 for metric, 1 for imperial
    /**
     * yyyy-MM-dd text of the first recorded day, kept in preferences under RecordFirstDay; it
     * decides when the back arrow hides.
     */
    String recordFirstDayString = "";

    /**
     * Counts noDevice reports since the last success. At 0 the next miss retries once; at 1 the
     * next miss shows the no-device alert. That alert and endConnectDevice both set it back to 0.
     */
    int bluetoothFailcount = 0;
    /**
     * Seconds value read back from LastRecordTime by checkHandler on each tick.
     */
    int lastDataBaseRecord = 0;

    private RingView mRingView;
    /**
     * These three are static, so all instances share them. setRingView stores here while the ring
     * view is still null, and onCreate first draws the ring and result text from these values,
     * before the day's own ratio replaces them.
     */
    private static float ratioTmp = 0.0f;
    private static String valueTmp = "";
    private static String ratioStrTmp = "51";
    /**
     * Spinner shown while connecting. endConnectDevice and the no-device alert path dismiss it,
     * and messages 2 and 3 dismiss any previous one before building a new one.
     */
    private ProgressDialog loadingDialog;

    ImageButton btn_Refresh;
    SwipeRefreshLayout swiperefresh;
    RelativeLayout activity_step2;

    /**
     * Touch-down point and latest move point of the current gesture; at ACTION_UP their vertical
     * difference picks the swipe action.
     */
    float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;
    /**
     * Fallbacks for any of targetYear, targetMonth or targetDay missing from the starting intent.
     * targetMonth is a zero-based Calendar month, which is what the callers put in.
     */
    int targetYear = 2017, targetMonth = 8, targetDay = 1;
    /**
     * All three hold local midnight so that equals can compare days. today is the current day,
     * currentDay the day on screen, and recordFirstDay the earliest day the back arrow may reach.
     */
    Date today, currentDay, recordFirstDay;
    /**
     * Consecutive step records rejected by checkData, kept across saveRecord calls; when it
     * reaches 3, a zeroed record is written and the count resets.
     */
    int checkDataFailCount = 0;

    /**
     * Opens the function chooser with request code 777, the code onActivityResult checks for. The
     * Product preference chooses the Impulse variant for "Impulse" and the basic one otherwise,
     * and it defaults to Basic.
     */
    View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");

            Intent intent;
            if (product.equals("Impulse")) {
                intent = new Intent(WaterActivity2.this, FunctionActivityIMP.class);
                startActivityForResult(intent, 777);
            } else {
                intent = new Intent(WaterActivity2.this, FunctionActivity.class);
                startActivityForResult(intent, 777);
            }
        }
    };

    /**
     * Builds the screen for the day given in the intent extras. It fixes the first-record day,
     * reads the unit system and that day's totals, wires the arrows, buttons, pull-to-refresh and
     * swipe gesture, and fills the last-sync text at once. getExtras() is used without a null
     * check, so the starting intent must carry a bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water2);
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();

        // Registering lets onEvent receive the ShowActivityEvent that the refresh button and the
        // pull gesture post. The check prevents a second registration of the same instance, which
        // EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);
        imageViewMenu.setOnClickListener(menuClickListener);

        textViewDate = (TextView) findViewById(R.id.textViewDate);
        today = new Date();

        // Clearing hour, minute, second and millisecond turns today into local midnight, so equals
        // can compare it with the other midnight dates.
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTime(today);
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        calendarToday.set(Calendar.SECOND, 0);
        calendarToday.set(Calendar.MILLISECOND, 0);
        today = calendarToday.getTime();
        currentDay = today;

        Bundle bundle = this.getIntent().getExtras();
        targetYear = bundle.getInt("targetYear", targetYear);
        targetMonth = bundle.getInt("targetMonth", targetMonth);
        targetDay = bundle.getInt("targetDay", targetDay);
        Log.i("targetDate", targetYear + "-" + targetMonth + "-" + targetDay);

        // Starting from today's midnight and overwriting year, month and day keeps the time at
        // 00:00:00.000. Calendar is lenient by default, so a day of 32, for example, rolls into
        // the next month.
        Calendar calendarTarget = Calendar.getInstance();
        calendarTarget.setTime(today);
        calendarTarget.set(Calendar.YEAR, targetYear);
        calendarTarget.set(Calendar.MONTH, targetMonth);
        calendarTarget.set(Calendar.DAY_OF_MONTH, targetDay);
        calendarTarget.set(Calendar.HOUR_OF_DAY, 0);
        calendarTarget.set(Calendar.MINUTE, 0);
        calendarTarget.set(Calendar.SECOND, 0);
        calendarTarget.set(Calendar.MILLISECOND, 0);
        currentDay = calendarTarget.getTime();

        // Gives a short weekday, short month and day number in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
        String strToday = df.format(calendarTarget.getTime());
        textViewDate.setText(strToday);

        imageViewBackDate = (ImageView) findViewById(R.id.imageViewBackDate);
        imageViewForwardDate = (ImageView) findViewById(R.id.imageViewForwardDate);

        imageViewBackDate.setOnClickListener(clickBackDate);
        imageViewForwardDate.setOnClickListener(clickForwardDate);

        // On the first run there is no stored value, so today's date becomes the first record day;
        // on later runs the stored value is read and written back unchanged.
        recordFirstDayString = settings.getString("RecordFirstDay", getDateTimeString(today));
        settings.edit().putString("RecordFirstDay", recordFirstDayString).commit();

        //computing all data
        Log.i("recordFirstDayString", recordFirstDayString);
        Log.i("currentDayString", getDateTimeString(currentDay));

        // Parsing the stored yyyy-MM-dd text gives local midnight of that day, the same form as
        // today and currentDay. If parsing fails, tempDate stays today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date tempDate = today;
        try {
            tempDate = sdf.parse(recordFirstDayString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        //calendar set
        recordFirstDay = new Date();
        Calendar recordDay = Calendar.getInstance();
        recordDay.setTime(tempDate);
        recordFirstDay = recordDay.getTime();

        // Both arrows start visible. The forward arrow then hides when today is shown, and the
        // back arrow hides on the first record day, so the user cannot page past either end.
        imageViewForwardDate.setVisibility(View.VISIBLE);
        imageViewBackDate.setVisibility(View.VISIBLE);

        if (today.equals(currentDay)) {
            imageViewForwardDate.setVisibility(View.INVISIBLE);
        }

        // Compared as yyyy-MM-dd strings here, but as Date objects in clickBackDate; both checks
        // match on the same day.
        if (recordFirstDayString.equals(getDateTimeString(currentDay))) {
            imageViewBackDate.setVisibility(View.INVISIBLE);
        }

        imageViewFunction = (ImageView) findViewById(R.id.imageViewFunction);
        imageViewFunction.setOnClickListener(functionClickListener);

        textViewSteps = (TextView) findViewById(R.id.textViewSteps);
        textViewStepDistance = (TextView) findViewById(R.id.textViewStepDistance);
        textViewCalories = (TextView) findViewById(R.id.textViewCalories);

        imageViewGoal = (ImageView) findViewById(R.id.imageViewGoal);
        imageViewGoal.setOnClickListener(goalClickListener);

        // These defaults differ from the field initialisers: with nothing stored, stepGoal becomes
        // 7 and waterGoal 11.
        stepGoal = settings.getInt("STEPGOAL", 7);
        waterGoal = settings.getInt("WATERGOAL", 11);
        // Selects the spectre_user row used here for the unit system and in ringHandler's message
        // 3 for the device.
        userId = settings.getLong("USERID", 0);

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // moveToFirst's result is not checked, so a spectre_user row with this id must exist.
        // units is read as text and parsed, and 0 means metric.
        Cursor cursor = db.rawQuery("select units from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();
        unit = Integer.valueOf(cursor.getString(0));
        cursor.close();
        db.close();
        dbhelper.close();

        // The ring is first drawn from setRingView's static values, then redrawn from the database
        // a few lines below.
        mRingView = (RingView) findViewById(R.id.timer);
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult = (TextView) findViewById(R.id.textViewResult);
        textViewResult.setText(ratioStrTmp);

        textViewDes = (TextView) findViewById(R.id.textViewDes);

        //get record
        textViewStepTime = (TextView) findViewById(R.id.textViewStepTime);

        // getDBRecord indices 0 to 4 select steps, distance, calories, step time and water count,
        // each for currentDay.
        int step = getDBRecord(0);
        int stepDistance = getDBRecord(1);
        int calories = getDBRecord(2);
        getDBRecord(3);
        int water = getDBRecord(4);
        // Water as a share of the goal: 6 of 11 gives 0.545, which the ring draws and the text
        // shows as 54, because setRingView truncates the percentage.
        setRingView((float) water / (float) waterGoal);

        textViewSteps.setText(step + "");
        // Metric divides the stored distance by 1000 to give km, so 2345 shows 2.3 km; imperial
        // multiplies by 0.0006, so 2345 shows 1.4 mile. String.format without a locale uses the
        // default one, so the decimal mark may be a comma.
        if (unit == 0)
            textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
        else
            textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
        textViewCalories.setText(calories + "");

        // The sentence shows (stepGoal + 1) * 1000, for example 8000 for the default 7.
        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + ((stepGoal + 1) * 1000) + " " + getString(R.string.step_goal_sentence_2));

        textViewStepTime.setText(water + "/" + waterGoal);

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);
        btn_Refresh.setOnClickListener(refreshClickListener);

        swiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Pulling down starts the same sync as the refresh button. The swipe spinner stops at once
        // because the loading dialog shows the progress instead.
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                EventBus.getDefault().post(new ShowActivityEvent());
                swiperefresh.setRefreshing(false);
            }
        });

        textViewUpdateDes = (TextView) findViewById(R.id.textViewUpdateDes);
        // Fills the last-sync text immediately instead of waiting for the Timer's first tick.
        Message msg = new Message();
        msg.what = 1;
        checkHandler.sendMessage(msg);
        activity_step2 = (RelativeLayout) findViewById(R.id.activity_step2);
        // Returning true for every event, ACTION_DOWN included, keeps this layout receiving the
        // rest of the gesture, so ACTION_UP sees the last move position.
        activity_step2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = event.getX();
                        mCurPosY = event.getY();

                        break;
                    case MotionEvent.ACTION_UP:

                        // The two directions use different limits: more than 25 px down only logs,
                        // while more than 300 px up opens the week view through collapse. A finger
                        // moving from y 900 to y 500 travels 400 px up and opens it.
                        if (mCurPosY - mPosY > 0
                                && (Math.abs(mCurPosY - mPosY) > 25)) {
                            //向下滑动
                            Log.i("ACTION_UP", "向下");
                        } else if (mCurPosY - mPosY < 0
                                && (Math.abs(mCurPosY - mPosY) > 300)) {
                            //向上滑动
                            Log.i("ACTION_UP", "向上");
                            collapse();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * page action and listeners
     **/
    View.OnClickListener clickBackDate = new View.OnClickListener() {
        // Moves currentDay back one day at midnight, hides the back arrow if that is the first
        // record day, and reloads the totals for the new day. The forward arrow is always made
        // visible again.
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();
            Log.i("currentDate", currentDate.toString());

            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));

            // Converting to yyyy-MM-dd text and back gives local midnight, the same form
            // recordFirstDay has, so equals compares days. If parsing fails, tempDate keeps the
            // Calendar value, which is already midnight.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //calendar set
            Date tempCurrent = new Date();
            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            tempCurrent = recordDay.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);

            if (tempCurrent.equals(recordFirstDay)) {
                imageViewBackDate.setVisibility(View.INVISIBLE);
            }

            //get record
            int step = getDBRecord2("recordStep");
            int stepDistance = getDBRecord2("recordStepDistance");
            int calories = getDBRecord2("recordCalories");
            int water = getDBRecord(4);
            setRingView((float) water / (float) waterGoal);

            textViewSteps.setText(step + "");
            if (unit == 0)
                textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
            else
                textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
            textViewCalories.setText(calories + "");
            textViewStepTime.setText(water + "/" + waterGoal);
        }
    };

    View.OnClickListener clickForwardDate = new View.OnClickListener() {
        // Mirror of clickBackDate one day ahead. Reaching today hides the forward arrow; the back
        // arrow is shown again in every case.
        public void onClick(View v) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(currentDay);
            currentDate.add(Calendar.DATE, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);

            currentDay = currentDate.getTime();

            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d");
            textViewDate.setText(df.format(currentDay.getTime()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            Date tempDate = currentDate.getTime();
            try {
                tempDate = sdf.parse(getDateTimeString(tempDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //calendar set
            Date tempCurrent = new Date();
            Calendar recordDay = Calendar.getInstance();
            recordDay.setTime(tempDate);
            tempCurrent = recordDay.getTime();

            imageViewForwardDate.setVisibility(View.VISIBLE);
            imageViewBackDate.setVisibility(View.VISIBLE);

            if (tempCurrent.equals(today)) {
                imageViewForwardDate.setVisibility(View.INVISIBLE);
                imageViewBackDate.setVisibility(View.VISIBLE);
            }

            //get record
            int step = getDBRecord2("recordStep");
            int stepDistance = getDBRecord2("recordStepDistance");
            int calories = getDBRecord2("recordCalories");
            int water = getDBRecord(4);
            setRingView((float) water / (float) waterGoal);

            textViewSteps.setText(step + "");
            if (unit == 0)
                textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
            else
                textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");
            textViewCalories.setText(calories + "");
            textViewStepTime.setText(water + "/" + waterGoal);
        }
    };

    /**
     * Closes this screen and returns to the one below it in the back stack.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WaterActivity2.this.finish();
        }
    };

    /**
     * Opens WaterSettingActivity without expecting a result; onResume reads WATERGOAL again when
     * the user comes back.
     */
    View.OnClickListener goalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WaterActivity2.this, WaterSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Starts a sync: onEvent receives the posted ShowActivityEvent and passes the work to
     * ringHandler's message 3. bluetoothRe also clicks this button to retry.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new ShowActivityEvent());
        }
    };

    /**
     * Opens the week view with an upward slide animation, then finishes this activity, which
     * removes it from the back stack.
     */
    private void collapse() {
        Intent intent = new Intent(this, WaterActivityWeek.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_down, R.anim.out_to_top);
        finish();
    }

    /**
     * Handles the function chooser's answer. Only RESULT_OK with request 777 is acted on, and the
     * choose extra names the next screen. Each branch opens that screen on today's date with a
     * zero-based month and finishes this one; any other value does nothing. data and its extras
     * are used without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 777) {
                Bundle extras = data.getExtras();
                String resultString = extras.getString("choose");

                if (resultString.equals("choose_run")) {
                    Intent intent = new Intent(WaterActivity2.this, RunActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (resultString.equals("choose_sleep")) {
                    Intent intent = new Intent(WaterActivity2.this, SleepActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (resultString.equals("choose_step")) {
                    Intent intent = new Intent(WaterActivity2.this, StepActivity2.class);
                    Calendar today = Calendar.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetYear", today.get(Calendar.YEAR));
                    bundle.putInt("targetMonth", today.get(Calendar.MONTH));
                    bundle.putInt("targetDay", today.get(Calendar.DAY_OF_MONTH));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * While the ring view is null the ratio is kept in the static fields for onCreate. Afterwards
     * the ring is started and the percentage shown, truncated toward zero, so 0.999 shows 99.
     */
    public void setRingView(float ratio) {
        if (mRingView == null) {
            ratioTmp = ratio;
            ratioStrTmp = "" + (int) (ratio * 100);
        } else {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText((int) (ratio * 100) + "");
        }
    }

    /**
     * Maps pageIndex 0 to 4 to a spectre_record column. It returns the integer part of that
     * column's average over rows dated currentDay with a value above 0, so rows holding 4 and 5
     * average 4.5 and return 4. With no such rows, AVG is NULL and the method returns 0.
     */
    private int getDBRecord(int pageIndex) {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date startDate = c.getTime();

        String columName = "";
        if (pageIndex == 0) {
            columName = "recordStep";
        } else if (pageIndex == 1) {
            columName = "recordStepDistance";
        } else if (pageIndex == 2) {
            columName = "recordCalories";
        } else if (pageIndex == 3) {
            columName = "recordStepTime";
        } else if (pageIndex == 4) {
            columName = "recordWaterCount";
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Only the date is a bound argument; the column name is joined into the SQL text, so it
        // has to be one of the names chosen above.
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        // Built only for the debug log below and never executed.
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate >= " + getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ", dbStreing);
        // An aggregate query returns one row even when no rows match, so the null check on its
        // value, not the row count, is what detects an empty day.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            if (stepCount != null) {
                db.close();
                dbhelper.close();
                cursor.close();
                // The average is read as text, parsed as a float, and then intValue drops the
                // fraction.
                return Float.valueOf(stepCount).intValue();
            }
        }
        db.close();
        dbhelper.close();
        cursor.close();
        return 0;
    }

    /**
     * database function
     **/
    private int getDBRecord2(String targetColumName) {
        // Same average as getDBRecord, but the caller names the column directly; the callers here
        // pass recordStep, recordStepDistance or recordCalories. Returns 0 when no row for
        // currentDay has a value above 0.
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date startDate = c.getTime();

        String columName = targetColumName;
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select AVG(" + columName + ") from spectre_record where recordDate =? and " + columName + " >0", new String[]{getDateTimeString(startDate)});
        String dbStreing = "select AVG(" + columName + ") from spectre_record where recordDate = " + getDateTimeString(startDate).toString();
        Log.d("jdoe dbQ: ", dbStreing);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String stepCount = cursor.getString(0);
            db.close();
            dbhelper.close();
            cursor.close();
            if (stepCount != null) {
                return Float.valueOf(stepCount).intValue();
            } else {
                return 0;
            }
        } else {
            dbhelper.close();
            db.close();
            cursor.close();
            return 0;
        }
    }

    /**
     * Formats a date as yyyy-MM-dd in the default time zone, the text form used in
     * spectre_record.recordDate and in the RecordFirstDay preference.
     */
    private String getDateTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * When an adapter exists but is switched off, asks the user to open the Bluetooth settings. A
     * device with no adapter gets no prompt, and Cancel only closes the dialog.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        startActivity(new Intent(
                                                ACTION_BLUETOOTH_SETTINGS));
                                    }
                                })
                        .setNegativeButton(
                                getText(R.string.cancel), null);
                alert.show();
            }
        }
    }

    /**
     * Runs on each return to the screen and also on every ringHandler message 1, which
     * endConnectDevice sends after a sync. It therefore serves as the reload path: it restarts the
     * timer, recomputes today, reads the goals again and redraws the totals for currentDay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
        // A cancelled Timer cannot be rescheduled, so each resume makes a new one, after ending
        // the one a reload (ringHandler's message 1) finds running. The first tick is after
        // 500 ms, then one every minute. onPause cancels it.
        if (checkDataBaseTimer != null) checkDataBaseTimer.cancel();
        checkDataBaseTimer = new Timer();
        checkDataBaseTimer.schedule(new DataTask(), 500, 1 * 60000);
        //compute all data
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();

        SharedPreferences settings = getSharedPreferences(
                "SPECTRE", Context.MODE_PRIVATE);
        stepGoal = settings.getInt("STEPGOAL", 7);
        waterGoal = settings.getInt("WATERGOAL", 11);

        textViewDes.setText(getString(R.string.step_goal_sentence_1) + " " + ((stepGoal + 1) * 1000) + " " + getString(R.string.step_goal_sentence_2));

        // These totals belong to currentDay, the day on screen, which need not be today.
        int step = getDBRecord2("recordStep");
        int stepDistance = getDBRecord2("recordStepDistance");
        int calories = getDBRecord2("recordCalories");
        textViewSteps.setText(step + "");
        int water = getDBRecord(4);
        setRingView((float) water / (float) waterGoal);

        if (unit == 0)
            textViewStepDistance.setText(String.format("%.1f", (float) stepDistance / 1000.0) + " km");
        else
            textViewStepDistance.setText(String.format("%.1f", (float) (stepDistance * 0.0006)) + " mile");

        textViewCalories.setText(calories + "");
        getDBRecord(3);

        textViewStepTime.setText(water + "/" + waterGoal);
    }

    /**
     * Replaced on each onResume and cancelled in onPause; DataTask runs on its thread.
     */
    Timer checkDataBaseTimer;

    /**
     * Stops the per-minute update of the last-sync text while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkDataBaseTimer.cancel();
    }

    /**
     * Disconnects only if a sync created freebeeManager and it is still connected, then
     * unregisters from EventBus so posted events stop reaching this instance.
     */
    @Override
    protected void onDestroy() {
        if (freebeeManager != null) {
            if (freebeeManager.isConnect()) {
                freebeeManager.disconnectDevice();
            }
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * freebee protocol and functions
     **/
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * First step of the chain once the device is reachable: sends the phone's local time. The hex
     * text is A0, the year as four hex digits, then month + 1, day, hour, minute and second as two
     * hex digits each, then 5A. Hour 13 becomes 0d and month index 0 becomes 01. The reply returns
     * to readApi as api_set_time.
     */
    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String command = "A0" + String.format("%04x", year) + String.format("%02x", (month + 1)) + String.format("%02x", day) + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", sec) + "5A";
        freebeeManager.writeApi(freebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Moves the missing-device handling onto the main looper through ringHandler's message 4,
     * which retries once and alerts on the next miss.
     */
    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 4;
        ringHandler.sendMessage(msg);
    }

    /**
     * Drives the sync chain: each reply saves what it carries and sends the next command, whose
     * reply comes back here. The order is set time, version, battery, step records by date then
     * live, run records by date then live, and awakened sleep. For the Impulse product, an
     * optional time zone and function pair follows, then water records by date then live. An
     * unknown apiCode, and each point where the chain stops, calls endConnectDevice.
     */
    @Override
    public void readApi(int apiCode, byte[] data) {

        Log.i("readApi", "" + apiCode + " " + freebeeManager.byteArrayToHexString(data));
        if (apiCode == freebeeManager.api_check_ver) {
            // The version sits in the reply's hex text after the first four and before the last
            // four hex digits. Each remaining pair becomes the character with that code, so 41
            // becomes A, and the result is trimmed before it is stored.
            String tempString = freebeeManager.byteArrayToHexString(data);
            String hexVerString = tempString.substring(4, tempString.length() - 4);
            StringBuilder verString = new StringBuilder();
            for (int i1 = 0; i1 < hexVerString.length(); i1 += 2) {
                String str = hexVerString.substring(i1, i1 + 2);
                verString.append((char) Integer.parseInt(str, 16));
            }

            String watchVersion = verString.toString().trim();
            Log.i("watchVersion", watchVersion);
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putString("watchversion", watchVersion.trim()).commit();
            // The battery is requested only after the version is stored, and the battery reply
            // starts the day records.
            getBattery();

        } else if (apiCode == freebeeManager.api_set_time) {
            String command = "BB02005A";
            freebeeManager.writeApi(freebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command));
        } else if (apiCode == freebeeManager.api_get_battery) {
            // The battery level is decoded from range 6 to 8 of the reply and kept under BATTERY;
            // BatteryEvent is then posted on the default bus.
            int battery = FreebeeManager.byteArrayToInt(data, 6, 8);
            SharedPreferences settings = getSharedPreferences(
                    "SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("BATTERY", battery).commit();
            EventBus.getDefault().post(new BatteryEvent());
            // Each data family has its own completion column. The step records start at the oldest
            // day whose recordIsComplete is still 0, or at today if no day is.
            setLastIncompleteDate("recordIsComplete");
            // Three-way choice reused in every loop below: recordDate equal to today asks for the
            // live record, an earlier recordDate asks for that day's stored record, and a later
            // one ends the sync.
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_record_by_date) {
            // Saves with flag 1, then moves recordDate one day on, so a gap of three days sends
            // three by-date requests before the live one. The day moves on even when saveRecord
            // writes nothing.
            saveRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getReordNow();
            } else if (today.after(recordDate)) {
                getReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_record_now) {
            // The live record is saved with flag 0, so the next sync picks today's row again. The
            // run records then start from the oldest row whose recordRunIsComplete is 0.
            saveRecord(data, "0");
            setLastIncompleteDate("recordRunIsComplete");
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_by_date) {
            saveRunRecord(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getRunReordNow();
            } else if (today.after(recordDate)) {
                getRunReord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_run_record_now) {
            // The live run record is requested only when recordDate equals today, so this save and
            // the awakened-sleep save both land on today's row.
            saveRunRecord(data, "0");
            getAwakenedSleepNow();
        } else if (apiCode == freebeeManager.api_get_awakened) {
            Log.i("api_get_awakened", data.toString());
            saveAwakenedRecord(data, "0");

            SharedPreferences settings = getSharedPreferences(
                    "SPECTRE", Context.MODE_PRIVATE);
            String product = settings.getString("Product", "Basic");

            String command;
            if (product.equals("Impulse")) {
                TimeZone localTimeZone = java.util.TimeZone.getDefault();
                String localTimezoneArea = localTimeZone.getID();

                // TimeZoneArea holds a zone id. With isTimeZoneArea false, no time zone is sent
                // and the water records are fetched straight away.
                String timezoneArea = settings.getString("TimeZoneArea", "");
                boolean isTimeZoneArea = settings.getBoolean("isTimeZoneArea", false);

                if (isTimeZoneArea) {
                    TimeZone timeZoneLocal = TimeZone.getTimeZone(localTimezoneArea);
                    TimeZone timeZoneSecond = TimeZone.getTimeZone(timezoneArea);

                    // inDaylightTime is checked at the current instant for each zone; getRawOffset
                    // leaves daylight saving out, which is why an hour is added below.
                    boolean isDSTLocal = timeZoneLocal.inDaylightTime(new Date());
                    boolean isDSTSecond = timeZoneSecond.inDaylightTime(new Date());

                    // Splits each raw offset into whole hours, truncated toward zero, and an
                    // absolute minute part: UTC+5:30 gives 5 and 30, and UTC-3:30 gives -3 and 30.
                    long hoursLocal = TimeUnit.MILLISECONDS.toHours(timeZoneLocal.getRawOffset());
                    long minutesLocal = TimeUnit.MILLISECONDS.toMinutes(timeZoneLocal.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursLocal);
                    minutesLocal = Math.abs(minutesLocal);

                    long hoursSecond = TimeUnit.MILLISECONDS.toHours(timeZoneSecond.getRawOffset());
                    long minutesSecond = TimeUnit.MILLISECONDS.toMinutes(timeZoneSecond.getRawOffset()) - TimeUnit.HOURS.toMinutes(hoursSecond);
                    minutesSecond = Math.abs(minutesSecond);

                    // add one hour to the calculated offset
                    if (isDSTLocal) {
                        hoursLocal++;
                    }

                    if (isDSTSecond) {
                        hoursSecond++;
                    }
                    // Rebuilds total minutes carrying the sign of the hours: -3 and 30 give -210,
                    // and 5 and 30 give 330.
                    int tempLocal, tempSecond;
                    if (hoursLocal < 0) {
                        tempLocal = (int) hoursLocal * 60 - ((int) minutesLocal);
                    } else {
                        tempLocal = (int) hoursLocal * 60 + ((int) minutesLocal);
                    }

                    if (hoursSecond < 0) {
                        tempSecond = (int) hoursSecond * 60 - ((int) minutesSecond);
                    } else {
                        tempSecond = (int) hoursSecond * 60 + ((int) minutesSecond);
                    }
                    int timeMin, timeControl;
                    // Minutes from the local zone to the second zone. A negative difference is
                    // sent as 0x8000 plus its size, so local 60 and second -300 give -360, sent as
                    // 0x8168.
                    timeMin = tempSecond - tempLocal;
                    if (timeMin < 0) {
                        timeControl = 0x8000;
                        timeControl += Math.abs(timeMin);
                    } else {
                        timeControl = timeMin;
                    }
                    int controlCode = 0;
                    // Inside this branch isTimeZoneArea is true, so controlCode is 1.
                    if (isTimeZoneArea) {
                        controlCode = 1;
                    }
                    // Command text: 33060, then 1, controlCode as two hex digits, timeControl as
                    // four, then (controlCode + 0x3A + high byte + low byte) mod 256 as two hex
                    // digits, then 5A. For 0x8168 the sum is 1 + 58 + 129 + 104 = 292, which mod
                    // 256 is 36 (hex 24), giving 33060101816824 followed by 5A.
                    command = "33060" + "1" + String.format("%02x", controlCode) + String.format("%04x", timeControl) + String.format("%02x", ((controlCode + 0x3A + (int) (timeControl / (256)) + (int) (timeControl % (256))) % 256)) + "5A";
                    Log.i("timezone Command", command);

                    freebeeManager.writeApi(freebeeManager.api_set_second_timezone, FreebeeManager.hexStringToByteArray(command));
                } else {
                    // Without a second zone, the water records start from the oldest day whose
                    // recordWaterIsComplete is 0.
                    setLastIncompleteDate("recordWaterIsComplete");
                    if (today.equals(recordDate)) {
                        getWaterRecordNow();
                    } else if (today.after(recordDate)) {
                        getWaterRecord();
                    } else {
                        endConnectDevice();
                    }
                }

            } else {
                // Products other than Impulse end the sync after awakened sleep.
                endConnectDevice();
            }


        } else if (apiCode == freebeeManager.api_set_second_timezone) {
            // After the time zone reply, one more fixed command is sent; its reply starts the
            // water records.
            String command = "CA02035A";
            freebeeManager.writeApi(freebeeManager.api_set_third_function, FreebeeManager.hexStringToByteArray(command));
        } else if (apiCode == freebeeManager.api_set_third_function) {
            setLastIncompleteDate("recordWaterIsComplete");
            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_water_record_by_date) {
            // Same one-day advance as in the step and run loops.
            saveWaterRecordDate(data, "1");
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.add(Calendar.DATE, 1);
            recordDate = c.getTime();
            if (today.equals(recordDate)) {
                getWaterRecordNow();
            } else if (today.after(recordDate)) {
                getWaterRecord();
            } else {
                endConnectDevice();
            }
        } else if (apiCode == freebeeManager.api_get_water_record_now) {
            // Last reply of the chain.
            saveWaterRecordNow(data, "0");
            endConnectDevice();
        } else {
            endConnectDevice();
        }
    }

    /**
     * Accepts a step record only when distance and calories fall in ranges tied to the step count:
     * 0.3 × steps < distance < 2.2 × steps and steps / 35 < calories < steps / 5. For 1000 steps,
     * distance must be 301 to 2199 and calories 29 to 199. Zero steps with non-negative calories
     * always fail, because calories * 35 < 0 cannot hold.
     */
    private boolean checkData(int step, int calories, int stepDistance) {
        if ((step * 3 < stepDistance * 10) && (stepDistance * 10 < step * 22) && (step < calories * 35) && (calories * 35 < step * 7)) {
            return true;
        }
        return false;
    }

    /**
     * Decodes one day's steps, step time, calories, distance and sleep. They are written to
     * recordDate's row when checkData accepts them; otherwise nothing is written until the third
     * rejection in a row, when a zeroed step record is written instead.
     */
    private void saveRecord(byte[] data, String isComplete) {
        int step = FreebeeManager.byteArrayToInt(data, 4, 8);
        // Values of 65530 or more are stored as 0; each field decoded below, and those in
        // saveRunRecord and saveAwakenedRecord, use the same cut.
        if (step >= 65530) {
            step = 0;
        }

        int calories = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (calories >= 65530) {
            calories = 0;
        }

        int sleep = FreebeeManager.byteArrayToInt(data, 20, 24);
        if (sleep >= 65530) {
            sleep = 0;
        }

        int stepDistance = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (stepDistance >= 65530) {
            stepDistance = 0;
        }

        int stepTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (stepTime >= 65530) {
            stepTime = 0;
        }

        int awakenedsleep = 0;
        // Only stored records (flag 1) carry an awakened value. If it exceeds sleep the result is
        // sleep itself, otherwise sleep minus it, so sleep 400 and 100 give 300. Live records
        // leave it at 0.
        if (isComplete.equals("1")) {
            awakenedsleep = FreebeeManager.byteArrayToInt(data, 24, 28);
            if (awakenedsleep >= 65530) {
                awakenedsleep = 0;
            }
            if (awakenedsleep > sleep) {
                awakenedsleep = sleep;
            } else {
                awakenedsleep = sleep - awakenedsleep;
            }
        }

        boolean checkDataCorrect = checkData(step, calories, stepDistance);
        if (!checkDataCorrect) {
            checkDataFailCount = checkDataFailCount + 1;
        } else {
            checkDataFailCount = 0;
        }

        // On the third rejection in a row, the step fields are zeroed, but sleep and the awakened
        // value keep what was decoded.
        if (checkDataFailCount == 3) {
            step = 0;
            calories = 0;
            stepDistance = 0;
            stepTime = 0;
        }

        // A rejected record before the third attempt is not written, yet readApi still moves on to
        // the next day.
        if (checkDataCorrect || checkDataFailCount == 3) {
            checkDataFailCount = 0;
            Log.i("readApi value", "" + step + " " + calories + " " + sleep);


            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            // Rows are found by their yyyy-MM-dd date text: an existing row for recordDate is
            // updated, otherwise a new row is inserted.
            Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
            Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
            ContentValues values = new ContentValues();
            if (cursor.getCount() != 0) {
                Log.i("readApi value", "1");
                cursor.moveToFirst();
                String recordId = cursor.getString(0);
                values.put("recordIsComplete", isComplete);
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);


                // The update touches only the step and sleep columns, leaving that day's run and
                // water data as they were.
                db.update("spectre_record", values, "_id=" + recordId, null);
            } else {
                Log.i("readApi value", "2");
                // The insert fills every column. The run and water fields start at 0 and their
                // completion flags at 0, so the later loops still fetch that day.
                values.put("recordDeviceId", deviceId);
                values.put("recordUserId", userId);
                values.put("recordDate", "" + getDateTimeString(recordDate));
                values.put("recordIsComplete", isComplete);
                values.put("recordRunIsComplete", "0");
                values.put("recordStep", "" + step);
                values.put("recordStepDistance", "" + stepDistance);
                values.put("recordStepTime", "" + stepTime);
                values.put("recordCalories", "" + calories);
                values.put("recordRunDistance", "0");
                values.put("recordRunTime", "0");
                values.put("recordRunStep", "0");
                values.put("recordRunCalories", "0");
                values.put("recordAwakenedSleep", "" + awakenedsleep);
                values.put("recordSleep", "" + sleep);
                values.put("recordWaterCount", "0");
                values.put("recordWaterIsComplete", "0");

                db.insert("spectre_record", null, values);
            }
            db.close();
            dbhelper.close();
            cursor.close();
        }
    }

    /**
     * Stores an awakened value taken from live data: sleep minus the decoded value, or 0 when the
     * value exceeds sleep, so sleep 420 and 60 give 360. On an existing row only
     * recordAwakenedSleep changes.
     */
    private void saveAwakenedRecord(byte[] data, String isComplete) {
        int awakened = FreebeeManager.byteArrayToInt(data, 8, 12);
        int sleep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (awakened >= 65530) {
            awakened = 0;
        }
        if (sleep >= 65530) {
            sleep = 0;
        }
        if (awakened > sleep) {
            awakened = 0;
        } else {
            awakened = sleep - awakened;
        }

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("saveAwakenedRecord", "update");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordAwakenedSleep", "" + awakened);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("saveAwakenedRecord", "insert");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            // A row inserted here marks the step records incomplete and uses isComplete as the run
            // flag.
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", awakened);
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "0");
            values.put("recordWaterIsComplete", "0");

            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Writes run steps, time, distance and calories for recordDate along with the run completion
     * flag. An existing row gets only the run columns; a new row sets the other families to 0.
     */
    private void saveRunRecord(byte[] data, String isComplete) {
        int runStep = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (runStep >= 65530) {
            runStep = 0;
        }

        int runTime = FreebeeManager.byteArrayToInt(data, 8, 12);
        if (runTime >= 65530) {
            runTime = 0;
        }

        int runDistance = FreebeeManager.byteArrayToInt(data, 12, 16);
        if (runDistance >= 65530) {
            runDistance = 0;
        }

        int runCalories = FreebeeManager.byteArrayToInt(data, 16, 20);
        if (runCalories >= 65530) {
            runCalories = 0;
        }
        Log.i("readApi value run", "" + runTime + " " + runDistance);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordRunIsComplete", isComplete);
            values.put("recordRunTime", "" + runTime);
            values.put("recordRunDistance", "" + runDistance);
            values.put("recordRunStep", "" + runStep);
            values.put("recordRunCalories", "" + runCalories);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", isComplete);
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "" + runDistance);
            values.put("recordRunTime", "" + runTime);
            values.put("recordRunStep", "" + runStep);
            values.put("recordRunCalories", "" + runCalories);
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "0");
            values.put("recordWaterIsComplete", "0");
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Writes the live water count for recordDate with the given flag; counts of 24 or more are
     * stored as 0.
     */
    private void saveWaterRecordNow(byte[] data, String isComplete) {
        int water = FreebeeManager.byteArrayToInt(data, 4, 8);
        if (water >= 24) {
            water = 0;
        }
        Log.i("readApi water value ", water + "");
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordWaterIsComplete", isComplete);
            values.put("recordWaterCount", "" + water);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("readApi value", "2");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", "0");
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", "0");
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "" + water);
            values.put("recordWaterIsComplete", isComplete);
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Stored-day counterpart of saveWaterRecordNow; the count is decoded from range 4 to 6 rather
     * than 4 to 8.
     */
    private void saveWaterRecordDate(byte[] data, String isComplete) {
        int water = FreebeeManager.byteArrayToInt(data, 4, 6);
        if (water >= 24) {
            water = 0;
        }
        Log.i("readApi water value ", water + "");
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select _id from spectre_record where recordDate =?", new String[]{getDateTimeString(recordDate)});
        Log.i("readApi value", "select _id from spectre_record where recordDate = " + getDateTimeString(recordDate));
        ContentValues values = new ContentValues();
        if (cursor.getCount() != 0) {
            Log.i("readApi value", "1");
            cursor.moveToFirst();
            String recordId = cursor.getString(0);
            values.put("recordWaterIsComplete", isComplete);
            values.put("recordWaterCount", "" + water);
            db.update("spectre_record", values, "_id=" + recordId, null);
        } else {
            Log.i("readApi value", "2");
            values.put("recordDeviceId", deviceId);
            values.put("recordUserId", userId);
            values.put("recordDate", "" + getDateTimeString(recordDate));
            values.put("recordIsComplete", "0");
            values.put("recordRunIsComplete", "0");
            values.put("recordStep", "0");
            values.put("recordStepDistance", "0");
            values.put("recordStepTime", "0");
            values.put("recordCalories", "0");
            values.put("recordRunDistance", "0");
            values.put("recordRunTime", "0");
            values.put("recordRunStep", "0");
            values.put("recordRunCalories", "0");
            values.put("recordAwakenedSleep", "0");
            values.put("recordSleep", "0");
            values.put("recordWaterCount", "" + water);
            values.put("recordWaterIsComplete", isComplete);
            db.insert("spectre_record", null, values);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Shared end of every sync, whether complete or cut short. It disconnects, closes the spinner,
     * stores the current time in seconds as LastRecordTime for checkHandler, clears the retry
     * count and reloads the screen through ringHandler's message 1.
     */
    private void endConnectDevice() {
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }


        SharedPreferences settings = getSharedPreferences(
                "SPECTRE", Context.MODE_PRIVATE);
        Calendar calendarNow = Calendar.getInstance();
        // Stored in seconds, not milliseconds, which is the unit checkHandler subtracts.
        int lastRecordTime = (int) (calendarNow.getTimeInMillis() / 1000);
        settings.edit().putInt("LastRecordTime", lastRecordTime).commit();

        bluetoothFailcount = 0;
        Message msg = new Message();
        msg.what = 1;
        ringHandler.sendMessage(msg);
    }

    /**
     * Sets recordDate to the date of the lowest-_id row whose given completion column is "0", or
     * to today's midnight when no row is incomplete. The column name is joined into the SQL text,
     * so callers pass only the fixed flag names used in readApi.
     */
    private void setLastIncompleteDate(String columName) {
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select recordDate from spectre_record where " + columName + " =? order by _id", new String[]{"0"});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String dateString = cursor.getString(0);
            Date lastDate = getDateTime(dateString);
            recordDate = lastDate;
        } else {
            recordDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(recordDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            recordDate = c.getTime();
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Asks for the stored water record of recordDate: 3203, then month + 1 and day as two hex
     * digits each, then 5A, so day 31 becomes 1f. No year is sent.
     */
    private void getWaterRecord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "3203" + String.format("%02x", (month + 1)) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_water_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Requests the live water record with fixed command text.
     */
    private void getWaterRecordNow() {
        String command = "3102005A";
        freebeeManager.writeApi(freebeeManager.api_get_water_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same day encoding as getWaterRecord with prefix D303, used for step records.
     */
    private void getReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "D303" + String.format("%02x", (month + 1)) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_record_by_date, FreebeeManager.hexStringToByteArray(command));
        Log.i("Reordcommand", command);
    }

    /**
     * Requests the live awakened-sleep value with fixed command text.
     */
    private void getAwakenedSleepNow() {
        String command = "C302005A";
        freebeeManager.writeApi(freebeeManager.api_get_awakened, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    private void getReordNow() {
        String command = "B002005A";
        freebeeManager.writeApi(freebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray(command));
        Log.i("ReordNowcommand", command);
    }

    /**
     * Same day encoding with prefix D103, used for run records.
     */
    private void getRunReord() {
        Calendar c = Calendar.getInstance();
        c.setTime(recordDate);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String command = "D103" + String.format("%02x", (month + 1)) + String.format("%02x", day) + "5A";
        recordDate = c.getTime();
        freebeeManager.writeApi(freebeeManager.api_get_run_record_by_date, FreebeeManager.hexStringToByteArray(command));
    }

    private void getRunReordNow() {
        String command = "B102005A";
        freebeeManager.writeApi(freebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Battery request; readApi reads the reply as api_get_battery.
     */
    private void getBattery() {
        String command = "42015A";
        freebeeManager.writeApi(freebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray(command));
    }

    /**
     * Parses yyyy-MM-dd text to local midnight, returning null when the text does not parse.
     */
    private Date getDateTime(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Empty marker posted to ask for a sync; onEvent reacts to it.
     */
    public static class ShowActivityEvent {
    }

    /**
     * Uses EventBus's default thread mode, so it runs on the posting thread. It recomputes today
     * and passes the connection work to ringHandler on the main looper.
     */
    @Subscribe
    public void onEvent(ShowActivityEvent eventId) {
        today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    /**
     * Empty marker posted on the default bus once the battery level is stored.
     */
    public static class BatteryEvent {
    }

    /**
     * Loaded from USERID in onCreate, with 0 as the default, and used for the spectre_user lookups
     * and for new rows.
     */
    private long userId;

    /**
     * Dispatches the sync steps on the main looper: message 1 reloads the screen through onResume,
     * 2 shows the spinner, 3 connects or drops the device link, and 4 handles a missing device.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Calls the lifecycle method directly, so onResume's reload runs again without
                    // the activity being paused.
                    onResume();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new ProgressDialog(WaterActivity2.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 3:
                    // If a link is already open, this request only disconnects it, and a further
                    // refresh is needed to sync. Otherwise the spinner shows and the stored device
                    // is looked up.
                    freebeeManager = FreebeeManager.getInstance(WaterActivity2.this);

                    if (freebeeManager.isConnect()) {
                        freebeeManager.disconnectDevice();
                    } else {

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        loadingDialog = new ProgressDialog(WaterActivity2.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // The dialog is shown only while the activity is not finishing.
                        if (!isFinishing()) {
                            loadingDialog.show();
                        }

                        MyDBHelper dbhelper = new MyDBHelper(WaterActivity2.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        // The device id comes from the user row and the MAC from the matching
                        // spectre_device row. Neither moveToFirst result is checked, so both rows
                        // must exist.
                        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                        cursor.moveToFirst();
                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();

                        // The callback is set before retrieveDevice so that the device's answers
                        // reach this instance.
                        freebeeManager.setCallback(WaterActivity2.this);
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
                case 4:
                    // The first miss (count 0) retries once through bluetoothRe. The second miss
                    // shows the alert and resets the count, so a third miss starts a new retry.
                    if (bluetoothFailcount != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        bluetoothFailcount = 0;

                        AlertDialog.Builder alert = new AlertDialog.Builder(WaterActivity2.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(
                                        getText(R.string.confirm), null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        bluetoothFailcount = bluetoothFailcount + 1;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread and only posts message 1, so checkHandler updates the text on
     * the main thread.
     */
    private class DataTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkHandler.sendMessage(msg);
        }
    }

    /**
     * Waits 100 ms on a worker thread, then clicks the refresh button on the UI thread, which
     * posts ShowActivityEvent and reaches ringHandler's message 3 again. If the sleep is
     * interrupted, the click is skipped.
     */
    public class bluetoothRe implements Runnable {
        @Override
        public void run() {
            try {
                synchronized (this) {
                    Thread.sleep(100);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException ex) {
                Log.d("ActivityFragment", "bluetoothRe error");
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper.
     * Message 1 shows the time since LastRecordTime in the largest whole unit: days above 86400 s,
     * hours above 3600 s, minutes above 60 s, and "1 min" for 1 to 60 s. A gap of 0 or less leaves
     * the text unchanged.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SharedPreferences settings = getSharedPreferences(
                            "SPECTRE", Context.MODE_PRIVATE);
                    lastDataBaseRecord = settings.getInt("LastRecordTime", 0);
                    Calendar c = Calendar.getInstance();
                    int timeNow = (int) (c.getTimeInMillis() / 1000);
                    int secondsSinceUpdate = timeNow - lastDataBaseRecord;

                    // 90000 s shows 1 day in the singular, and 7200 s shows 2 hours. With no
                    // LastRecordTime stored, the default 0 makes the gap the whole number of
                    // seconds since the epoch, which shows in days.
                    if (secondsSinceUpdate > 86400) {

                        // German text puts update_time2 before the number; other languages show
                        // the number and unit only.
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 86400 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 86400 + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 86400 + " " + getString(R.string.update_time_days));
                            }
                        } else {
                            if (secondsSinceUpdate / 86400 == 1) {
                                textViewUpdateDes.setText(secondsSinceUpdate / 86400 + " " + getString(R.string.update_time_day));
                            } else {
                                textViewUpdateDes.setText(secondsSinceUpdate / 86400 + " " + getString(R.string.update_time_days));
                            }
                        }

                    } else if (secondsSinceUpdate > 3600) {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 3600 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 3600 + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 3600 + " " + getString(R.string.update_time_hours));
                            }
                        } else {
                            if (secondsSinceUpdate / 3600 == 1) {
                                textViewUpdateDes.setText(secondsSinceUpdate / 3600 + " " + getString(R.string.update_time_hour));
                            } else {
                                textViewUpdateDes.setText(secondsSinceUpdate / 3600 + " " + getString(R.string.update_time_hours));
                            }
                        }

                    } else if (secondsSinceUpdate > 60) {

                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            if (secondsSinceUpdate / 60 == 1) {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 60 + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(getString(R.string.update_time2) + " " + secondsSinceUpdate / 60 + " " + getString(R.string.update_time_mins));
                            }
                        } else {
                            if (secondsSinceUpdate / 60 == 1) {
                                textViewUpdateDes.setText(secondsSinceUpdate / 60 + " " + getString(R.string.update_time_min));
                            } else {
                                textViewUpdateDes.setText(secondsSinceUpdate / 60 + " " + getString(R.string.update_time_mins));
                            }
                        }

                    } else if (secondsSinceUpdate > 0) {
                        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                            textViewUpdateDes.setText(getString(R.string.update_time2) + " 1 " + getString(R.string.update_time_min));
                        } else {
                            textViewUpdateDes.setText("1 " + getString(R.string.update_time_min));
                        }

                    }
                    break;
            }
        }
    };
}
