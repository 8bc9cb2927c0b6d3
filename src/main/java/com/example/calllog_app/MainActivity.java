package com.example.calllog_app;

import app.calllog.channel.ActivityChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Registers ActivityChannelHandler on the method channel channelPath when Flutter configures its
 * engine.
 */
public final class MainActivity extends FlutterActivity {
    public static final int STABILITY;

    public final String channelPath = "callrec/monitor";

    static {
        STABILITY = 0;
    }

    public MainActivity() {
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelPath)
                .setMethodCallHandler(new ActivityChannelHandler(this));
    }
}
