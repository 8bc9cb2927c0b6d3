/*
 * Mirrors each message to logcat as well as to an append-only file in app storage.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Appends one timestamped line to callrec_debug.log in filesDir, the file debugGetLogs reads.
public final class AppLogger {
    private AppLogger() {
    }

    /**
     * Synchronized, so appends from different threads never interleave within the file.
     */
    public static synchronized void log(Context context, String message) {
        Log.d("callrec", message);
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "callrec_debug.log"), true)) {
            writer.write(System.currentTimeMillis() + " " + message + "\n");
        } catch (IOException e) {
            Log.e("callrec", "log write failed", e);
        }
    }
}
