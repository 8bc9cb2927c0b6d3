/*
 * Holds one row read from the system call log: row id, raw number, date, duration, type and two
 * phone account fields. It is a plain value holder whose equals and hashCode cover all seven
 * fields.
 */
package app.upload;

import kotlin.jvm.internal.Intrinsics;

public final class CallLogRow {
    public final long rowId;
    public final String numberRaw;
    public final long date;
    public final int duration;
    public final int type;
    public final String accountComponent;
    public final String accountId;

    public CallLogRow(long rowId, String numberRaw, long date, int duration, int type, String accountComponent,
            String accountId) {
        this.rowId = rowId;
        this.numberRaw = numberRaw;
        this.date = date;
        this.duration = duration;
        this.type = type;
        this.accountComponent = accountComponent;
        this.accountId = accountId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallLogRow)) {
            return false;
        }
        CallLogRow other = (CallLogRow) o;
        // Fields are compared in declaration order, primitives by value and strings through the
        // null-tolerant areEqual.
        if (rowId != other.rowId) {
            return false;
        }
        if (!Intrinsics.areEqual(numberRaw, other.numberRaw)) {
            return false;
        }
        if (date != other.date) {
            return false;
        }
        if (duration != other.duration) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (!Intrinsics.areEqual(accountComponent, other.accountComponent)) {
            return false;
        }
        if (!Intrinsics.areEqual(accountId, other.accountId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash. Unlike equals, hashCode is
        // called directly on numberRaw, accountComponent and accountId, so a row with any of these
        // null throws NullPointerException here.
        int result = Long.hashCode(rowId) * 31;
        result = (numberRaw.hashCode() + result) * 31;
        result = (Long.hashCode(date) + result) * 31;
        result = (Integer.hashCode(duration) + result) * 31;
        result = (Integer.hashCode(type) + result) * 31;
        result = (accountComponent.hashCode() + result) * 31;
        return accountId.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "CallLogRow(rowId=" + rowId + ", numberRaw=" + numberRaw + ", date=" + date + ", duration=" + duration
                + ", type=" + type + ", accountComponent=" + accountComponent + ", accountId=" + accountId + ")";
    }
}
