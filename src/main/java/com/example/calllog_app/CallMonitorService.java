package com.example.calllog_app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import app.calllog.CallLogPrefs;
import app.upload.CallDecision;
import app.upload.CallEventTask;
import app.upload.CallLogInfo;
import app.upload.CallLogReconcileTask;
import app.upload.CallLogRow;
import app.upload.CallSession;
import app.upload.CallStateCallback;
import app.upload.LegacyCallStateListener;
import app.upload.PeriodicCallTask;
import app.upload.PromptClickListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Ref;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.CallLogStore;

/**
 * Watches phone calls, asks after each one whether it was work or personal, keeps each ended call,
 * reconciles it with the system call log and uploads it to the backend stored by updateAuth.
 */
public final class CallMonitorService extends Service {
    public static final String ACTION_START = "com.example.calllog_app.START";
    public static final String ACTION_STOP = "com.example.calllog_app.STOP";
    public static final String ACTION_TEST_POPUP = "com.example.calllog_app.TEST_POPUP";
    public static final String ACTION_DECISION = "com.example.calllog_app.DECISION";
    public static final String ACTION_PHONE_STATE_EVENT = "com.example.calllog_app.PHONE_STATE_EVENT";
    public static final String ACTION_DISMISS_PROMPT = "com.example.calllog_app.DISMISS_PROMPT";

    static final String CHANNEL_MONITOR = "callrec_monitor";
    static final String CHANNEL_PROMPT = "callrec_prompt";
    static final int NOTIFICATION_ONGOING = 1;
    static final int NOTIFICATION_PROMPT = 2;
    static final int NOTIFICATION_ASSIGNED = 3;
    static final String KEY_ACTIVE_CALL = "active_call";
    static final String RECENT_PREFIX = "recent_call_";

