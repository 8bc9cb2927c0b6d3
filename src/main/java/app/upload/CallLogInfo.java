/*
 * Holds what a system call log lookup found for one call: the number, end time and duration, plus
 * a row id, account id and source app. Equality, hashing and toString use only number, endTime and
 * durationSeconds, so two results that differ only in row id, account or source app compare equal.
 */
package app.upload;

import kotlin.jvm.internal.Intrinsics;

public final class CallLogInfo {
    public Long rowId;
    public String accountId;
    public String sourceApp;
    public String number;
    public Long endTime;
    public Integer durationSeconds;

    /**
     * Only the three compared fields are set here; rowId, accountId and sourceApp start null and
     * are assigned afterwards.
     */
    public CallLogInfo(String number, Long endTime, Integer durationSeconds) {
        this.number = number;
        this.endTime = endTime;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallLogInfo)) {
            return false;
        }
        CallLogInfo other = (CallLogInfo) o;
        if (!Intrinsics.areEqual(number, other.number)) {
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
        int result = (number == null ? 0 : number.hashCode()) * 31;
        result = (result + (endTime == null ? 0 : endTime.hashCode())) * 31;
        return result + (durationSeconds != null ? durationSeconds.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CallLogInfo(number=" + number + ", endTime=" + endTime + ", durationSeconds=" + durationSeconds + ")";
    }
}
