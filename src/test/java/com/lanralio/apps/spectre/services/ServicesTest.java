/*
 * Robolectric tests of the background services. linked pairs an Impulse and waits until BLEService
 * holds a steady link; the tests then check what the Watch receives for button presses, calls and
 * notifications. They also cover the order of queued events, retries against an unreachable
 * address, and the end of BLEService's timer and thread. post and ring fake the two system inputs:
 * a posted notification and a ringing-phone broadcast.
 */
package com.lanralio.apps.spectre.services;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lanralio.apps.spectre.newactivities2.PhotoFromServiceActivity;
import com.lanralio.apps.spectre.newactivities2.musicplayer.NowplayingActivity;
import com.lanralio.apps.spectre.stubs.Watch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.lanralio.apps.spectre.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Set by linked and by the restart test; it stays null in tests that start no BLEService
     * through them, so the cleanup skips those tests.
     */
    private static BLEService service;

    /** The process ends with the test, and BLEService's check timer with it. */
    @After
    public void endProcess() {
        if (service != null) {
            service.checkConnectTimer.cancel();
            service = null;
        }
    }

    private static boolean ended(java.util.Timer timer, Thread thread) throws InterruptedException {
        // Waits up to one second for the thread; returns true only when the timer is cancelled and
        // the thread has ended.
        thread.join(1000);
        return cancelled(timer) && !thread.isAlive();
    }

    /** An Impulse is paired and BLEService has found it on its check tick and linked to it. */
    private static Watch linked() throws InterruptedException {
        Watch watch = pair("Impulse");
        service = Robolectric.buildService(BLEService.class, new Intent()).create().startCommand(0, 1).get();
        Robolectric.buildService(BLENotificationService.class, new Intent()).create().startCommand(0, 1);
        // The check tick comes after 12 s; its scan runs on a thread of its own, and a match
        // retrieves the watch once more: wait until the link has stayed up a while.
        for (int i = 0, up = 0; i < 40 && up < 3; i++) {
            Thread.sleep(500);
            idle();
            up = BLEService.isBleServiceConnect() ? up + 1 : 0;
        }
        assertTrue(BLEService.isBleServiceConnect());
        return watch;
    }

    /** The button's function as the special settings screen stores it, which BLEService reads back on its ticks. */
    private static void chooseFunction(int mode) {
        BLEService.commandMode = mode;
        // The static field takes effect at once, and the stored value is what later ticks read
        // back.
        settings().edit().putInt("commandMode", mode).commit();
    }

    private static void post(String packageName) {
        StatusBarNotification notification = new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                new Notification(), UserHandle.getUserHandleForUid(0), null, 0);
        // A new NotificationMonitorService handles each post; only the package name changes
        // between calls.
        Robolectric.buildService(NotificationMonitorService.class).create().get().onNotificationPosted(notification);
        idle();
    }

    private static void ring() {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        context().sendBroadcast(intent);
        idle();
    }

    @Test
    public void theWatchsButtonRingsTakesAPictureOrControlsTheMusic() throws InterruptedException {
        Watch watch = linked();
        chooseFunction(BLEService.FINDDEVICE);
        watch.press(1);
        idle();
        // FINDDEVICE starts the ringtone at once, and the ringing stops within 6 s.
        assertTrue(BLEService.ringtone.isPlaying());
        idleFor(6000);
        assertFalse(BLEService.ringtone.isPlaying());

        chooseFunction(BLEService.PICTURE);
        watch.press(1);
        idle();
        Intent photo = shadowOf(context()).getNextStartedActivity();
        assertEquals(PhotoFromServiceActivity.class.getName(), photo.getComponent().getClassName());
        PhotoFromServiceActivity activity = Robolectric.buildActivity(PhotoFromServiceActivity.class, photo).setup().get();
        // PICTURE ends in a camera capture request made by the photo screen.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        chooseFunction(BLEService.MUSIC);
        watch.press(1);
        idle();
        Intent music = shadowOf(context()).getNextStartedActivity();
        assertEquals(NowplayingActivity.class.getName(), music.getComponent().getClassName());
        NowplayingActivity player = Robolectric.buildActivity(NowplayingActivity.class, music).setup().get();
        // With the music screen open, button 2 dispatches a media-next key, and the stored
        // PressButton flag is cleared.
        watch.press(2);
        idle();
        idleFor(500);
        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertFalse(settings().getBoolean("PressButton", true));
    }

    @Test
    public void anIncomingCallReachesTheWatchBehindItsSwitch() throws InterruptedException {
        Watch watch = linked();
        ring();
        // With isCalls off, the call sends nothing.
        assertTrue(watch.frames.isEmpty());
        settings().edit().putBoolean("isCalls", true).commit();
        ring();
        assertEquals(Arrays.asList("70058F001E225A"), watch.frames);
        // Once the call is sent, the pending haveCall flag is cleared.
        assertFalse(settings().getBoolean("haveCall", true));
    }

    @Test
    public void socialAndMailNotificationsReachTheWatchBehindTheirSwitches() throws InterruptedException {
        Watch watch = linked();
        post("com.whatsapp");
        post("com.google.android.gm");
        assertTrue(watch.frames.isEmpty());
        settings().edit().putBoolean("isSocial", true).putBoolean("isEmail", true)
                .putBoolean("isVibration", false).commit();
        post("com.whatsapp");
        post("com.google.android.gm");
        // A package outside the social and mail lists sends nothing, so three posts give two
        // frames.
        post("com.example.other");
        assertEquals(Arrays.asList("70052FFF1EC15A", "70051FFF1EB15A"), watch.frames);
    }

    @Test
    public void pendingEventsGoOutCallFirstThenSmsThenSocialOnOneLink() throws InterruptedException {
        Watch watch = linked();
        // While isSendingBLE is set, the notification and the SMS are only held. Clearing the flag
        // before the call lets everything pending go out, and the frames arrive call first
        // although the call came last.
        BLENotificationService.isSendingBLE = true;
        BLENotificationService service = BLENotificationService.bLENotificationService;
        service.receiveNotification();
        service.receiveSMS();
        BLENotificationService.isSendingBLE = false;
        service.receiveCall();
        idle();
        assertEquals(Arrays.asList("70058F001E225A", "70059FFF1E315A", "7005AFFF1E415A"), watch.frames);
    }

    @Test
    public void aNotificationIsRetriedThreeTimesBeforeTheLinkIsDropped() throws InterruptedException {
        Watch watch = linked();
        setMac("C0:FF:EE:00:00:99");
        settings().edit().putBoolean("isSocial", true).commit();
        post("com.whatsapp");
        // With the address unreachable, the flag stays set through three 10 s retry waits and
        // clears only after the fourth, with no frame delivered.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertTrue(BLENotificationService.isSendingBLE);
            idleFor(10000);
        }
        assertTrue(BLENotificationService.isSendingBLE);
        idleFor(10000);
        assertFalse(BLENotificationService.isSendingBLE);
        assertTrue(watch.frames.isEmpty());
    }

    @Test
    public void aSecondStartReplacesTheLinkChecksAndTheEndOfTheServiceStopsThem() throws InterruptedException {
        pair("Impulse");
        org.robolectric.android.controller.ServiceController<BLEService> controller =
                Robolectric.buildService(BLEService.class, new Intent()).create().startCommand(0, 1);
        service = controller.get();
        java.util.Timer firstTimer = service.checkConnectTimer;
        Thread firstThread = service.randT;
        // A second start must end the first timer and thread, and destroy then ends their
        // replacements.
        controller.startCommand(0, 2);
        assertTrue(ended(firstTimer, firstThread));
        java.util.Timer timer = service.checkConnectTimer;
        Thread thread = service.randT;
        controller.destroy();
        assertTrue(ended(timer, thread));
    }

    @Test
    public void aRetryThatCannotStartLeavesLaterNotificationsFreeToGo() throws InterruptedException {
        linked();
        setMac("C0:FF:EE:00:00:99");
        settings().edit().putBoolean("isSocial", true).commit();
        post("com.whatsapp");
        assertTrue(BLENotificationService.isSendingBLE);
        // With Bluetooth off the retry cannot start; the flag still clears after the 10 s wait, so
        // later notifications are not held.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idleFor(10000);
        assertFalse(BLENotificationService.isSendingBLE);
    }

    @Test
    public void aCallBeforePairingIsKeptForLaterAndSendsNothing() {
        // Nothing is paired here: the call is remembered in haveCall and no send begins.
        newProcess();
        Robolectric.buildService(BLENotificationService.class, new Intent()).create().startCommand(0, 1);
        settings().edit().putBoolean("isCalls", true).commit();
        ring();
        assertTrue(settings().getBoolean("haveCall", false));
        assertFalse(BLENotificationService.isSendingBLE);
    }
}
