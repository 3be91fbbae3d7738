/*
 * Drives whichever app holds media playback by dispatching media key events, both from three
 * on-screen buttons and from watch presses. While the screen is resumed it sets
 * BLEService.music_open and polls the SPECTRE preferences every 500 ms on the main-thread handler.
 * onPause clears the flag and removes the poll, so presses are consumed only while the screen is
 * in front.
 */
package com.lanralio.apps.spectre.newactivities2.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.newactivities.ScreenActivity;
import com.lanralio.apps.spectre.services.BLEService;

/**
 * Controls the phone's music player with media keys. While it is shown, BLEService stores the
 * watch's presses as PressButton / PressCount; this screen takes each one and clears it: count 01
 * plays or pauses, 02 skips to the next track, 03 goes back.
 */
public class NowplayingActivity extends ScreenActivity {
    AudioManager audioManager;
    Handler handler = new Handler();

    public NowplayingActivity() {
        super(R.layout.activity_nowplaying);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        key(R.id.buttonPrevious, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        key(R.id.buttonPlay, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(R.id.buttonNext, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /**
     * Binds one button to one key code. keyCode is final so the anonymous listener can capture it.
     */
    private void key(int buttonId, final int keyCode) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMediaKey(keyCode);
            }
        });
    }

    void sendMediaKey(int keyCode) {
        // A media key press is sent as a down event followed by an up event, both with the same
        // code.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BLEService.music_open = true;
        // post runs the first check at once, so a press stored before the screen resumed is
        // handled without waiting 500 ms.
        handler.post(checkPress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLEService.music_open = false;
        // Removing the callback breaks the self-rescheduling loop; otherwise the runnable would
        // keep posting itself after the screen is paused.
        handler.removeCallbacks(checkPress);
    }

    private Runnable checkPress = new Runnable() {
        @Override
        public void run() {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            if (settings.getBoolean("PressButton", false)) {
                String count = settings.getString("PressCount", "");
                // Flag and count are cleared before acting, so each stored press triggers at most
                // one key. A count other than 01, 02 or 03, or a missing one, is consumed and
                // ignored.
                settings.edit().putBoolean("PressButton", false).remove("PressCount").commit();
                if (count.equals("01")) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                } else if (count.equals("02")) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                } else if (count.equals("03")) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            }
            // Rescheduled on every run, whether or not a press was found, which gives the 500 ms
            // polling interval.
            handler.postDelayed(this, 500);
        }
    };
}
