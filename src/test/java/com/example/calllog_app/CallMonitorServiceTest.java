/*
 * Runs CallMonitorService under Robolectric through PhoneHost, which feeds phone states, advances
 * time, grants permissions and makes channel calls. Each test follows one call from its first
 * phone state to its decision. It then checks service fields, CallLogPrefs and CallLogStore
 * entries, and the debug log. The tests wait two seconds after IDLE for a hang-up to finish and
 * three seconds after ringing for a fallback prompt.
 */
package com.example.calllog_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.calllog.CallLogPrefs;
import app.upload.CallDecision;
import app.upload.CallEventTask;
import app.upload.CallSession;
import app.upload.LegacyCallStateListener;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import store.CallLogStore;

// CallMonitorService as Android runs it: phone state in, the call, the prompt, the decision.
@RunWith(RobolectricTestRunner.class)
public class CallMonitorServiceTest {
    /**
     * JUnit builds a new instance per test, so every test gets a fresh host.
     */
    private final PhoneHost host = new PhoneHost();
    private TelephonyManager telephony;

    /**
     * Every test begins with both permissions granted and the service running, so tests needing a
     * missing permission withdraw it afterwards.
     */
    @Before
    public void startMonitoring() {
        telephony = host.app.getSystemService(TelephonyManager.class);
        host.grant("READ_PHONE_STATE", "overlay");
        host.call("start", null);
    }

    /**
     * Reads the file AppLogger appends to, so tests can search it for markers or count them.
     */
    private String log() throws Exception {
        return Files.readString(new File(host.app.getFilesDir(), "callrec_debug.log").toPath());
    }

    /**
     * Ended calls awaiting a decision are kept under recent_call_ plus the call id; null means no
     * such entry.
     */
    private String recent(String callId) {
        return CallLogPrefs.prefs(host.app).getString("recent_call_" + callId, null);
    }

    @Test
    public void phoneStateArrivesFromReceiverCallbackAndLegacyListener() {
        // An unknown BUSY state and a RINGING on an unrelated action must both leave the service
        // without a call.
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", "BUSY"));
        new PhoneStateReceiver().onReceive(host.app, new Intent("other").putExtra("state", "RINGING"));
        host.settle();
        assertNull(host.service().activeCall);

        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra("state", "RINGING").putExtra("incoming_number", "+1 555 0100"));
        host.settle();
        CallSession call = host.service().activeCall;
        assertEquals("IN", call.direction);
        assertTrue(call.ringObserved);
        assertEquals("+1 555 0100", call.number);

        // An IDLE only marks the call as pending, and the call stays active until the delayed
        // finalize.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.settle();
        assertEquals(call.callId, host.service().pendingIdleCallId);

