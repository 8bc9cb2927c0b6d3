/*
 * Checks where the prompt screen's window sits, how its buttons pass the decision to
 * CallMonitorService, and the two ways it closes by itself.
 */
package com.example.calllog_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The prompt screen the service falls back to.
@RunWith(RobolectricTestRunner.class)
public class CallTypeActivityTest {
    /**
     * setup takes the activity through create, start and resume, so its window and views are
     * ready.
     */
    private static CallTypeActivity open(String callId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallTypeActivity.class).putExtra("call_id", callId);
        return Robolectric.buildActivity(CallTypeActivity.class, intent).setup().get();
    }

    @Test
    public void opensAtTheTopAndButtonsSendTheDecision() {
        CallTypeActivity activity = open("c1");
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        View root = activity.findViewById(R.id.root);
        // The top padding is 6 dp converted to pixels and truncated, so at density 2.0 it is 12.
        assertEquals((int) (6 * activity.getResources().getDisplayMetrics().density), root.getPaddingTop());

        // A new intent with a call id replaces the current one, while one without keeps c2, which
        // the Work button then sends.
        activity.onNewIntent(new Intent().putExtra("call_id", "c2"));
        activity.onNewIntent(new Intent());
        activity.findViewById(R.id.button_work).performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(CallMonitorService.ACTION_DECISION, start.getAction());
        assertEquals("c2", start.getStringExtra("call_id"));
        assertTrue(start.getBooleanExtra("is_work", false));
        // The decision goes out twice, as a service start and as a broadcast, and the screen then
        // finishes.
        assertEquals(CallMonitorService.ACTION_DECISION, shadowOf(activity).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());

        CallTypeActivity other = open("c3");
        other.findViewById(R.id.button_personal).performClick();
        // The default of true makes this fail unless Personal explicitly sends is_work false.
        assertFalse(shadowOf(other).getNextStartedService().getBooleanExtra("is_work", true));
    }

    @Test
    public void closesOnDismissAndAfterTwoMinutes() {
        CallTypeActivity dismissed = open("c1");
        // The dismiss broadcast is limited to the app's own package, and idling the main looper
        // delivers it.
        dismissed.sendBroadcast(new Intent(CallMonitorService.ACTION_DISMISS_PROMPT).setPackage(dismissed.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed.isFinishing());

        CallTypeActivity waiting = open("c2");
        // At 119 seconds the screen is still open; one more second reaches the two-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(waiting.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waiting.isFinishing());
    }
}