    static final long IDLE_FINALIZE_DELAY_MS = 1_500L;
    static final long PROMPT_FALLBACK_DELAY_MS = 3_000L;
    static final long[] RECONCILE_DELAYS_MS = {3_000L, 15_000L, 60_000L};
    static final long LATE_DECISION_DELAY_MS = 120_000L;
    static final long CALL_LOG_WINDOW_MS = 120_000L;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TelephonyManager telephonyManager;
    public CallSession activeCall;
    public Runnable idleRunnable;
    public String pendingIdleCallId;
    public View overlayView;
    public String overlayCallId;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "callrec-net");
        thread.setDaemon(true);
        return thread;
    });
    private final PeriodicCallTask pollTask = new PeriodicCallTask(this, 0);
    private final PeriodicCallTask watchdogTask = new PeriodicCallTask(this, 1);
    private WindowManager windowManager;
    private NotificationManager notificationManager;
    private CallStateCallback callStateCallback;
    private LegacyCallStateListener legacyListener;
    private boolean monitoring;
    // The last state reported; the receiver and the listener both report each one.
    private int lastState = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = getSystemService(TelephonyManager.class);
        windowManager = getSystemService(WindowManager.class);
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_MONITOR,
                getString(R.string.channel_monitor), NotificationManager.IMPORTANCE_LOW));
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_PROMPT,
                getString(R.string.channel_prompt), NotificationManager.IMPORTANCE_HIGH));
        activeCall = restoreSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService must be answered with startForeground.
        startForeground(NOTIFICATION_ONGOING, buildOngoingNotification());
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_START.equals(action)) {
            startMonitoring();
        } else if (ACTION_STOP.equals(action)) {
            stopMonitoring();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (ACTION_TEST_POPUP.equals(action)) {
            long now = System.currentTimeMillis();
            showPopup(new CallSession("test_" + now, "", "IN", "", now, CallDecision.UNKNOWN, false, 0L, false,
                    false, null, null), false);
        } else if (ACTION_DECISION.equals(action)) {
            applyDecision(intent.getStringExtra("call_id"), intent.getBooleanExtra("is_work", false));
        } else if (ACTION_PHONE_STATE_EVENT.equals(action)) {
            onPhoneState(intent.getIntExtra("extra_phone_state", -1), intent.getStringExtra("extra_phone_number"));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopMonitoring();
        mainHandler.removeCallbacksAndMessages(null);
        removeOverlay();
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMonitoring() {
        if (monitoring) {
            return;
        }
        monitoring = true;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                callStateCallback = new CallStateCallback(this);
                telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateCallback);
            } else {
                legacyListener = new LegacyCallStateListener(this);
                telephonyManager.listen(legacyListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (SecurityException e) {
            AppLogger.log(this, "call_state_listener_failed " + e.getMessage());
        }
        mainHandler.post(pollTask);
        mainHandler.post(watchdogTask);
        AppLogger.log(this, "monitoring_started");
    }

    private void stopMonitoring() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        if (callStateCallback != null) {
            telephonyManager.unregisterTelephonyCallback(callStateCallback);
            callStateCallback = null;
        }
        if (legacyListener != null) {
            telephonyManager.listen(legacyListener, PhoneStateListener.LISTEN_NONE);
            legacyListener = null;
        }
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(watchdogTask);
        AppLogger.log(this, "monitoring_stopped");
    }

    // =========================================================================
    // CALL TRACKING
    // =========================================================================

    public void onPhoneState(int state, String number) {
        CallSession session = activeCall;
        boolean hasNumber = number != null && !number.trim().isEmpty();
        if (session != null && hasNumber && session.number.trim().isEmpty()) {
            session.number = number;
            persistSession(session);
        }
        if (state == lastState || state < 0) {
            return;
        }
        lastState = state;
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (session != null) {
                postIdle(session);
            }
            return;
        }
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && idleRunnable != null) {
            mainHandler.removeCallbacks(idleRunnable);
            idleRunnable = null;
            pendingIdleCallId = null;
        }
        if (session == null) {
            boolean ringing = state == TelephonyManager.CALL_STATE_RINGING;
            session = new CallSession(UUID.randomUUID().toString(), hasNumber ? number : "", ringing ? "IN" : "OUT",
                    "", System.currentTimeMillis(), CallDecision.UNKNOWN, false, 0L, ringing, false, null, null);
            activeCall = session;
            persistSession(session);
        }
        logCallEvent(1000 + state, session, "state=" + state);
        if (!session.promptShown) {
            showPopup(session, true);
            mainHandler.postDelayed(new CallEventTask(this, session.callId, 1), PROMPT_FALLBACK_DELAY_MS);
        }
        refreshNotification();
    }

    /** The idle path: finalizing waits a moment, as the line may get busy again. */
    void postIdle(CallSession session) {
        if (idleRunnable != null) {
            return;
        }
        idleRunnable = new CallEventTask(this, session.callId, 0);
        pendingIdleCallId = session.callId;
        mainHandler.postDelayed(idleRunnable, IDLE_FINALIZE_DELAY_MS);
        logCallEvent(1003, session, "state=IDLE pending");
    }

    public static void watchdogCheck(CallMonitorService service) {
        CallSession session = service.activeCall;
        if (session == null || service.idleRunnable != null || service.telephonyManager == null) {
            return;
        }
        if (service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            AppLogger.log(service, "watchdog_idle callId=" + session.callId);
            service.lastState = TelephonyManager.CALL_STATE_IDLE;
            service.postIdle(session);
        }
    }

    public void finalizeCall(CallSession session, long endTime) {
        int duration = (int) Math.max(0L, (endTime - session.startTime) / 1000L);
        session.endTime = endTime;
        session.durationSeconds = duration;
        JSONObject record = toJson(session, session.startTime, duration, session.decision == CallDecision.PERSONAL);
        CallLogStore.save(this, record);
        CallLogPrefs.prefs(this).edit().putString(RECENT_PREFIX + session.callId, record.toString()).apply();
        logCallEvent(1005, session, "finalized duration=" + duration);
        uploadCall(session, session.startTime, duration);
        Ref.IntRef durationHolder = new Ref.IntRef();
        durationHolder.element = duration;
        for (long delay : RECONCILE_DELAYS_MS) {
            mainHandler.postDelayed(new CallLogReconcileTask(this, session, session.startTime, durationHolder, delay,
                    "finalize"), delay);
        }
        mainHandler.postDelayed(new CallEventTask(this, session.callId, 2), LATE_DECISION_DELAY_MS);
    }

    public void applyDecision(String callId, boolean isWork) {
        CallDecision decision = isWork ? CallDecision.WORK : CallDecision.PERSONAL;
        CallSession session = activeCall;
        if (session != null && session.callId.equals(callId)) {
            session.decision = decision;
            persistSession(session);
            CallLogStore.save(this, toJson(session, session.startTime, 0, !isWork));
        } else {
            SharedPreferences prefs = CallLogPrefs.prefs(this);
            String json = prefs.getString(RECENT_PREFIX + callId, null);
            if (json != null) {
                try {
                    JSONObject record = new JSONObject(json).put("decision", decision.name()).put("personal", !isWork);
                    prefs.edit().putString(RECENT_PREFIX + callId, record.toString()).apply();
                    CallLogStore.save(this, record);
                } catch (JSONException e) {
                    AppLogger.log(this, "decision_error callId=" + callId + " " + e.getMessage());
                }
            }
        }
        AppLogger.log(this, "DECISION callId=" + callId + " decision=" + decision);
        // An overlay that shows another call stays up.
        if (overlayView == null || callId.equals(overlayCallId)) {
            dismissPrompt("decision");
            cancelNotification();
        }
        refreshNotification();
    }

    /** Drops a decided call's recent entry; an undecided one stays there for the late decision. */
    public void removeRecent(String callId) {
        String json = CallLogPrefs.prefs(this).getString(RECENT_PREFIX + callId, null);
        if (json != null && !json.contains("\"decision\":\"UNKNOWN\"")) {
            CallLogPrefs.remove(this, callId);
        }
    }

    public void persistSession(CallSession session) {
        SharedPreferences.Editor editor = CallLogPrefs.prefs(this).edit();
        if (session == null) {
            editor.remove(KEY_ACTIVE_CALL);
        } else {
            int duration = session.durationSeconds == null ? 0 : session.durationSeconds;
            editor.putString(KEY_ACTIVE_CALL, toJson(session, session.startTime, duration,
                    session.decision == CallDecision.PERSONAL).toString());
        }
        editor.apply();
    }

    // A call that was active when the service went away; ended ones carry their end time.
    private CallSession restoreSession() {
        String json = CallLogPrefs.prefs(this).getString(KEY_ACTIVE_CALL, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject record = new JSONObject(json);
            String direction = record.getString("direction");
            Long endTime = record.isNull("endTime") ? null : record.getLong("endTime");
            return new CallSession(record.getString("callId"), record.getString("number"), direction,
                    record.getString("sourceApp"), record.getLong("startTime"),
                    CallDecision.valueOf(record.getString("decision")), false, 0L, "IN".equals(direction),
                    endTime != null, endTime, null);
        } catch (Exception e) {
            AppLogger.log(this, "restore_session_error " + e.getMessage());
            return null;
        }
    }

    public void clearSessionState() {
        // No state of the ended call counts for the next one.
        lastState = -1;
    }

    public void logCallEvent(int code, CallSession session, String detail) {
        AppLogger.log(this, "CALL_EVENT " + code + " callId=" + session.callId + " number=" + session.number
                + " direction=" + session.direction + " " + detail);
    }

    public static JSONObject toJson(CallSession session, long startTime, int durationSeconds, boolean personal) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("callId", session.callId);
        record.put("number", session.number);
        record.put("direction", session.direction);
        record.put("sourceApp", session.sourceApp);
        record.put("startTime", startTime);
        record.put("endTime", session.endTime);
        record.put("durationSeconds", durationSeconds);
        record.put("decision", session.decision.name());
        record.put("personal", personal);
        return new JSONObject(record);
    }

    /** Digits only, with a leading + kept, so formatting never counts as a different number. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        return !digits.isEmpty() && number.trim().startsWith("+") ? "+" + digits : digits;
    }

    // =========================================================================
    // PROMPT
    // =========================================================================

    public void showPopup(CallSession session, boolean duringCall) {
        session.promptShown = true;
        session.promptAtMs = System.currentTimeMillis();
        if (!Settings.canDrawOverlays(this)) {
            AppLogger.log(this, "popup_no_overlay callId=" + session.callId);
            // During a call the fallback task decides; afterwards nothing else would.
            if (!duringCall && !postCallTypeNotification(session, false)) {
                launchPromptActivity(session.callId);
            }
            return;
        }
        removeOverlay();
        View view = LayoutInflater.from(this).inflate(R.layout.work_overlay, null);
        view.findViewById(R.id.button_personal).setOnClickListener(new PromptClickListener(this, session, 0));
        view.findViewById(R.id.button_work).setOnClickListener(new PromptClickListener(this, session, 1));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        try {
            windowManager.addView(view, params);
            overlayView = view;
            overlayCallId = session.callId;
            AppLogger.log(this, "popup_shown callId=" + session.callId);
        } catch (RuntimeException e) {
            AppLogger.log(this, "popup_error callId=" + session.callId + " " + e.getMessage());
        }
    }

    private void removeOverlay() {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
            overlayCallId = null;
        }
    }

    public void dismissPrompt(String reason) {
        removeOverlay();
        sendBroadcast(new Intent(ACTION_DISMISS_PROMPT).setPackage(getPackageName()));
        AppLogger.log(this, "prompt_dismissed reason=" + reason);
    }

    private Intent promptIntent(String callId) {
        return new Intent(this, CallTypeActivity.class).putExtra("call_id", callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public boolean postCallTypeNotification(CallSession session, boolean duringCall) {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return false;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, promptIntent(session.callId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(NOTIFICATION_PROMPT, new Notification.Builder(this, CHANNEL_PROMPT)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(getString(R.string.prompt_title))
                .setContentText(getString(duringCall ? R.string.prompt_text_during : R.string.prompt_text_ended))
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setAutoCancel(true)
                .build());
        AppLogger.log(this, "prompt_notification callId=" + session.callId);
        return true;
    }

    public void launchPromptActivity(String callId) {
        startActivity(promptIntent(callId));
        AppLogger.log(this, "prompt_activity callId=" + callId);
    }

    public boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_PROMPT);
    }

    public void refreshNotification() {
        notificationManager.notify(NOTIFICATION_ONGOING, buildOngoingNotification());
    }

    private Notification buildOngoingNotification() {
        return new Notification.Builder(this, CHANNEL_MONITOR)
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(activeCall != null ? R.string.in_call : R.string.monitoring))
                .setOngoing(true)
                .build();
    }

    // =========================================================================
    // CALL LOG AND BACKEND
    // =========================================================================

    public CallLogInfo resolveNumberFromCallLog(CallSession session, long startTime) {
        String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
                CallLog.Calls.TYPE, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, CallLog.Calls.PHONE_ACCOUNT_ID};
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls.DATE + " BETWEEN ? AND ?",
                new String[]{String.valueOf(startTime - CALL_LOG_WINDOW_MS), String.valueOf(startTime + CALL_LOG_WINDOW_MS)},
                CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            throw new IllegalStateException("call_log_unavailable");
        }
        // The row of this call: same direction, started closest to it.
        CallLogRow best = null;
        try {
            while (cursor.moveToNext()) {
                CallLogRow row = new CallLogRow(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6));
                boolean outgoing = row.type == CallLog.Calls.OUTGOING_TYPE;
                if (outgoing == "OUT".equalsIgnoreCase(session.direction)
                        && (best == null || Math.abs(row.date - startTime) < Math.abs(best.date - startTime))) {
                    best = row;
                }
            }
        } finally {
            cursor.close();
        }
        if (best == null) {
            return new CallLogInfo(null, null, null);
        }
        CallLogInfo info = new CallLogInfo(best.numberRaw, best.date + best.duration * 1000L, best.duration);
        info.rowId = best.rowId;
        info.accountId = best.accountId;
        ComponentName component = best.accountComponent == null ? null
                : ComponentName.unflattenFromString(best.accountComponent);
        info.sourceApp = component == null ? null : component.getPackageName();
        return info;
    }

    public void uploadCall(CallSession session, long startTime, int durationSeconds) {
        SharedPreferences prefs = CallLogPrefs.prefs(this);
        String baseUrl = prefs.getString("base_url", "");
        if (baseUrl.isEmpty()) {
            AppLogger.log(this, "upload_skipped callId=" + session.callId + " no_base_url");
            return;
        }
        String token = prefs.getString("auth_token", "");
        Boolean personal = CallLogStore.lookupFlag(this, session.callId);
        String body = toJson(session, startTime, durationSeconds, personal != null && personal).toString();
        executor.execute(() -> {
            try {
                request("POST", baseUrl + "/calls", token, body);
                AppLogger.log(this, "upload_ok callId=" + session.callId + " duration=" + durationSeconds);
            } catch (Exception e) {
                AppLogger.log(this, "upload_error callId=" + session.callId + " " + e.getClass().getSimpleName()
                        + ":" + e.getMessage());
            }
        });
    }

    public static void pollAssignedNumbers(CallMonitorService service) {
        SharedPreferences prefs = CallLogPrefs.prefs(service);
        String baseUrl = prefs.getString("base_url", "");
        if (baseUrl.isEmpty()) {
            return;
        }
        String token = prefs.getString("auth_token", "");
        service.executor.execute(() -> {
            try {
                JSONArray numbers = new JSONObject(request("GET", baseUrl + "/assigned-numbers", token, null))
                        .getJSONArray("numbers");
                Set<String> notified = new HashSet<>(prefs.getStringSet("assigned_notified", Collections.emptySet()));
                for (int i = 0; i < numbers.length(); i++) {
                    String number = numbers.getString(i);
                    if (notified.add(number)) {
                        service.notificationManager.notify(number, NOTIFICATION_ASSIGNED,
                                new Notification.Builder(service, CHANNEL_PROMPT)
                                        .setSmallIcon(android.R.drawable.sym_call_incoming)
                                        .setContentTitle(service.getString(R.string.assigned_title))
                                        .setContentText(number)
                                        .build());
                        AppLogger.log(service, "assigned_number_notified number=" + number);
                    }
                }
                prefs.edit().putStringSet("assigned_notified", notified).apply();
            } catch (Exception e) {
                AppLogger.log(service, "assigned_notification_poll_error " + e.getClass().getSimpleName() + ":"
                        + e.getMessage());
            }
        });
    }

    private static String request(String method, String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
            }
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
