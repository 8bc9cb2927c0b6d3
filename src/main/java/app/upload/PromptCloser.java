package app.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.calllog_app.CallTypeActivity;

// Closes the call type prompt: as its two-minute timeout task and as its DISMISS_PROMPT receiver.
public final class PromptCloser extends BroadcastReceiver implements Runnable {
    public final CallTypeActivity activity;

    public PromptCloser(CallTypeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
