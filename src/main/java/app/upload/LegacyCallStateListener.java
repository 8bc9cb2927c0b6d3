/*
 * Forwards PhoneStateListener call state changes to the monitor service, along with the phone
 * number this older API passes.
 */
package app.upload;

import android.telephony.PhoneStateListener;

import com.example.calllog_app.CallMonitorService;

public final class LegacyCallStateListener extends PhoneStateListener {
    public final CallMonitorService service;

    public LegacyCallStateListener(CallMonitorService service) {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String phoneNumber) {
        service.onPhoneState(state, phoneNumber);
    }
}
