/*
 * Robolectric tests that seed the SPECTRE preferences or the database, start a screen, and check
 * what it shows, stores, writes to the stubbed watch or opens next. Most tests begin with pair(),
 * which resets the app's static fields and pairs through the pairing screen as the named model.
 * Views are read through the small text and drawable helpers, and watch writes are compared as the
 * stub's recorded hex strings.
 */
package com.lanralio.apps.spectre.newactivities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities2.IMPSpecialSettingActivity;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.stubs.Watch;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.lanralio.apps.spectre.update.DfuActivityIMP;
import com.lanralio.apps.spectre.update.DfuActivityREV;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import static com.lanralio.apps.spectre.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons are compared by
     * id rather than by pixels.
     */
    private static int drawableOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the decor view so one text helper serves both whole activities and adapter
     * rows.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void myWatchShowsTheModelBatterySwitchesAlarmAndSettings() {
        pair("Impulse");
        // Seeds battery 65, calls on, alarm 07:05 and sleep start 22, plus a water count; the end
        // hour, weight unit and step goal are left unseeded.
        settings().edit().putInt("BATTERY", 65).putBoolean("isCalls", true).putInt("hour", 7).putInt("min", 5)
                .putInt("StartSleepHour", 22).putInt("WaterCount", 1).commit();
        MyWatchActivity activity = start(MyWatchActivity.class);
        assertEquals("Impulse", text(activity, R.id.textViewProduct));
        assertEquals("65%", text(activity, R.id.textViewBattery));
        // A level of 65 is expected to pick the battery75 icon, so the icon follows steps rather
        // than the exact percentage.
        assertEquals(R.drawable.battery75, drawableOf(activity.findViewById(R.id.imageViewBattery)));
        // Group 0 holds four notification rows. Row 0 follows isCalls, which is on; row 1 is
        // expected off because its flag was never set.
        assertEquals(4, activity.viewAdapter.getChildrenCount(0));
        View calls = activity.viewAdapter.getChildView(0, 0, false, null, null);
        assertEquals(R.drawable.button_on, drawableOf(calls.findViewById(R.id.imageViewStatus)));
        View mail = activity.viewAdapter.getChildView(0, 1, false, null, null);
        assertEquals(R.drawable.button_off, drawableOf(mail.findViewById(R.id.imageViewStatus)));
        assertEquals("07:05", text(activity.viewAdapter.getChildView(1, 0, false, null, null), R.id.textViewAlarmTime));
        View summary = activity.viewAdapter.getChildView(2, 0, false, null, null);
        // Only the start hour was seeded, so the expected end of  9:00, padded with a space, comes
        // from the unseeded end hour.
        assertEquals("22:00 -  9:00", text(summary, R.id.textViewSleepTime));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.relativeLayoutWater).getVisibility());
        assertEquals("kg", text(summary, R.id.textViewWeightUnit));
        assertEquals("8000", text(summary, R.id.textViewStepGoalContent));
    }

    @Test
    public void theAlarmCountsDownToItsWholeMinuteAndAPassedOneToTomorrow() throws InterruptedException {
        pair("Basic");
        MyWatchActivity activity = start(MyWatchActivity.class);
        int[] minutesAhead = {30, 0};
        for (int ahead : minutesAhead) {
            Calendar alarm;
            // Waits for a moment early in a second (millis at most 300) and away from the minute
            // edges (seconds 2 to 56). That way the countdown cannot tick between computing the
            // expectation and reading the view.
            do {
                Thread.sleep(10);
                alarm = Calendar.getInstance();
            } while (alarm.get(Calendar.MILLISECOND) > 300 || alarm.get(Calendar.SECOND) < 2 || alarm.get(Calendar.SECOND) > 56);
            // Example: at 10:15:20 an alarm at 10:45 is stored as hour and minute only, so it is
            // 29 m 40 s away. An alarm at the current minute, 10:15, has already passed by 20 s,
            // so it counts to tomorrow and shows 23 h 59 m.
            String expected = ahead > 0 ? String.format("29 m %02d s", 60 - alarm.get(Calendar.SECOND)) : "23 h 59 m";
            alarm.add(Calendar.MINUTE, ahead);
            // Every weekday is enabled and repeat is on, so no disabled day can push the next
            // alarm past tomorrow.
            settings().edit().putBoolean("alarm", true).putBoolean("isRepeat", true).putInt("hour", alarm.get(Calendar.HOUR_OF_DAY))
                    .putInt("min", alarm.get(Calendar.MINUTE)).putBoolean("isMon", true).putBoolean("isTue", true)
                    .putBoolean("isWed", true).putBoolean("isThu", true).putBoolean("isFri", true)
                    .putBoolean("isSat", true).putBoolean("isSun", true).commit();
            // The row is rebuilt from the same activity after the preferences change, so
            // getChildView is expected to read the alarm anew each time.
            assertEquals(expected, text(activity.viewAdapter.getChildView(1, 0, false, null, null), R.id.textViewCountDown));
        }
    }

    @Test
    public void theLastUpdateIsToldInMinutesHoursOrDays() {
        pair("Basic");
        long now = System.currentTimeMillis() / 1000;
        String[] expected = {"Last update: 1 min ago", "Last update: 2 mins ago", "Last update: 3 hours ago", "Last update: 1 day ago"};
        // Ages in seconds. 30 s still reads 1 min, 150 s truncates to 2 mins, 3 h 5 s gives 3
        // hours and 1 day 100 s gives 1 day, so singular and plural units are both covered.
        long[] ages = {30, 150, 3 * 3600 + 5, 86400 + 100};
        for (int i = 0; i < ages.length; i++) {
            // LastRecordTime is stored as epoch seconds cast to int.
            settings().edit().putInt("LastRecordTime", (int) (now - ages[i])).commit();
            MyWatchActivity activity = start(MyWatchActivity.class);
            assertEquals(expected[i], text(activity, R.id.textViewUpdateDes));
        }
        // Started again with the one-day-old time left from the loop, the battery row is expected
        // to be GONE.
        assertEquals(View.GONE, start(MyWatchActivity.class).findViewById(R.id.linearLayoutBattery).getVisibility());
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is changed only around start() and restored right after, so the text
        // is built during creation and later tests keep their locale.
        java.util.Locale.setDefault(java.util.Locale.GERMAN);
        settings().edit().putInt("LastRecordTime", (int) (now - 30)).commit();
        MyWatchActivity german = start(MyWatchActivity.class);
        java.util.Locale.setDefault(locale);
        assertEquals("Last update:\nLast update 1 min ago", text(german, R.id.textViewUpdateDes));
    }

    @Test
    public void notificationSwitchesAreSavedAndTheLostFlagReachesAnImpulse() {
        Watch watch = pair("Impulse");
        NewNotificationActivity activity = start(NewNotificationActivity.class);
        ((ToggleButton) activity.findViewById(R.id.switchCalls)).setChecked(true);
        ((ToggleButton) activity.findViewById(R.id.switchSocial)).setChecked(true);
        ((ToggleButton) activity.findViewById(R.id.switchLost)).setChecked(true);
        // click() idles the main looper, so the write to the watch has run before the frames and
        // preferences are checked.
        click(activity, R.id.imageViewConfirm);
        assertEquals(Arrays.asList("340501010A455A"), watch.frames);
        assertTrue(settings().getBoolean("isCalls", false));
        assertTrue(settings().getBoolean("isSocial", false));
        // Email was never switched on, so it is saved as false; reading it with default true makes
        // a missing key fail the assertion.
        assertFalse(settings().getBoolean("isEmail", true));
        assertTrue(settings().getBoolean("isLost", false));
        // After a successful write the screen is expected to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStoredWatchTheLostFlagIsSavedAndTheWatchReportedOutOfReach() {
        pair("Impulse");
        // With USERID removed, the screen is expected to find no stored watch to write to.
        settings().edit().remove("USERID").commit();
        NewNotificationActivity activity = start(NewNotificationActivity.class);
        ((ToggleButton) activity.findViewById(R.id.switchLost)).setChecked(true);
        click(activity, R.id.imageViewConfirm);
        assertTrue(settings().getBoolean("isLost", false));
        // Instead of finishing, the screen is expected to show an AlertDialog and stay open, while
        // isLost has already been saved.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theButtonFunctionIsWrittenToTheWatchAndStored() {
        Watch watch = pair("Impulse");
        IMPSpecialSettingActivity activity = start(IMPSpecialSettingActivity.class);
        click(activity, R.id.buttonSet);
        assertEquals(Arrays.asList("CA02035A"), watch.frames);
        assertEquals(BLEService.PICTURE, settings().getInt("commandMode", 0));
        // Once the write is done, the label is expected to return to the function_select string.
        assertEquals(activity.getString(R.string.function_select), text(activity, R.id.textViewSet));
    }

    @Test
    public void theButtonFunctionScreenRetriesOnceThenReportsAWatchOutOfReach() {
        pair("Impulse");
        // Pointing the stored device at a MAC other than the installed stub's leaves the write
        // unanswered.
        setMac("C0:FF:EE:00:00:99");
        IMPSpecialSettingActivity activity = start(IMPSpecialSettingActivity.class);
        click(activity, R.id.buttonSet);
        // No dialog is expected at 10 s, which matches one retry after the first wait; the
        // out-of-reach dialog is expected only after a further 10 s.
        idleFor(10000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        idleFor(10000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // commandMode is read with default 0, so 0 means nothing was stored after the failed
        // write.
        assertEquals(0, settings().getInt("commandMode", 0));
    }

    @Test
    public void helpOpensEachOfItsScreens() {
        pair("Basic");
        NewHelpActivity activity = start(NewHelpActivity.class);
        int[] rows = {R.id.relativeLayoutService, R.id.relativeLayoutInstruction, R.id.relativeLayoutChange,
                R.id.relativeLayoutReset, R.id.relativeLayoutTerms};
        Class<?>[] screens = {ServiceActivity.class, InstructionActivity.class, ChangeWatchActivity.class,
                ResetActivity.class, TermOfUseActivity.class};
        // Each row is clicked, the started intent must name its screen, and that screen is then
        // started from the intent, so every target must also build without error.
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            Intent intent = next(activity);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // asSubclass turns the Class<?> into a Class of Activity, as the generic start helper
            // requires.
            start(screens[i].asSubclass(android.app.Activity.class), intent);
        }
    }

    @Test
    public void theFirmwareRowPicksTheUpdateByModelAndVersion() {
        pair("Basic");
        // Each row gives the model, the stored watchversion and the screen expected next. For
        // example, Revolution with OBOE-V01A expects DfuActivityREV, while OBOE-V02A and
        // lower-case oboe-v01b expect FirmwareDoneActivity; a null version and the model Other
        // also expect FirmwareDoneActivity.
        String[][] cases = {
                {"Basic", null, FirmwareDoneActivity.class.getName()},
                {"Basic", "AcmeWatch-V02A", DfuActivity.class.getName()},
                {"Revolution", "oboe-v01b", FirmwareDoneActivity.class.getName()},
                {"Revolution", "OBOE-V01A", DfuActivityREV.class.getName()},
                {"Revolution", "OBOE-V02A", FirmwareDoneActivity.class.getName()},
                {"Impulse", "TRIO-V07Z", DfuActivityIMP.class.getName()},
                {"Impulse", "TRIO-V10A", FirmwareDoneActivity.class.getName()},
                {"Other", "TRIO-V01A", FirmwareDoneActivity.class.getName()},
        };
        for (String[] c : cases) {
            settings().edit().putString("Product", c[0]).putString("watchversion", c[1]).commit();
            NewHelpActivity activity = start(NewHelpActivity.class);
            click(activity, R.id.relativeLayoutFirmware);
            // The model and version form the failure message, naming the row that broke.
            assertEquals(c[0] + " " + c[1], c[2], next(activity).getComponent().getClassName());
        }
    }

    @Test
    public void theSupportScreenGreetsTheUserAndOffersMailAndTheWebsite() {
        pair("Basic");
        SQLiteDatabase db = new MyDBHelper(context()).getWritableDatabase();
        ContentValues name = new ContentValues();
        // A comma in the stored name is expected to show as a space in the greeting.
        name.put("userName", "Ada,Lovelace");
        db.update("spectre_user", name, null, null);
        db.close();
        ServiceActivity activity = start(ServiceActivity.class);
        assertEquals("Hi Ada Lovelace", text(activity, R.id.textViewHi));
        click(activity, R.id.imageViewFeedback);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so it is
        // read out from there.
        Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@watchmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(activity, R.id.imageViewWebsite);
        // The website image is expected to open a view intent.
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
    }

    @Test
    public void beforePairingTheSupportScreenGreetsWithoutAName() {
        // No pairing runs here, so no name is stored and the greeting is expected to be just Hi
        // and a space.
        assertEquals("Hi ", text(start(ServiceActivity.class), R.id.textViewHi));
    }
}
