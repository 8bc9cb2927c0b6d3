package com.example.calllog_app;

import W0.d_2;

/**
 * Adds only a STABILITY constant and a fixed channel path.
 */
public final class MainActivity extends d_2 {
    public static final int STABILITY;

    public final String channelPath = "callrec/monitor";

    static {
        STABILITY = 0;
    }

    public MainActivity() {
    }
}
