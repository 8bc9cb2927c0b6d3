/*
 * Connects Flutter channel calls and Android UI callbacks to native behaviour through one class,
 * where the constructor's host argument decides which role an instance can serve. As a method-call
 * handler, it casts the host to MainActivity and dispatches on the method name. It answers every
 * recognized call through result.success, packing failures into maps with ok false, a code and a
 * message rather than raising channel errors. As a window-insets listener, it pads a view below
 * the status bar. As a message-channel reply, it unwraps a nested handler to pass a handled flag
 * along. Using a role whose host has another type fails with a ClassCastException.
 */
package app.calllog.channel

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import app.calllog.CallLogPrefs
import com.example.calllog_app.CallMonitorService
import com.example.calllog_app.CallTypeActivity
import com.example.calllog_app.MainActivity
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import keyevent.KeyEventResponseHandler
import org.json.JSONException
import org.json.JSONObject

// =============================================================================
// ActivityChannelHandler
// =============================================================================
//
// One class with three roles, each working on its own host:
//   method-channel handler: host is MainActivity
//   window-insets listener: host is CallTypeActivity
//   key-event reply:        host is another ActivityChannelHandler wrapping
//                           a KeyEventResponseHandler

class ActivityChannelHandler(
    private val host: Any
) : MethodChannel.MethodCallHandler, OnApplyWindowInsetsListener, BasicMessageChannel.Reply<Any> {

    /**
     * Forwards the handled flag of a key-event reply through two casts: the host must be another
     * instance of this class, and that instance's own host must be a KeyEventResponseHandler. A
     * null reply leaves handled false. A JSON object whose handled field cannot be read as a
     * boolean also leaves it false, because the JSONException is logged and swallowed. For
     * example, {"handled": true} yields onResponse(true), while {} logs the error and yields
     * onResponse(false).
     */
    override fun reply(reply: Any?) {
        val wrapper = host as ActivityChannelHandler
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (wrapper.host as KeyEventResponseHandler).onResponse(handled)
    }

    /**
     * Replaces the top padding with the status bar height plus 6 dp and keeps the other three
     * paddings. Because the padding is replaced rather than added to, repeated inset dispatches do
     * not pile up.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val activity = host as CallTypeActivity
        val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // The dp value is scaled by density and truncated, so at density 2.75 extra is 16, from
        // 16.5, and a 63 px status bar gives a top padding of 79 px.
        val extra = (6 * activity.resources.displayMetrics.density).toInt()
        view.setPadding(view.paddingLeft, statusBarTop + extra, view.paddingRight, view.paddingBottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    /**
     * Each recognized name goes to exactly one handler. Any other name gets notImplemented, which
     * Flutter reports on the Dart side as MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = host as MainActivity
        when (call.method) {

            // =================================================================
            // PERMISSION MANAGEMENT
            // =================================================================

            "checkCriticalPermissions" -> handleCheckCriticalPermissions(activity, result)

            // =================================================================
            // SERVICE CONTROL
            // =================================================================

            "start"               -> handleStartService(activity, result)
            "stop"                -> handleStopService(activity, result)

            // =================================================================
            // DEBUG / UTILITY
            // =================================================================

            "updateAuth"          -> handleUpdateAuth(activity, call, result)
            "debugTestPopup"      -> handleDebugTestPopup(activity, result)
            "debugGetLogs"        -> handleDebugGetLogs(activity, result)
            "debugClearLogs"      -> handleDebugClearLogs(activity, result)

            // =================================================================
            // OVERLAY AND BATTERY SETTINGS
            // =================================================================

            "isOverlayGranted"    -> handleIsOverlayGranted(activity, result)
            "openOverlaySettings" -> handleOpenOverlaySettings(activity, result)
            "isBatteryOptimizationsIgnored"    -> handleIsBatteryOptimizationsIgnored(activity, result)
            "openBatteryOptimizationSettings"  -> handleOpenBatteryOptimizationSettings(activity, result)

            else                  -> result.notImplemented()
        }
    }

    // =========================================================================
    // PERMISSION HANDLERS
    // =========================================================================

    private fun handleCheckCriticalPermissions(activity: MainActivity, result: MethodChannel.Result) {
        try {
            // The permission results are separate flags, and the outer catch turns any unexpected
            // failure into all four flags false plus an error text. The map therefore always
            // carries the same four keys.
            val readPhone = ContextCompat.checkSelfPermission(activity, "android.permission.READ_PHONE_STATE") ==
                PackageManager.PERMISSION_GRANTED
            val readCallLog = ContextCompat.checkSelfPermission(activity, "android.permission.READ_CALL_LOG") ==
                PackageManager.PERMISSION_GRANTED
            // A failing canDrawOverlays only clears the overlay flag instead of reaching the outer
            // catch, which would clear every flag.
            val overlay = try {
                Settings.canDrawOverlays(activity)
            } catch (e: Exception) {
                false
            }
            // Below Android 13, the flag is fixed at true without querying the notification
            // manager.
            val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManagerCompat.from(activity).areNotificationsEnabled()
            } else true
            result.success(mapOf(
                "readPhoneState" to readPhone,
                "readCallLog" to readCallLog,
                "overlay" to overlay,
                "notifications" to notifications
            ))
        } catch (e: Exception) {
            result.success(mapOf(
                "readPhoneState" to false,
                "readCallLog" to false,
                "overlay" to false,
                "notifications" to false,
                "error" to (e.message ?: "")
            ))
        }
    }

    // =========================================================================
    // SERVICE CONTROL HANDLERS
    // =========================================================================

    private fun handleStartService(activity: MainActivity, result: MethodChannel.Result) {
        // Preconditions are checked in order, and the first failure ends the call with its own
        // code: first the activity must be resumed, then, on Android 13 and later, notifications
        // must be enabled. The START intent is built only after both checks pass.
        try {
            // Activity state
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                result.success(mapOf(
                    "ok" to false,
                    "code" to "NOT_FOREGROUND",
                    "message" to "activity_not_resumed"
                ))
                return
            }

            // Notification permission (Android 13+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // With notifications disabled, the start is refused with NOTIFICATION_DISABLED
                // before any intent is sent.
                if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    result.success(mapOf(
                        "ok" to false,
                        "code" to "NOTIFICATION_DISABLED",
                        "message" to "notifications_disabled"
                    ))
                    return
                }
            }

            // Start service; fall back to a plain start when a foreground start is refused
            val intent = Intent(activity, CallMonitorService::class.java)
                .apply { action = "com.example.calllog_app.START" }
            try {
                // If the system refuses the foreground start with
                // ForegroundServiceStartNotAllowedException, the same intent is sent again as a
                // plain startService.
                ContextCompat.startForegroundService(activity, intent)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                activity.startService(intent)
            }
            // ok true means the intent was handed to the system by one of the two calls, not that
            // the service is already running.
            result.success(mapOf("ok" to true))
        } catch (e: ForegroundServiceStartNotAllowedException) {
            // The outer catches map exception types to codes, most specific first, and
            // START_FAILED takes anything else. In every case, a null message becomes an empty
            // string.
            result.success(mapOf(
                "ok" to false,
                "code" to "FGS_NOT_ALLOWED",
                "message" to (e.message ?: "")
            ))
        } catch (e: SecurityException) {
            result.success(mapOf(
                "ok" to false,
                "code" to "SECURITY_ERROR",
                "message" to (e.message ?: "")
            ))
        } catch (e: IllegalStateException) {
            // startService can throw IllegalStateException when the app is not allowed to start a
            // background service, and the plain-start fallback above is one place this can
            // surface.
            result.success(mapOf(
                "ok" to false,
                "code" to "ILLEGAL_STATE",
                "message" to (e.message ?: "")
            ))
        } catch (e: Exception) {
            result.success(mapOf(
                "ok" to false,
                "code" to "START_FAILED",
                "message" to (e.message ?: "")
            ))
        }
    }

    /**
     * Stopping sends the STOP action through startService rather than calling stopService, which
     * leaves the shutdown to the service's handling of that action. ok true only means the intent
     * was delivered.
     */
    private fun handleStopService(activity: MainActivity, result: MethodChannel.Result) {
        try {
            val intent = Intent(activity, CallMonitorService::class.java)
                .apply { action = "com.example.calllog_app.STOP" }
            activity.startService(intent)
            result.success(mapOf("ok" to true))
        } catch (e: Exception) {
            result.success(mapOf(
                "ok" to false,
                "code" to "STOP_FAILED",
                "message" to (e.message ?: "")
            ))
        }
    }

    // =========================================================================
    // DEBUG / UTILITY HANDLERS
    // =========================================================================

    private fun handleUpdateAuth(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing argument is still written, so the stored value is replaced rather than
            // kept.
            val token = call.argument<String>("token") ?: ""
            val baseUrl = call.argument<String>("baseUrl") ?: ""
            // apply commits asynchronously, so ok true is returned before the values are
            // guaranteed to be on disk.
            CallLogPrefs.prefs(activity).edit()
                .putString("auth_token", token)
                .putString("base_url", CallLogPrefs.normalizeBaseUrl(baseUrl))
                .apply()
            result.success(mapOf("ok" to true))
        } catch (e: Exception) {
            result.success(mapOf(
                "ok" to false,
                "code" to "UPDATE_AUTH_FAILED",
                "message" to (e.message ?: "")
            ))
        }
    }

    private fun handleDebugTestPopup(activity: MainActivity, result: MethodChannel.Result) {
        try {
            val serviceIntent = Intent(activity, CallMonitorService::class.java)
                .apply { action = "com.example.calllog_app.TEST_POPUP" }
            // Unlike the start handler, this debug path skips the resume and notification checks
            // and has no plain-start fallback. Any refusal therefore comes back as
            // TEST_POPUP_FAILED.
            ContextCompat.startForegroundService(activity, serviceIntent)
            result.success(mapOf("ok" to true))
        } catch (e: Exception) {
            result.success(mapOf(
                "ok" to false,
                "code" to "TEST_POPUP_FAILED",
                "message" to (e.message ?: "")
            ))
        }
    }

    private fun handleDebugGetLogs(activity: MainActivity, result: MethodChannel.Result) {
        // Only the last 200 lines are returned
        val logs = try {
            val logFile = File(activity.filesDir, "callrec_debug.log")
            if (!logFile.exists()) emptyList()
            else CallLogPrefs.readLogLines(logFile).takeLast(200)
        } catch (e: Exception) {
            emptyList<String>()
        }
        result.success(logs)
    }

    private fun handleDebugClearLogs(activity: MainActivity, result: MethodChannel.Result) {
        // Clearing is best effort; the reply is always ok
        try {
            File(activity.filesDir, "callrec_debug.log").let { file ->
                if (file.exists()) {
                    // Opening the stream without append truncates the file, so it stays in place
                    // with no content.
                    file.outputStream().use { it.write("".toByteArray()) }
                }
            }
        } catch (e: Exception) {
        }
        result.success(mapOf("ok" to true))
    }

    // =========================================================================
    // OVERLAY AND BATTERY HANDLERS
    // =========================================================================

    private fun handleIsOverlayGranted(activity: MainActivity, result: MethodChannel.Result) {
        try {
            // Any exception is reported as false, so the caller cannot tell a denied permission
            // from a failed query.
            val granted = Settings.canDrawOverlays(activity)
            result.success(granted)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    private fun handleOpenOverlaySettings(activity: MainActivity, result: MethodChannel.Result) {
        try {
            // Opens the draw-over-apps permission screen for this package, and
            // FLAG_ACTIVITY_NEW_TASK lets it launch in its own task. ok true only means the screen
            // was started, so the caller has to query isOverlayGranted again to learn the outcome.
            val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION").apply {
                data = Uri.parse("package:" + activity.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            result.success(mapOf("ok" to true))
        } catch (e: Exception) {
            result.success(mapOf(
                "ok" to false,
                "code" to "OPEN_OVERLAY_FAILED",
                "message" to (e.message ?: "")
            ))
        }
    }

    private fun handleIsBatteryOptimizationsIgnored(activity: MainActivity, result: MethodChannel.Result) {
        try {
            // A failure to reach PowerManager or to query it reads as false, the same as not being
            // exempt.
            val pm = activity.getSystemService(Context.POWER_SERVICE)
                as PowerManager
            result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Tries the per-app exemption request first. If starting it throws, for example with
     * ActivityNotFoundException, the general battery optimization list is opened instead.
     */
    private fun handleOpenBatteryOptimizationSettings(activity: MainActivity, result: MethodChannel.Result) {
        try {
            val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").apply {
                data = Uri.parse("package:" + activity.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            result.success(mapOf("ok" to true))
        } catch (e: Exception) {
            try {
                // Fallback: open battery optimization list
                val fallbackIntent = Intent(
                    "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(fallbackIntent)
                // The extra code lets the caller tell that the general list was shown rather than
                // the per-app request.
                result.success(mapOf("ok" to true, "code" to "OPEN_BATTERY_FALLBACK"))
            } catch (fe: Exception) {
                // ok false is returned only when both launches failed, and it carries the
                // fallback's message rather than the first one.
                result.success(mapOf(
                    "ok" to false,
                    "code" to "OPEN_BATTERY_FAILED",
                    "message" to (fe.message ?: "")
                ))
            }
        }
    }
}
