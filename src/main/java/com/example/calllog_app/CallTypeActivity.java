package com.example.calllog_app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.calllog.CallLogPrefs;
import app.calllog.channel.ActivityChannelHandler;

import app.upload.CallTypeClickListener;
import app.upload.EmptyClickListener;
import app.upload.PromptCloser;
import app.upload.ScreenWakeHelper;

/**
 * Overlay prompt that asks whether a call was work or personal and closes itself once a decision
 * is sent.
 */
public final class CallTypeActivity extends Activity {
    public static final int STABILITY;
    public String callId = "";
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PromptCloser timeoutTask = new PromptCloser(this);
    public final PromptCloser dismissReceiver = new PromptCloser(this);

    static {
        STABILITY = 0;
    }

    public CallTypeActivity() {
    }

    /**
     * The decision goes out twice, as a broadcast limited to this package and as a DECISION start
     * of CallMonitorService. Both carry the same call_id and is_work extras.
     */
    public final void sendDecision(String callId, boolean isWork) {
        Intent broadcastIntent = new Intent("com.example.calllog_app.DECISION");
        broadcastIntent.setPackage(this.getPackageName());
        broadcastIntent.putExtra("call_id", callId);
        broadcastIntent.putExtra("is_work", isWork);
        this.sendBroadcast(broadcastIntent);
        Intent serviceIntent = new Intent(this, CallMonitorService.class);
        serviceIntent.setAction("com.example.calllog_app.DECISION");
        serviceIntent.putExtra("call_id", callId);
        serviceIntent.putExtra("is_work", isWork);
        CallLogPrefs.startService(this, serviceIntent);
        this.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.work_overlay);
        Window window = this.getWindow();
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 30 the legacy layout flags are ORed in, so bits already set on the decor view
        // are kept.
        if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else if (sdkInt >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (sdkInt >= Build.VERSION_CODES.O_MR1) {
            ScreenWakeHelper.enableShowWhenLocked(this);
            ScreenWakeHelper.enableTurnScreenOn(this);
        }

        // Show-when-locked and turn-screen-on window flags are added on every API level, not only
        // below 27.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Full width with content height, pinned to the top.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        this.getWindow().setAttributes(lp);

        View root = this.findViewById(R.id.root);
        ActivityChannelHandler insetsListener = new ActivityChannelHandler(this);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        ViewCompat.requestApplyInsets(root);

        // Touches outside the window do not close the prompt.
        this.setFinishOnTouchOutside(false);

        // Runs after 120000 ms, which is two minutes. onDestroy removes it so it cannot fire after
        // the activity is gone.
        this.handler.postDelayed(this.timeoutTask, 120000L);
        IntentFilter filter = new IntentFilter("com.example.calllog_app.DISMISS_PROMPT");
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, this.dismissReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.dismissReceiver, filter);
        }

        String intentCallId = this.getIntent().getStringExtra("call_id");
        // A missing extra becomes "", so callId is never null.
        this.callId = intentCallId != null ? intentCallId : "";

        Button btnWork = this.findViewById(R.id.button_work);
        // Both buttons share one listener class, and the int argument tells them apart.
        btnWork.setOnClickListener(new CallTypeClickListener(this, 0));

        Button btnPersonal = this.findViewById(R.id.button_personal);
        btnPersonal.setOnClickListener(new CallTypeClickListener(this, 1));

        root.setOnClickListener(new EmptyClickListener());
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks(this.timeoutTask);

        try {
            // This throws if the receiver is not registered. The exception is ignored so
            // super.onDestroy still runs.
            this.unregisterReceiver(this.dismissReceiver);
        } catch (Exception e) {
            // diabaikan
        }

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        String intentCallId = intent.getStringExtra("call_id");
        // An intent without call_id keeps the current id, whereas onCreate falls back to "".
        this.callId = intentCallId != null ? intentCallId : this.callId;
    }
}
