/*
 * Robolectric tests of start-up and the launcher. Unpaired, the launcher opens pairing and starts
 * both BLE services, and pairing leaves the device, user and model in the database and settings.
 * Paired, each menu row opens its screen for each of three models. Each test starts from the state
 * that Phone's helpers set up, and next(...) reads the intent an activity started.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities2.IMPSpecialSettingActivity;
import com.lanralio.apps.spectre.newactivities2.WaterActivity2;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.lanralio.apps.spectre.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void unpairedTheLauncherOpensPairingAndStartsTheServices() {
        MainActivity main = start(MainActivity.class);
        assertEquals(ChangeWatchActivity.class.getName(), next(main).getComponent().getClassName());
        // Services are read in the order they were started, so BLEService must start before
        // BLENotificationService for both lines to pass.
        assertEquals(BLEService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
        assertEquals(BLENotificationService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pairingStoresTheDeviceTheUserAndTheModel() {
        pair("Revolution");
        long userId = settings().getLong("USERID", 0);
        SQLiteDatabase db = new MyDBHelper(context()).getReadableDatabase();
        // Joins the stored user to its device through userDeviceId, so a user saved without its
        // device gives no row and moveToFirst fails.
        Cursor cursor = db.rawQuery("select deviceMac, units, stride_default from spectre_user, spectre_device"
                + " where spectre_user._id =? and spectre_device._id = spectre_user.userDeviceId", new String[]{userId + ""});
        assertTrue(cursor.moveToFirst());
        assertEquals(Arrays.asList(MAC, "0", "1"), Arrays.asList(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
        db.close();
        assertEquals("Revolution", settings().getString("Product", ""));
        assertTrue(settings().getBoolean("ISREGISTER", false));
        assertTrue(settings().getBoolean("isChange", false));
    }

    /** Paired, the launcher shows its menu, and each row opens its screen for every model. */
    @Test
    public void pairedTheMenuOpensEveryScreenForEveryModel() {
        // rows and screens are parallel arrays: the row at index i must open the screen at the
        // same index, so add or remove entries in both together.
        int[] rows = {R.id.buttonMyWatch, R.id.buttonNotifications, R.id.buttonSettings, R.id.buttonSettings2,
                R.id.buttonWater, R.id.buttonFunction, R.id.buttonHelp};
        Class<?>[] screens = {MyWatchActivity.class, NewNotificationActivity.class, NewSettingActivity.class,
                NewSettingActivity2.class, WaterActivity2.class, IMPSpecialSettingActivity.class, NewHelpActivity.class};
        for (String product : new String[]{"Basic", "Revolution", "Impulse"}) {
            pair(product);
            MainActivity main = start(MainActivity.class);
            // Once paired, the launcher starts no screen on its own.
            assertNull(next(main));
            for (int i = 0; i < rows.length; i++) {
                click(main, rows[i]);
                Intent intent = next(main);
                assertEquals(screens[i].getName(), intent.getComponent().getClassName());
                // setup runs each screen's create, start and resume with the intent it was given,
                // so a screen that crashes for one model fails the test.
                Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
            }
        }
    }
}
