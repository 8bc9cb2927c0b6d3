/*
 * Mutable state of one tracked call, read and changed by the monitor service and by the tasks that
 * act on it. callId and startTime are fixed at creation. Number, direction and source app may be
 * corrected from the call log, decision leaves UNKNOWN once chosen, and finalized, endTime and
 * durationSeconds are set when the call ends. equals and hashCode cover every field, so a
 * session's hash changes whenever any field is written.
 */
package app.upload;

import kotlin.jvm.internal.Intrinsics;

public final class CallSession {
    public final String callId;
    /**
     * May be null; equals and hashCode allow a null number, endTime and durationSeconds.
     */
    public String number;
    public String direction;
    public String sourceApp;
    public final long startTime;
    public CallDecision decision;
    public boolean promptShown;
    public long promptAtMs;
    public boolean ringObserved;
    public boolean finalized;
    public Long endTime;
    public Integer durationSeconds;

    public CallSession(String callId, String number, String direction, String sourceApp, long startTime,
            CallDecision decision, boolean promptShown, long promptAtMs, boolean ringObserved, boolean finalized,
            Long endTime, Integer durationSeconds) {
        this.callId = callId;
        this.number = number;
        this.direction = direction;
        this.sourceApp = sourceApp;
        this.startTime = startTime;
        this.decision = decision;
        this.promptShown = promptShown;
        this.promptAtMs = promptAtMs;
        this.ringObserved = ringObserved;
        this.finalized = finalized;
        this.endTime = endTime;
        this.durationSeconds = durationSeconds;
    }

    // Bits set in defaultsMask replace decision, ringObserved, endTime and durationSeconds with their defaults;
    // finalized is true unless bit 0x200 is set.
    public CallSession(String callId, String number, String direction, String sourceApp, long startTime,
            CallDecision decision, boolean ringObserved, Long endTime, Integer durationSeconds, int defaultsMask) {
        // For example, mask 0x20|0x200 gives decision UNKNOWN and finalized false, while
        // ringObserved, endTime and durationSeconds stay as passed. This constructor always starts
        // promptShown as false and promptAtMs as 0.
        this(callId, number, direction, sourceApp, startTime,
                (defaultsMask & 0x20) != 0 ? CallDecision.UNKNOWN : decision, false, 0L,
                (defaultsMask & 0x100) != 0 ? false : ringObserved, (defaultsMask & 0x200) == 0,
                (defaultsMask & 0x400) != 0 ? null : endTime, (defaultsMask & 0x800) != 0 ? null : durationSeconds);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallSession)) {
            return false;
        }
        CallSession other = (CallSession) o;
        if (!Intrinsics.areEqual(callId, other.callId)) {
            return false;
        }
        if (!Intrinsics.areEqual(number, other.number)) {
            return false;
        }
        if (!Intrinsics.areEqual(direction, other.direction)) {
            return false;
        }
        if (!Intrinsics.areEqual(sourceApp, other.sourceApp)) {
            return false;
        }
        if (startTime != other.startTime) {
            return false;
        }
        if (decision != other.decision) {
            return false;
        }
        if (promptShown != other.promptShown) {
            return false;
        }
        if (promptAtMs != other.promptAtMs) {
            return false;
        }
        if (ringObserved != other.ringObserved) {
            return false;
        }
        if (finalized != other.finalized) {
            return false;
        }
        if (!Intrinsics.areEqual(endTime, other.endTime)) {
            return false;
        }
        if (!Intrinsics.areEqual(durationSeconds, other.durationSeconds)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode directly on callId, direction, sourceApp and decision, so
        // hashing a session with any of these null throws NullPointerException, even though equals
        // allows nulls.
        int result = callId.hashCode() * 31;
        result = (result + (number == null ? 0 : number.hashCode())) * 31;
        result = (direction.hashCode() + result) * 31;
        result = (sourceApp.hashCode() + result) * 31;
        result = (Long.hashCode(startTime) + result) * 31;
        result = (decision.hashCode() + result) * 31;
        result = (Boolean.hashCode(promptShown) + result) * 31;
        result = (Long.hashCode(promptAtMs) + result) * 31;
        result = (Boolean.hashCode(ringObserved) + result) * 31;
        result = (Boolean.hashCode(finalized) + result) * 31;
        result = (result + (endTime == null ? 0 : endTime.hashCode())) * 31;
        return result + (durationSeconds != null ? durationSeconds.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CallSession(callId=" + callId + ", number=" + number + ", direction=" + direction
                + ", sourceApp=" + sourceApp + ", startTime=" + startTime + ", decision=" + decision
                + ", promptShown=" + promptShown + ", promptAtMs=" + promptAtMs + ", ringObserved=" + ringObserved
                + ", finalized=" + finalized + ", endTime=" + endTime + ", durationSeconds=" + durationSeconds + ")";
    }
}
