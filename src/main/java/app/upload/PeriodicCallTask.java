/*
 * Runs two repeating jobs on the monitor service's main handler, with the kind picking which one
 * this instance runs.
 */
package app.upload;

import android.os.Handler;

import com.example.calllog_app.CallMonitorService;

import logging.AppLogger;

// Reschedules itself on the service's handler: kind 0 polls assigned numbers every minute,
// any other kind runs the watchdog every five seconds.
public final class PeriodicCallTask implements Runnable {
    public final int kind;
    public final CallMonitorService service;

    public PeriodicCallTask(CallMonitorService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        CallMonitorService service = this.service;
        // The handler is read once before the work, so the repost goes to the handler that was
        // current when this run started.
        Handler local = service.mainHandler;
        try {
            CallMonitorService.pollAssignedNumbers(service);
        } catch (Exception sdkException) {
            AppLogger.log(service, "assigned_notification_poll_error "
                    + sdkException.getClass().getSimpleName() + ":" + sdkException.getMessage());
        } finally {
            // Reposting in finally keeps the loop going when a poll throws. The task never stops
            // by itself, so stopping it requires removing its callbacks from the handler.
            local.postDelayed(this, 60_000L);
        }
                break;
            }
            default: {
        CallMonitorService service = this.service;
        Handler local = service.mainHandler;
        try {
            CallMonitorService.watchdogCheck(service);
        } catch (Exception sdkException) {
            AppLogger.log(service, "watchdog_error " + sdkException.getClass().getSimpleName() + ":"
                    + sdkException.getMessage());
        } finally {
            local.postDelayed(this, 5_000L);
        }
                break;
            }
        }
    }
}
