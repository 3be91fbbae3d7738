/*
 * On each phone-state broadcast, sets isIncoming true for the ringing state, and false for any
 * other state or a missing extra. While the phone rings and the "isCalls" preference is on, it
 * asks the running BLENotificationService instance to report the call. If that static instance is
 * null, the resulting NullPointerException starts the service instead of forwarding this call.
 */
package com.lanralio.apps.spectre.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralio.apps.spectre.services.BLENotificationService;

/**
 * Tells BLENotificationService of an incoming call while the Calls switch is on. isIncoming is
 * true while the phone rings.
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so other classes in the process can read the ringing state without a reference to
     * the receiver.
     */
    public static boolean isIncoming = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            isIncoming = true;
            SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // The default false means no call is forwarded until the switch has been stored as on.
            if (settings.getBoolean("isCalls", false)) {
                try {
                    BLENotificationService.bLENotificationService.receiveCall();
                } catch (NullPointerException e) {
                    context.startService(new Intent(context, BLENotificationService.class));
                    Log.i("NullPointerException", e.toString());
                }
            }
        } else {
            isIncoming = false;
        }
    }
}
