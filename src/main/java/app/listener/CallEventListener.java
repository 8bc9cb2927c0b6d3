package app.listener;

import app.calllog.CallLogEntry;

/**
 * Callback pair; both methods receive the affected CallLogEntry.
 */
public interface CallEventListener {
    void onEvent(CallLogEntry log);

    void onUpdate(CallLogEntry log);
}
