/*
 * Stand-in for the phone's audio: RingtoneManager gives no ringtone under Robolectric, since
 * there is no media provider. Registered in robolectric.properties, this shadow hands out a
 * ringtone whose play and stop PhoneRingtone tracks.
 */
package com.lanralio.apps.spectre.stubs;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class PhoneRingtoneManager {
    @Implementation
    protected static Ringtone getRingtone(Context context, Uri uri) {
        return new Ringtone(context, false);
    }
}
