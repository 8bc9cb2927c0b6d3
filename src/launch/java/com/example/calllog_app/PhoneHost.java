package com.example.calllog_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import calllog.CallLogProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays the phone around the app under Robolectric, as the launcher and the tests need it: starts
 * MainActivity, delivers method calls "from Dart" on its channel, runs every service start the app
 * asks for as Android would, sends PHONE_STATE as the phone does, writes its call log, grants
 * permissions, lets time pass, and taps the prompt that is showing.
 */
public final class PhoneHost {
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    public ServiceController<CallMonitorService> service;
    public ActivityController<CallTypeActivity> prompt;
    private int startId;

    public PhoneHost() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Android permission names, or "overlay" for drawing over other apps. */
    public void grant(String... permissions) {
        for (String permission : permissions) {
            if (permission.equals("overlay")) {
                ShadowSettings.setCanDrawOverlays(true);
            } else {
                shadowOf(app).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
            }
        }
    }

    /** A method call as Dart sends it on callrec/monitor; the reply, or NOT_IMPLEMENTED. */
    public Object call(String method, Object arguments) {
        Object[] reply = new Object[1];
        main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().deliver(main.get().channelPath,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode + ": " + errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = NOT_IMPLEMENTED;
                    }
                });
        settle();
        return reply[0];
    }

    /** The phone's line changes state: the telephony listeners and the PHONE_STATE broadcast hear it. */
    public void phone(String state, String number) {
        int code = state.equals("RINGING") ? 1 : state.equals("OFFHOOK") ? 2 : 0;
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(code, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        settle();
    }

    /** A row the phone writes to its call log. */
    public void writeCallLog(String number, int type, long date, int durationSeconds, String accountComponent) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, date);
        row.put(CallLog.Calls.DURATION, durationSeconds);
        row.put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, accountComponent);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** Lets time pass on the main looper, a second at a time. */
    public void advance(long millis) {
        for (long left = millis; left > 0; left -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
            settle();
        }
    }

    /** Taps "Work" or "Personal" on the prompt screen if it shows, else on the overlay popup. */
    public boolean tap(String label) {
        View root = prompt != null ? prompt.get().getWindow().getDecorView()
                : service != null ? service.get().overlayView : null;
        int id = label.equalsIgnoreCase("Work") ? R.id.button_work : R.id.button_personal;
        Button button = root == null ? null : root.findViewById(id);
        if (button == null) {
            return false;
        }
        button.performClick();
        settle();
        return true;
    }

    public CallMonitorService service() {
        return service == null ? null : service.get();
    }

    /** Runs what is due on the main looper, the service starts and stops, and the prompt screen. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (service == null) {
                    service = Robolectric.buildService(CallMonitorService.class, start).create();
                }
                service.withIntent(start).startCommand(0, ++startId);
            }
            if (service != null && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
                service.destroy();
                service = null;
                busy = true;
            }
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(CallTypeActivity.class.getName())) {
                shadowOf(app).getNextStartedActivity();
                if (prompt == null) {
                    prompt = Robolectric.buildActivity(CallTypeActivity.class, next).setup();
                } else {
                    prompt.newIntent(next);
                }
                busy = true;
            }
            if (prompt != null && prompt.get().isFinishing()) {
                prompt.pause().stop().destroy();
                prompt = null;
                busy = true;
            }
        }
    }
}
