/*
 * Base for the read-only day screens. A subclass passes its layout, its TextView ids and the
 * matching spectre_record columns. onCreate builds the date from the intent extras and shows it,
 * queries the row whose recordDate is that day as yyyy-MM-dd, and fills each view from the column
 * at the same index.
 */
package com.lanralio.apps.spectre.newactivities2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.ScreenActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One day's figures from spectre_record: extras targetYear, targetMonth (zero-based) and
 * targetDay; each column shows in its view, 0 for a day with no record.
 */
public abstract class DayActivity2 extends ScreenActivity {
    /**
     * viewIds[i] shows columns[i], because the cursor is read by view index. columns must
     * therefore be at least as long as viewIds.
     */
    private final int[] viewIds;
    private final String[] columns;

    DayActivity2(int layoutId, int[] viewIds, String[] columns) {
        super(layoutId);
        this.viewIds = viewIds;
        this.columns = columns;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        Calendar day = Calendar.getInstance();
        // Calendar.set keeps the current time of day, but only the date matters: both formats
        // below drop the time. A missing extra reads as 0.
        day.set(bundle.getInt("targetYear"), bundle.getInt("targetMonth"), bundle.getInt("targetDay"));
        ((TextView) findViewById(R.id.textViewDate)).setText(new SimpleDateFormat("EEE, MMM d").format(day.getTime()));
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("spectre_record", columns, "recordDate =?",
                new String[]{new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime())}, null, null, null);
        // If several rows share the date, only the first is shown. If no row exists, every view
        // shows 0.
        boolean found = cursor.moveToFirst();
        for (int i = 0; i < viewIds.length; i++) {
            ((TextView) findViewById(viewIds[i])).setText(found ? cursor.getInt(i) + "" : "0");
        }
        cursor.close();
        db.close();
        dbhelper.close();
    }
}
