/*
 * Click handler for the call type activity's buttons that sends a decision for the activity's
 * callId. One class serves both buttons, and the kind fixed at construction picks the flag.
 */
package app.upload;

import android.view.View;

import com.example.calllog_app.CallTypeActivity;

// kind 0 sends the decision with true, any other kind with false.
public final class CallTypeClickListener implements View.OnClickListener {
    public final int kind;
    public final CallTypeActivity activity;

    public CallTypeClickListener(CallTypeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
        CallTypeActivity activity = this.activity;
        // callId is read when the click happens, not at construction, so it follows the activity's
        // current field.
        activity.sendDecision(activity.callId, true);
                break;
            }
            default: {
        CallTypeActivity activity = this.activity;
        activity.sendDecision(activity.callId, false);
                break;
            }
        }
    }
}
