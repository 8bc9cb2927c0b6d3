/*
 * Forwards call state changes from the TelephonyCallback API to the monitor service, passing a
 * null number because this callback supplies none.
 */
package app.upload;

import android.telephony.TelephonyCallback;

import com.example.calllog_app.CallMonitorService;

public final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    public final CallMonitorService service;

    public CallStateCallback(CallMonitorService service) {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state) {
        service.onPhoneState(state, null);
    }
}
