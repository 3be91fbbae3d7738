package com.lanralio.apps.spectre;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.managers.FreebeeManager2;
import com.lanralio.apps.spectre.newactivities.ChangeWatchActivity;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.stubs.Watch;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** The phone around the app in the tests: its watch, pairing as a user does it, and the app's data. */
public class Phone {
    public static final String MAC = "C0:FF:EE:00:00:01";

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences settings() {
        return context().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    }

    /**
     * The app keeps its links and pending events in static fields, which outlive a test in the
     * same JVM: a new test starts them as a new process would.
     */
    public static void newProcess() {
        BLENotificationService.haveCall = false;
        BLENotificationService.haveSMS = false;
        BLENotificationService.haveSNS = false;
        BLENotificationService.isSendingBLE = false;
        BLEService.commandMode = 0;
        BLEService.music_open = false;
        PhoneBroadcastReceiver.isIncoming = false;
        FreebeeManager.getInstance(context()).disconnectDevice();
        FreebeeManager2.getInstance(context()).disconnectDevice();
    }

    /** Bonds a watch and pairs it through the pairing screen, as the given model. */
    public static Watch pair(String product) {
        newProcess();
        shadowOf(context()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Watch watch = new Watch(MAC).install();
        ChangeWatchActivity activity = Robolectric.buildActivity(ChangeWatchActivity.class).setup().get();
        int radio = product.equals("Impulse") ? R.id.radioImpulse : product.equals("Revolution") ? R.id.radioRevolution : R.id.radioBasic;
        ((RadioButton) activity.findViewById(radio)).setChecked(true);
        ListView list = (ListView) activity.findViewById(R.id.listViewDevices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return watch;
    }

    /** Points the paired device row at another MAC. */
    public static void setMac(String mac) {
        SQLiteDatabase db = new MyDBHelper(context()).getWritableDatabase();
        db.execSQL("update spectre_device set deviceMac = ?", new Object[]{mac});
        db.close();
    }

    /** Runs everything the main looper has now, and what that posts, without advancing the clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Whether the timer was cancelled: a cancelled Timer takes no further task. */
    public static boolean cancelled(java.util.Timer timer) {
        try {
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException ended) {
            return true;
        }
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context(), screen));
    }

    /** The next screen the activity opened. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    public static String date(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    public static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return day;
    }

    /** A record row as a past sync leaves it. */
    public static void record(Calendar day, String complete, int step, int water) {
        SQLiteDatabase db = new MyDBHelper(context()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("recordDate", date(day));
        values.put("recordIsComplete", complete);
        values.put("recordRunIsComplete", complete);
        values.put("recordWaterIsComplete", complete);
        values.put("recordStep", step);
        values.put("recordWaterCount", water);
        db.insert("spectre_record", null, values);
        db.close();
    }

    /** The record row of that day, column by column, or null. */
    public static ContentValues recordOf(Calendar day) {
        SQLiteDatabase db = new MyDBHelper(context()).getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from spectre_record where recordDate =?", new String[]{date(day)});
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        cursor.close();
        db.close();
        return values;
    }
}
