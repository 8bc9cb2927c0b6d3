/*
 * Runs the app under Robolectric through PhoneHost against a BackendServer started for each test,
 * and checks what reaches the backend, the debug log file and the notification shade. Every test
 * starts with READ_PHONE_STATE granted and the "start" call made. signIn stores a token and the
 * backend URL. finishCall plays ringing, off-hook and idle states, then moves the host clock on.
 * Uploads arrive asynchronously, so await polls until they appear, while their absence is checked
 * by a short sleep and then a count.
 */
package com.example.calllog_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.provider.CallLog;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import app.calllog.CallLogPrefs;
import app.upload.CallSession;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

// Call log reconcile, upload, assigned numbers and the watchdog, against the backend stand-in.
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * A phone account component name; the reconcile test expects sourceApp to be its part before
     * the slash, com.android.phone.
     */
    private static final String COMPONENT = "com.android.phone/com.android.services.telephony.TelephonyConnectionService";
    private final PhoneHost host = new PhoneHost();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, so each test gets a fresh server with no recorded calls;
        // tearDown stops it.
        backend = BackendServer.start(0);
        host.grant("READ_PHONE_STATE");
        host.call("start", null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void signIn() {
        host.call("updateAuth", Map.of("token", "tok", "baseUrl", backend.url() + "/"));
    }

    private String log() throws Exception {
        return Files.readString(new File(host.app.getFilesDir(), "callrec_debug.log").toPath());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds; the final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private CallSession finishCall(String number) {
        host.phone("RINGING", number);
        CallSession call = host.service().activeCall;
        host.phone("OFFHOOK", number);
        host.phone("IDLE", "");
        host.advance(2000);
        return call;
    }

    @Test
    public void finishedCallReachesTheBackendWithTheStoredToken() throws Exception {
        signIn();
        CallSession call = finishCall("+15550100");
        await(() -> backend.calls().size() == 1);
        assertEquals("tok", backend.calls().get(0).token());
        JSONObject body = new JSONObject(backend.calls().get(0).body());
        assertEquals(call.callId, body.getString("callId"));
        assertEquals("IN", body.getString("direction"));
    }

    @Test
    public void noBaseUrlSendsNothing() throws Exception {
        finishCall("+15550100");
        // Gives any stray upload time to arrive, since a count of zero taken at once would pass
        // before an asynchronous post.
        Thread.sleep(300);
        assertEquals(0, backend.calls().size());
        assertTrue(log().contains("upload_skipped"));
    }

    @Test
    public void reconcileTakesTheCallLogRowAndUploadsOnlyOnChange() throws Exception {
        signIn();
        CallSession call = finishCall("+1 555 0100");
        // Three rows: an outgoing one at the exact start with 99 s, an incoming one 500 ms earlier
        // with 42 s and COMPONENT, and one for another number ten minutes back; the asserts below
        // show the incoming row near the start is chosen, while the body keeps the number as the
        // phone reported it.
        host.writeCallLog("", CallLog.Calls.OUTGOING_TYPE, call.startTime, 99, null);
        host.writeCallLog("", CallLog.Calls.INCOMING_TYPE, call.startTime - 500, 42, COMPONENT);
        host.writeCallLog("+15550199", CallLog.Calls.INCOMING_TYPE, call.startTime - 600_000, 7, null);
        host.advance(3000);
        await(() -> backend.calls().size() == 2);
        JSONObject body = new JSONObject(backend.calls().get(1).body());
        assertEquals(42, body.getInt("durationSeconds"));
        assertEquals("com.android.phone", body.getString("sourceApp"));
        assertEquals("+1 555 0100", body.getString("number"));

        // Another minute of host time with the call log unchanged must bring no third upload.
        host.advance(60_000);
        Thread.sleep(300);
        assertEquals(2, backend.calls().size());
    }

    @Test
    public void unreadableCallLogIsLogged() throws Exception {
        // Clears the providers registered with Robolectric, so the call log query fails and the
        // reconcile logs its error with delay=3000.
        ShadowContentResolver.reset();
        CallSession call = finishCall("+15550100");
        host.advance(3000);
        assertTrue(log().contains("CALLLOG_RECONCILE_ERROR callId=" + call.callId + " delay=3000"));
    }

    @Test
    public void assignedNumbersAreNotifiedOnce() throws Exception {
        backend.assign("tok", "+15550199");
        backend.assign("other", "+15550111");
        signIn();
        // A minute of host time lets the assigned-numbers check run.
        host.advance(60_000);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).size() == 2);
        assertEquals(Boolean.TRUE, CallLogPrefs.prefs(host.app).getStringSet("assigned_notified", null)
                .contains("+15550199"));
        host.advance(60_000);
        Thread.sleep(300);
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void watchdogFinalizesACallWhoseHangUpWasMissed() throws Exception {
        host.phone("OFFHOOK", "+15550100");
        CallSession call = host.service().activeCall;
        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // Unregisters the app's telephony callback so the IDLE state set below is never delivered,
        // which plays a missed hang-up that only the watchdog can notice.
        telephony.unregisterTelephonyCallback((TelephonyCallback) shadowOf(telephony).getLastTelephonyCallback());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.advance(7000);
        assertNull(host.service().activeCall);
        assertTrue(log().contains("watchdog_idle callId=" + call.callId));
        // OUT because the call was first seen off-hook, with no ringing before it.
        assertTrue(log().contains("callId=" + call.callId + " number=+15550100 direction=OUT finalized"));
    }
}
