/*
 * Reconciles one call session against the system call log and is run after a delay from the
 * monitor service. It looks the call up and copies over any differing normalized number, source
 * app, upper-cased direction and duration. On any change it saves the session as JSON in the call
 * log store and uploads it. The duration is kept in a Ref.IntRef that the caller passes in, so
 * whatever this task writes there is visible to every other holder of the same cell.
 */
package app.upload;

import com.example.calllog_app.CallMonitorService;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import logging.AppLogger;

import store.CallLogStore;

// Updates the session from the system call log and saves and uploads it again when anything changed.
public final class CallLogReconcileTask implements Runnable {
    public final CallMonitorService service;
    public final CallSession session;
    public final long startTime;
    /**
     * Mutable duration cell; the reconciled seconds are written back into it, and its value is
     * used both for comparison and as the saved and uploaded duration.
     */
    public final Ref.IntRef durationHolder;
    /**
     * delayMs and source only label the log lines; nothing is scheduled from them here.
     */
    public final long delayMs;
    public final String source;

    public CallLogReconcileTask(CallMonitorService service, CallSession session, long startTime,
                         Ref.IntRef durationHolder, long delayMs, String source) {
        this.service = service;
        this.session = session;
        this.startTime = startTime;
        this.durationHolder = durationHolder;
        this.delayMs = delayMs;
        this.source = source;
    }

    @Override
    public final void run() {
        CallMonitorService service = this.service;
        CallSession session = this.session;
        long startTime = this.startTime;
        long delayMs = this.delayMs;
        String source = this.source;
        try {
            CallLogInfo info = service.resolveNumberFromCallLog(session, startTime);
            boolean changed = false;
            String sessionCanonical = CallMonitorService.normalizeNumber(info.number);
            // Only a non-blank normalized number that differs from the session's normalized number
            // replaces it. Comparing normalized forms keeps differences in formatting alone from
            // counting as a change, and the session stores the normalized form.
            if (!StringsKt.isBlank(sessionCanonical)
                    && !sessionCanonical.equals(CallMonitorService.normalizeNumber(session.number))) {
                session.number = sessionCanonical;
                changed = true;
            }
            String resolvedSourceApp = info.sourceApp;
            if (resolvedSourceApp != null && !StringsKt.isBlank(resolvedSourceApp) && !Intrinsics.areEqual(info.sourceApp, session.sourceApp)) {
                String sourceApp = info.sourceApp;
                if (sourceApp == null) {
                    sourceApp = session.sourceApp;
                }
                session.sourceApp = sourceApp;
                changed = true;
            }
            String oldDirection = session.direction;
            String callId = session.callId;
            Locale locale = Locale.US;
            // Locale.US keeps the upper-casing independent of the device locale. A direction of
            // "in" becomes "IN" and counts as a change, values other than IN or OUT stay as they
            // are, and a null direction throws into the catch below.
            String upperDirection = oldDirection.toUpperCase(locale);
            if (Intrinsics.areEqual(upperDirection, "IN") || Intrinsics.areEqual(upperDirection, "OUT")) {
                if (!Intrinsics.areEqual(session.direction, upperDirection)) {
                    session.direction = upperDirection;
                    changed = true;
                } else {
                    session.direction = upperDirection;
                }
            }
            Integer durationSeconds = info.durationSeconds;
            Ref.IntRef durationHolder = this.durationHolder;
            // A missing or negative duration is ignored. For example, holder 0 and log 42 sets
            // both the holder and the session to 42, and a later run that sees 42 again changes
            // nothing.
            if (durationSeconds != null && durationSeconds.intValue() >= 0 && durationSeconds.intValue() != durationHolder.element) {
                durationHolder.element = durationSeconds.intValue();
                session.durationSeconds = durationSeconds;
                changed = true;
            }
            if (changed) {
                // The stored personal flag is reused so that saving again keeps it; with no stored
                // flag, false is written.
                Boolean savedPersonal = CallLogStore.lookupFlag(service, callId);
                CallLogStore.save(service, CallMonitorService.toJson(session, startTime, durationHolder.element,
                        savedPersonal != null ? savedPersonal.booleanValue() : false));
                service.uploadCall(session, startTime, durationHolder.element);
                AppLogger.log(service, "CALLLOG_RECONCILE_APPLY callId=" + callId
                        + " duration=" + durationHolder.element
                        + " delay=" + delayMs
                        + " source=" + source);
            }
        } catch (Exception sdkException) {
            // Any failure, including in the lookup, is only logged; this run saves and uploads
            // nothing, and no retry is scheduled here.
            AppLogger.log(service, "CALLLOG_RECONCILE_ERROR callId=" + session.callId
                    + " delay=" + delayMs
                    + " " + sdkException.getClass().getSimpleName()
                    + ":" + sdkException.getMessage());
        }
    }
}
