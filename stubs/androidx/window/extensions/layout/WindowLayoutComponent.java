// Stand-in: the device's window extensions library (not served). Only the type is needed here;
// a plain phone, like this host, has no implementation of it.
package androidx.window.extensions.layout;

/**
 * Empty here; the real extensions interface declares layout listener methods.
 */
public interface WindowLayoutComponent {
}
