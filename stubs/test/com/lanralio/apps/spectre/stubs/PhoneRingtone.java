/*
 * Stand-in for the phone's audio (see PhoneRingtoneManager): a ringtone that only tracks whether
 * it plays.
 */
package com.lanralio.apps.spectre.stubs;

import android.media.Ringtone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ringtone.class)
public class PhoneRingtone {
    private boolean playing;

    @Implementation
    protected void play() {
        playing = true;
    }

    @Implementation
    protected void stop() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected void setStreamType(int streamType) {
    }
}
