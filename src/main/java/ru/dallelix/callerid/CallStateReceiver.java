/*
 * Turns phone-state broadcasts into calls on OverlayController and CallPresenter. Idle ends the
 * call UI, offhook reports an answered call, and ringing with a number is passed on together with
 * the time it was received. Ringing without a number is never handled here.
 */
package ru.dallelix.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

/**
 * Принимает {@link TelephonyManager#ACTION_PHONE_STATE_CHANGED} и передаёт события
 * оверлею и {@link CallPresenter}.
 */
public final class CallStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent in) {
        if (context == null || in == null) {
            return;
        }
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(in.getAction())) {
            return;
        }
        // Taken before any other work, so the presenter's total_ms includes the time spent in the
        // receiver.
        long tStartElapsed = SystemClock.elapsedRealtime();
        final String st = in.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(st)) {
            OverlayController.onCallEnded(context, "receiver_idle");
            return;
        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(st)) {
            OverlayController.onCallOffhook(context, "receiver_offhook");
            return;
        }
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(st)) {
            return;
        }
        final String num = in.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // When the number extra is empty and an overlay is already showing, the event is dropped
        // without logging.
        if (num == null || num.isEmpty()) {
            if (OverlayController.isShowing()) {
                return;
            }
            // A warning is logged only when neither the call-screening role nor call-log
            // permission is held.
            if (!PermissionsHelper.isCallScreeningRoleHeld(context)
                    && !PermissionsHelper.hasCallLogPermission(context)) {
                DiagLog.logAsync(context, "RECEIVER_NO_NUMBER", "warn", "", 0,
                        -1, -1, "NO_SCREENING_ROLE_AND_NO_READ_CALL_LOG",
                        DiagLog.buildStateSnapshot(context));
            }
            return;
        }
        CallPresenter.handleIncoming(context, num, "receiver_ringing", tStartElapsed);
    }
}
