/*
 * Robolectric tests of the two settings screens. Each test opens an hour editor from a row and
 * feeds the chosen hours back as an activity result. It then confirms and checks the hex frames
 * the paired Watch received and the hours stored in settings afterwards. edit drives one editor
 * round trip on the caller's controller, so each call must follow a click that started an editor
 * for result. assertChecksums checks the checksum and end marker that every received frame must
 * carry, and the last test points the app at an unknown address and checks when the retry and the
 * alert happen.
 */
package com.lanralio.apps.spectre.newactivities;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.stubs.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.lanralio.apps.spectre.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Runs the editor the caller opened, sets its hours, confirms, and hands its result back. */
    private static void edit(ActivityController<? extends Activity> controller, int start, int end) {
        Activity caller = controller.get();
        // Pausing before the editor is built and resuming after the result arrives gives the
        // caller the same lifecycle it has on a device while another screen covers it.
        controller.pause();
        // Takes the request the last click made; if that click started nothing for result this is
        // null, and the next line fails.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends HoursActivity> editorClass = (Class<? extends HoursActivity>) classOf(request.intent);
        HoursActivity editor = start(editorClass, request.intent);
        ((NumberPicker) editor.findViewById(R.id.startPicker)).setValue(start);
        ((NumberPicker) editor.findViewById(R.id.endPicker)).setValue(end);
        click(editor, R.id.imageViewConfirm);
        // Confirming has to finish the editor; only then are its result code and intent the ones
        // handed to the caller.
        assertTrue(editor.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion, so callers need not declare the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Every frame ends in its checksum, the low byte of the sum before it, and 5A. */
    private static void assertChecksums(List<String> frames) {
        for (String frame : frames) {
            int sum = 0;
            // Frames are hex text, two characters per byte, and the loop stops before the last
            // four characters, the checksum byte and 5A. For AE05000000B35A the bytes AE+05 sum to
            // B3, which matches B35A.
            for (int i = 0; i < frame.length() - 4; i += 2) {
                sum += Integer.parseInt(frame.substring(i, i + 2), 16);
            }
            assertEquals(frame, String.format("%02X5A", sum & 0xFF), frame.substring(frame.length() - 4));
        }
    }

    @Test
    public void listFormEditsReachTheWatchAndAreSavedAfterIt() {
        Watch watch = pair("Impulse");
        ActivityController<NewSettingActivity> controller = Robolectric.buildActivity(NewSettingActivity.class).setup();
        NewSettingActivity activity = controller.get();
        // The listener fields are called directly with no view instead of clicking a row.
        activity.sleepClickListener.onClick(null);
        edit(controller, 22, 6);
        activity.clickTime1.onClick(null);
        edit(controller, 13, 15);
        // Edits alone store nothing; the hours are written only after confirm.
        assertEquals(0, settings().getInt("StartHour1", 0));
        click(activity, R.id.imageViewConfirm);
        assertEquals("6C070109001500925A", watch.frames.get(0));
        // The 13 and 15 given to edit appear here as 0D and 0F; the 22 and 6 appear as 16 and 06
        // in the C6 frame below.
        assertEquals("6D07010D000F00915A", watch.frames.get(1));
        assertEquals("AE05000000B35A", watch.frames.get(2));
        assertEquals("C6070116000600EA5A", watch.frames.get(3));
        assertEquals("300601000911515A", watch.frames.get(4));
        assertChecksums(watch.frames);
        assertEquals(22, settings().getInt("StartSleepHour", 0));
        assertEquals(13, settings().getInt("StartHour1", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flatFormEditsReachTheWatchAndAreSavedAfterIt() {
        Watch watch = pair("Basic");
        ActivityController<NewSettingActivity2> controller = Robolectric.buildActivity(NewSettingActivity2.class).setup();
        NewSettingActivity2 activity = controller.get();
        click(activity, R.id.child_moving2);
        edit(controller, 10, 20);
        assertEquals("10:00 - 20:00", ((TextView) activity.findViewById(R.id.child_moving2)).getText().toString());
        click(activity, R.id.child_sleep_habit);
        edit(controller, 23, 7);
        click(activity, R.id.imageViewConfirm);
        // The flat form sends four frames. Only the two that carry edited hours are compared: 10
        // and 20 as 0A and 14, and 23 and 7 as 17 and 07.
        assertEquals(4, watch.frames.size());
        assertEquals("6D07010A001400935A", watch.frames.get(1));
        assertEquals("C6070117000700EC5A", watch.frames.get(3));
        assertChecksums(watch.frames);
        assertEquals(1, settings().getInt("Moving2", 0));
        assertEquals(20, settings().getInt("EndHour1", 0));
        assertEquals(7, settings().getInt("EndSleepHour", 0));
    }

    @Test
    public void aWatchOutOfReachIsTriedOnceMoreThenReported() {
        pair("Basic");
        setMac("C0:FF:EE:00:00:99");
        NewSettingActivity activity = start(NewSettingActivity.class);
        click(activity, R.id.imageViewConfirm);
        // After one 10 s wait no alert has appeared, so the first failure is retried; the second
        // wait brings the alert, and the screen stays open.
        idleFor(10000);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        idleFor(10000);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertFalse(activity.isFinishing());
    }
}
