package app.upload;

import com.example.calllog_app.CallTypeActivity;

// Lets the call type prompt show over the lock screen and turn the display on.
public abstract class ScreenWakeHelper {

    /**
     * The flag stays set for the life of the activity; nothing here clears it.
     */
    public static void enableShowWhenLocked(CallTypeActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(CallTypeActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
