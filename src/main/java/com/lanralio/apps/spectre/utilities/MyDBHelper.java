package com.lanralio.apps.spectre.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the user, the paired watch and one record a day. Numbers of the user row
 * are kept as numeric text, since its readers parse them with Integer.valueOf; the record
 * columns are INTEGER, since the screens compare, sum and average them.
 */
public class MyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "spectre.db";
    private static final int DATABASE_VERSION = 1;

    public MyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table spectre_user (_id integer primary key autoincrement, userName text,"
                + " gender text, birth text, units text, height text, weight text, stride text,"
                + " stride_default text, userDeviceId text)");
        db.execSQL("create table spectre_device (_id integer primary key autoincrement, deviceMac text)");
        db.execSQL("create table spectre_record (_id integer primary key autoincrement,"
                + " recordDeviceId integer, recordUserId integer, recordDate text,"
                + " recordIsComplete text, recordRunIsComplete text, recordWaterIsComplete text,"
                + " recordStep integer, recordStepDistance integer, recordStepTime integer,"
                + " recordCalories integer, recordRunDistance integer, recordRunTime integer,"
                + " recordRunStep integer, recordRunCalories integer, recordAwakenedSleep integer,"
                + " recordSleep integer, recordWaterCount integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
