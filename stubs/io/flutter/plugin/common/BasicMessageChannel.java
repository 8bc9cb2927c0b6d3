// Stand-in for the Flutter engine's BasicMessageChannel (the embedding jar is not served): only its
// Reply type is used here.
package io.flutter.plugin.common;

/**
 * Not generic and without send or handlers, unlike Flutter's class.
 */
public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
