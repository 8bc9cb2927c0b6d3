package app.calllog;

/**
 * The entry CallEventListener reports; no member of it is read.
 */
public final class CallLogEntry {
}
