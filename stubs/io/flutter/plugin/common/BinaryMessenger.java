// Stand-in for the Flutter engine's binary messenger (the embedding jar is not served). It keeps the
// handler of each channel; deliver() plays the Dart side sending a method call on a channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class keyed by channel name here; Flutter's BinaryMessenger is an interface taking
 * byte-buffer handlers.
 */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call "from Dart"; false when no handler is registered on that channel. */
    public boolean deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }
}
