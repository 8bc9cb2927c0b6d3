/*
 * Drives the callrec/monitor method channel through PhoneHost.call, checking each method's reply
 * value or map. It also checks the side effects on permissions, the service, stored settings, the
 * log file and the settings screens opened.
 */
package com.example.calllog_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import app.calllog.CallLogPrefs;
import app.calllog.channel.ActivityChannelHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.AppLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Channel callrec/monitor as MainActivity registers it.
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final PhoneHost host = new PhoneHost();

    @Test
    public void unknownMethodIsNotImplemented() {
        // Unknown methods return the NOT_IMPLEMENTED sentinel, which is checked by identity.
        assertSame(PhoneHost.NOT_IMPLEMENTED, host.call("noSuchMethod", null));
    }

    @Test
    public void checkCriticalPermissionsReportsEachFlag() {
        host.grant("READ_PHONE_STATE");
        // Only phone-state reading is granted; notifications count as enabled because nothing
        // turned them off.
        assertEquals(Map.of("readPhoneState", true, "readCallLog", false, "overlay", false, "notifications", true),
                host.call("checkCriticalPermissions", null));
    }

    @Test
    public void startNeedsResumedActivityAndNotifications() {
        // start checks the foreground activity first and notifications second; each failure
        // returns a code and starts no service.
        host.main.pause();
        assertEquals("NOT_FOREGROUND", ((Map<?, ?>) host.call("start", null)).get("code"));
        host.main.resume();
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("NOTIFICATION_DISABLED", ((Map<?, ?>) host.call("start", null)).get("code"));
        assertNull(host.service());
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(Map.of("ok", true), host.call("start", null));
        assertNotNull(host.service());
        // Success means the service runs in the foreground with a notification.
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
    }

    @Test
    public void stopEndsTheService() {
        host.call("start", null);
        // stop replies ok and leaves no service.
        assertEquals(Map.of("ok", true), host.call("stop", null));
        assertNull(host.service());
    }

    @Test
    public void updateAuthStoresTokenAndNormalizedUrl() {
        // The token is stored as given, while the URL loses its surrounding spaces and every
        // trailing slash.
        host.call("updateAuth", Map.of("token", "t1", "baseUrl", " http://127.0.0.1:9/api// "));
        assertEquals("t1", CallLogPrefs.prefs(host.app).getString("auth_token", null));
        assertEquals("http://127.0.0.1:9/api", CallLogPrefs.prefs(host.app).getString("base_url", null));
    }

    @Test
    public void debugTestPopupShowsThePopup() {
        host.grant("overlay");
        // With overlay granted, the debug popup leaves a running service showing its overlay view.
        assertEquals(Map.of("ok", true), host.call("debugTestPopup", null));
        assertNotNull(host.service().overlayView);
    }

    @Test
    public void debugLogsGiveLast200LinesAndClear() {
        for (int i = 0; i < 205; i++) {
            AppLogger.log(host.app, "line " + i);
        }
        List<?> logs = (List<?>) host.call("debugGetLogs", null);
        assertEquals(200, logs.size());
        assertTrue(logs.get(199).toString().endsWith(" line 204"));
        // Clearing empties the log but keeps the file.
        assertEquals(Map.of("ok", true), host.call("debugClearLogs", null));
        assertEquals(List.of(), host.call("debugGetLogs", null));
        assertTrue(new File(host.app.getFilesDir(), "callrec_debug.log").exists());
    }

    @Test
    public void overlayPermissionIsReadAndItsSettingsOpen() {
        assertEquals(false, host.call("isOverlayGranted", null));
        host.grant("overlay");
        assertEquals(true, host.call("isOverlayGranted", null));
        // The overlay settings screen opens for this app through a package: URI.
        assertEquals(Map.of("ok", true), host.call("openOverlaySettings", null));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", opened.getAction());
        assertEquals("package:com.example.calllog_app", opened.getDataString());
    }

    @Test
    public void batteryOptimizationsAreReadAndSettingsOpenWithFallback() {
        assertEquals(false, host.call("isBatteryOptimizationsIgnored", null));
        shadowOf(host.app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.example.calllog_app", true);
        assertEquals(true, host.call("isBatteryOptimizationsIgnored", null));
        // With activity checks off, the direct request opens at once.
        assertEquals(Map.of("ok", true), host.call("openBatteryOptimizationSettings", null));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                shadowOf(host.app).getNextStartedActivity().getAction());

        // The direct request cannot open: the list of all apps opens instead, else it fails.
        shadowOf(host.app).checkActivities(true);
        // With checks on and nothing resolving, neither screen can open.
        assertEquals("OPEN_BATTERY_FAILED", ((Map<?, ?>) host.call("openBatteryOptimizationSettings", null)).get("code"));
        Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(fallback, settings);
        // Once the all-apps list resolves, opening succeeds and the reply reports that the
        // fallback was used.
        assertEquals(Map.of("ok", true, "code", "OPEN_BATTERY_FALLBACK"),
                host.call("openBatteryOptimizationSettings", null));
    }

    @Test
    public void keyEventReplyPassesHandledOn() throws Exception {
        List<Boolean> responses = new ArrayList<>();
        // Two nested handlers still deliver each reply to the innermost callback.
        ActivityChannelHandler reply = new ActivityChannelHandler(new ActivityChannelHandler(
                (keyevent.KeyEventResponseHandler) responses::add));
        reply.reply(new JSONObject().put("handled", true));
        // A null reply and a non-boolean handled value both arrive as false.
        reply.reply(null);
        reply.reply(new JSONObject().put("handled", "no"));
        assertEquals(List.of(true, false, false), responses);
    }
}
