/*
 * Carries out delayed call handling on the monitor service and picks one of three branches by
 * kind. The idle and prompt branches act only while the service's active call still has this
 * task's call id, so a task that outlives its call or is overtaken by a newer one does nothing.
 * The late-decision branch acts only when the call is no longer active, and it reads the call's
 * saved entry from call log preferences instead. All branches read and write the service's fields
 * directly, including activeCall, the pending idle markers and the overlay state.
 */
package app.upload;

import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import app.calllog.CallLogPrefs;

import com.example.calllog_app.CallMonitorService;

import kotlin.jvm.internal.Intrinsics;

import logging.AppLogger;

import org.json.JSONObject;

// Delayed call work posted by CallMonitorService: kind 0 finalizes a call that went idle,
// kind 1 forces the decision prompt fallback, any other kind resolves a late undecided call.
public final class CallEventTask implements Runnable {
    public final int kind;
    public final CallMonitorService service;
    public final String callId;

    public CallEventTask(CallMonitorService service, String callId, int kind) {
        this.kind = kind;
        this.service = service;
        this.callId = callId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        CallMonitorService service = this.service;
        String callId = this.callId;
        // The pending idle markers are cleared first, so the service sees no idle finalization
        // pending even when this run aborts below.
        service.idleRunnable = null;
        service.pendingIdleCallId = null;
        CallSession current = service.activeCall;
        if (current != null && Intrinsics.areEqual(current.callId, callId)) {
            // Defaults to idle, so a missing telephony manager or a failing getCallState lets
            // finalization go ahead.
            int stateNow = TelephonyManager.CALL_STATE_IDLE;
            try {
                TelephonyManager telephonyManager = service.telephonyManager;
                if (telephonyManager != null) {
                    stateNow = telephonyManager.getCallState();
                }
            } catch (Exception ignored) {
            }
            // If the phone has left idle by the time this runs, the session stays active and only
            // the abort is logged.
            if (stateNow != TelephonyManager.CALL_STATE_IDLE) {
                AppLogger.log(service, "IDLE_FINALIZE_ABORT callId=" + callId + " stateNow=" + stateNow);
            } else {
                service.dismissPrompt("call_end");
                // Skips finalizeCall when the session is already marked finalized, so this path
                // does not finalize it a second time.
                if (current.finalized) {
                    service.logCallEvent(1004, current, "state=IDLE already_finalized");
                } else {
                    service.logCallEvent(1004, current, "state=IDLE");
                    long endTime = System.currentTimeMillis();
                    // The finalized flag and end time are set and persisted before finalizeCall
                    // runs, so the saved session already records the end.
                    current.finalized = true;
                    current.endTime = Long.valueOf(endTime);
                    service.persistSession(current);
                    service.finalizeCall(current, endTime);
                }
                // The active call and the persisted session are cleared whether or not this run
                // did the finalizing.
                service.activeCall = null;
                service.persistSession(null);
                service.clearSessionState();
                // For a call that ended with no decision, promptShown is reset and showPopup is
                // called with false. Its recent-call entry is then removed and the persisted
                // session cleared once more.
                if (current.decision == CallDecision.UNKNOWN) {
                    service.cancelNotification();
                    current.promptShown = false;
                    service.showPopup(current, false);
                    service.removeRecent(current.callId);
                    service.persistSession(null);
                } else {
                    service.cancelNotification();
                }
                service.refreshNotification();
                AppLogger.log(service, "IDLE_FINALIZE_DONE callId=" + callId);
            }
        }
                break;
            }
            case 1: {
        CallMonitorService service = this.service;
        String callId = this.callId;
        try {
            CallSession promptSession = service.activeCall;
            if (promptSession != null && Intrinsics.areEqual(promptSession.callId, callId) && promptSession.decision == CallDecision.UNKNOWN) {
                // The overlay counts as present only when it belongs to this call and its view
                // exists.
                boolean layerPresent = Intrinsics.areEqual(service.overlayCallId, callId) && service.overlayView != null;
                // Falls back when the overlay is missing or the keyguard is locked. The
                // notification is tried first, and the prompt activity is launched only when
                // postCallTypeNotification returns false.
                if (!layerPresent || service.isKeyguardLocked()) {
                    if (!service.postCallTypeNotification(promptSession, true)) {
                        service.launchPromptActivity(callId);
                    }
                    AppLogger.log(service, "prompt_forced_fallback callId=" + callId);
                }
            }
        } catch (Exception sdkException) {
            AppLogger.log(service, "prompt_fallback_error callId=" + callId + " " + sdkException.getClass().getSimpleName() + ":" + sdkException.getMessage());
        }
                break;
            }
            default: {
        CallMonitorService service = this.service;
        String callId = this.callId;
        try {
            CallSession session = service.activeCall;
            // Runs only when this call is no longer the active one; a null active call counts as
            // not matching.
            if (!Intrinsics.areEqual(session == null ? null : session.callId, callId)) {
                SharedPreferences prefs = CallLogPrefs.prefs(service);
                String itemJson = prefs.getString("recent_call_".concat(callId), null);
                // A missing entry, or one whose decision is anything but UNKNOWN, is left alone.
                // An entry with no decision key counts as UNKNOWN through the optString default,
                // and malformed JSON throws into the catch below.
                if (itemJson != null && Intrinsics.areEqual(new JSONObject(itemJson).optString("decision", "UNKNOWN"), "UNKNOWN")) {
                    AppLogger.log(service, "LATE_DECISION_TIMEOUT callId=" + callId + " decision=PERSONAL_AUTO");
                    // Resolving the stale entry means removing it by call id and then updating the
                    // notification.
                    CallLogPrefs.remove(service, callId);
                    service.cancelNotification();
                    service.refreshNotification();
                }
            }
        } catch (Exception sdkException) {
            AppLogger.log(service, "LATE_DECISION_TIMEOUT_ERROR callId=" + callId + " " + sdkException.getClass().getSimpleName() + ":" + sdkException.getMessage());
        }
                break;
            }
        }
    }
}
