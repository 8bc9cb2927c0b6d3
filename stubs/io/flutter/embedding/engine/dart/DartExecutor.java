// Stand-in for the Flutter engine's DartExecutor (the embedding jar is not served): it only hands out
// the messenger the Dart side talks through.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    /**
     * Tied to no native engine, so no message reaches Dart.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
