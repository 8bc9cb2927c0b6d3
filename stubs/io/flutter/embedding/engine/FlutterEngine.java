// Stand-in for the Flutter engine (the embedding jar is not served): no Dart runs; it holds the Dart
// executor whose messenger the activity registers its channels on.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * The context is ignored and no native engine starts, unlike Flutter's.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
