package com.example.calllog_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.calllog.CallLogPrefs;

import kotlin.jvm.internal.Intrinsics;

import logging.AppLogger;

/**
 * Forwards PHONE_STATE broadcasts to CallMonitorService as PHONE_STATE_EVENT starts.
 */
public final class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");

        // A null intent or any other action is ignored.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.PHONE_STATE")) {
            return;
        }

        String state = intent.getStringExtra("state");
        if (state == null) state = "";

        String phone = intent.getStringExtra("incoming_number");
        // A missing number is forwarded as "", never null.
        if (phone == null) phone = "";

        int parsedState;
        // RINGING maps to 1, OFFHOOK to 2 and IDLE to 0. Any other or missing state gives -1 and
        // is dropped.
        switch (state) {
            case "RINGING":  parsedState = TelephonyManager.CALL_STATE_RINGING;  break;
            case "OFFHOOK":  parsedState = TelephonyManager.CALL_STATE_OFFHOOK;  break;
            case "IDLE":     parsedState = TelephonyManager.CALL_STATE_IDLE;  break;
            default:         parsedState = -1; break;
        }
        if (parsedState < 0) return;

        // A failure to start the service is logged with the exception class and message, not
        // rethrown.
        try {
            Intent serviceIntent = new Intent(context, CallMonitorService.class);
            serviceIntent.setAction("com.example.calllog_app.PHONE_STATE_EVENT");
            serviceIntent.putExtra("extra_phone_state", parsedState);
            serviceIntent.putExtra("extra_phone_number", phone);
            CallLogPrefs.startService(context, serviceIntent);

            AppLogger.log(context, "receiver_phone_state state=" + parsedState + " number=" + phone);
        } catch (Exception e) {
            AppLogger.log(
                    context,
                    "receiver_phone_state_start_failed " + e.getClass().getSimpleName() + ":" + e.getMessage()
            );
        }
    }
}
