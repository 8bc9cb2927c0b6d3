/*
 * Single-method callback, so a lambda or method reference can implement it.
 */
package keyevent;

/**
 * Receives whether Flutter handled a key event; the host hands it in.
 */
public interface KeyEventResponseHandler {
    void onResponse(boolean handled);
}