        // After the two-second wait the ringing call has ended, so an OFFHOOK from the legacy
        // listener with no ring before it opens a new outgoing call.
        host.advance(2000);
        new LegacyCallStateListener(host.service()).onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertEquals("OUT", host.service().activeCall.direction);
    }

    @Test
    public void popupIsShownOnceForTheCallAndRepeatsMakeNoSecondCall() {
        // An empty number on the first RINGING is filled in from later events, and the same
        // session and single popup are kept.
        host.phone("RINGING", "");
        CallSession call = host.service().activeCall;
        assertEquals(call.callId, host.service().overlayCallId);
        assertTrue(call.promptShown);
        host.phone("RINGING", "+15550100");
        host.phone("OFFHOOK", "+15550100");
        assertEquals(call, host.service().activeCall);
        assertEquals("+15550100", call.number);
        assertEquals(call.callId, host.service().overlayCallId);
    }

    @Test
    public void missingOverlayFallsBackToNotificationThenPromptScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        host.phone("RINGING", "+15550100");
        // Without overlay permission, the prompt notification appears three seconds after ringing
        // and no prompt screen opens.
        host.advance(3000);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(CallMonitorService.NOTIFICATION_PROMPT));
        assertNull(host.prompt);

        host.phone("IDLE", "");
        host.advance(2000);
        // Once notifications are also off, the next call falls back to the prompt screen, which
        // carries that call's id.
        shadowOf(notifications).setNotificationsEnabled(false);
        host.phone("RINGING", "+15550101");
        host.advance(3000);
        assertEquals(host.service().activeCall.callId, host.prompt.get().callId);
    }

    @Test
    public void lockedPhoneFallsBackEvenWithOverlay() {
        // A locked keyguard still lets the overlay view be created, yet the notification is posted
        // too.
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        host.phone("RINGING", "+15550100");
        assertNotNull(host.service().overlayView);
        host.advance(3000);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(CallMonitorService.NOTIFICATION_PROMPT));
    }

    @Test
    public void hangUpFinalizesOnceAndBringsThePopupBackForAnUndecidedCall() throws Exception {
        host.phone("RINGING", "+15550100");
        String callId = host.service().activeCall.callId;
        host.phone("OFFHOOK", "+15550100");
        host.phone("IDLE", "");
        // The call is rung, answered, hung up and left to wait. It is then finalized, its stored
        // active_call is removed, its flag defaults to false and the popup returns for it.
        host.advance(2000);
        assertNull(host.service().activeCall);
        assertNull(CallLogPrefs.prefs(host.app).getString("active_call", null));
        assertEquals(Boolean.FALSE, CallLogStore.lookupFlag(host.app, callId));
        assertEquals("UNKNOWN", new JSONObject(recent(callId)).getString("decision"));
        assertEquals(callId, host.service().overlayCallId);
        // split gives one more piece than there are matches, so a single finalize entry yields two
        // pieces and a count of 1.
        assertEquals(1, log().split("finalized duration").length - 1);
    }

    @Test
    public void busyLineAgainAbortsTheHangUpAndFinalizedCallIsNotFinalizedAgain() throws Exception {
        host.phone("RINGING", "+15550100");
        CallSession call = host.service().activeCall;
        host.phone("IDLE", "");
        // An OFFHOOK within two seconds of IDLE cancels the pending finalize and leaves
        // idleRunnable null.
        host.phone("OFFHOOK", "+15550100");
        host.advance(2000);
        assertEquals(call, host.service().activeCall);
        assertNull(host.service().idleRunnable);

        // Running the finalize task by hand while the line is busy only logs the abort.
        new CallEventTask(host.service(), call.callId, 0).run();
        assertTrue(log().contains("IDLE_FINALIZE_ABORT callId=" + call.callId));
        assertEquals(call, host.service().activeCall);

        // A call already flagged finalized is logged as such on hang-up and cleared, and it gets
        // no recent entry.
        call.finalized = true;
        host.phone("IDLE", "");
        host.advance(2000);
        assertTrue(log().contains("already_finalized"));
        assertNull(recent(call.callId));
        assertNull(host.service().activeCall);
    }

    @Test
    public void decisionFromTheOverlayAppliesToItsCall() {
        host.phone("RINGING", "+15550100");
        CallSession call = host.service().activeCall;
        // A decision naming another call id is ignored, and the overlay stays open.
        host.service().applyDecision("another-call", true);
        assertEquals(CallDecision.UNKNOWN, call.decision);
        assertNotNull(host.service().overlayView);

        // Tapping Personal records the decision, closes the overlay and stores personal true.
        assertTrue(host.tap("Personal"));
        assertEquals(CallDecision.PERSONAL, call.decision);
        assertNull(host.service().overlayView);
        assertEquals(Boolean.TRUE, CallLogStore.lookupFlag(host.app, call.callId));
    }

    @Test
    public void decisionFromThePromptScreenAppliesToTheEndedCall() throws Exception {
        // With both fallbacks blocked, the ended call's decision comes from the prompt screen.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.phone("RINGING", "+15550100");
        String callId = host.service().activeCall.callId;
        host.phone("IDLE", "");
        host.advance(2000);
        assertEquals(callId, host.prompt.get().callId);

        assertTrue(host.tap("Work"));
        assertNull(host.prompt);
        assertEquals("WORK", new JSONObject(recent(callId)).getString("decision"));
        assertEquals(Boolean.FALSE, CallLogStore.lookupFlag(host.app, callId));
        // A decided call is not resolved again once the late-decision delay passes, and its recent
        // entry stays.
        host.advance(CallMonitorService.LATE_DECISION_DELAY_MS);
        assertFalse(log().contains("LATE_DECISION_TIMEOUT"));
        assertNotNull(recent(callId));
    }

    @Test
    public void undecidedEndedCallCountsAsPersonalLater() throws Exception {
        host.phone("RINGING", "+15550100");
        String callId = host.service().activeCall.callId;
        host.phone("IDLE", "");
        host.advance(2000);
        assertNotNull(recent(callId));
        // An undecided call's recent entry is dropped after the delay, and the log shows it
        // resolved as PERSONAL_AUTO.
        host.advance(CallMonitorService.LATE_DECISION_DELAY_MS);
        assertNull(recent(callId));
        assertTrue(log().contains("LATE_DECISION_TIMEOUT callId=" + callId + " decision=PERSONAL_AUTO"));
    }

    @Test
    public void restartedServicePicksUpTheActiveCall() {
        host.phone("OFFHOOK", "+15550100");
        String callId = host.service().activeCall.callId;
        // After the service is destroyed and started again, the same outgoing call must still be
        // active.
        host.service.destroy();
        host.service = null;
        host.call("start", null);
        assertEquals(callId, host.service().activeCall.callId);
        assertEquals("OUT", host.service().activeCall.direction);
    }
}
