package app.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// The app's preferences (auth, active call, recent calls) and small helpers around them.
public final class CallLogPrefs {
    private CallLogPrefs() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("callrec_prefs", Context.MODE_PRIVATE);
    }

    /** Trimmed, without trailing slashes, so paths can be appended with one "/". */
    public static String normalizeBaseUrl(String baseUrl) {
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static List<String> readLogLines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Starts CallMonitorService in the foreground; the service answers with startForeground. */
    public static void startService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    /** Removes the recent entry of an ended call. */
    public static void remove(Context context, String callId) {
        prefs(context).edit().remove("recent_call_" + callId).apply();
    }
}
