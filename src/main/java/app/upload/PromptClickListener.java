/*
 * Click handler for the overlay prompt's buttons that applies a decision, through the monitor
 * service, to the call id of the session captured at construction.
 */
package app.upload;

import android.view.View;

import com.example.calllog_app.CallMonitorService;

// kind 0 applies the decision with false, any other kind with true.
public final class PromptClickListener implements View.OnClickListener {
    public final int kind;
    public final CallMonitorService service;
    public final CallSession session;

    public PromptClickListener(CallMonitorService service, CallSession session, int kind) {
        this.kind = kind;
        this.service = service;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
        CallMonitorService service = this.service;
        CallSession session = this.session;
        // Only the session's callId is passed on, so the decision names the call this listener was
        // built for, not whatever call is active when the click happens.
        service.applyDecision(session.callId, false);
                break;
            }
            default: {
        CallMonitorService service = this.service;
        CallSession session = this.session;
        service.applyDecision(session.callId, true);
                break;
            }
        }
    }
}
