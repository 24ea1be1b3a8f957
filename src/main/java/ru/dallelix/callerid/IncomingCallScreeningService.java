/*
 * Answers every call-screening request with a response that allows the call and changes nothing,
 * and uses the callback only to hand the caller's number and a start timestamp to CallPresenter.
 * On API 29+ outgoing calls are skipped, failures are logged through DiagLog, and the reply is
 * sent from the finally block, so the system gets an answer on every path.
 */
package ru.dallelix.callerid;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.GatewayInfo;

/**
 * Триггер входящего звонка через роль "определитель номеров".
 * Звонок никогда не блокируется: ответ всегда разрешающий.
 */
public final class IncomingCallScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details details) {
        // elapsedRealtime is monotonic, so later code can use t0 to measure lookup latency without
        // being affected by wall-clock changes.
        long t0 = SystemClock.elapsedRealtime();
        CallResponse reply = new CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSilenceCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build();
        if (details == null) {
            // With null details there is no call to answer, so respondQuietly returns at once.
            respondQuietly(details, reply);
            return;
        }
        try {
            // getCallDirection exists only from API 29, so on older versions every screened call
            // is treated as incoming. This return still runs the finally block, so outgoing calls
            // get the reply too.
            if (Build.VERSION.SDK_INT >= 29 && details.getCallDirection() == Call.Details.DIRECTION_OUTGOING) {
                return; // исходящие нас не касаются
            }
            String raw = getCallerNumberCompat(details);
            CallPresenter.handleIncoming(getApplicationContext(), raw, "screening", t0);
        } catch (Throwable t) {
            // The snapshot argument is built right here, on the callback's thread, before the
            // reply goes out in finally.
            DiagLog.logAsync(getApplicationContext(), "SCREENING_ERROR", "error",
                    "", 0, -1, -1,
                    t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : ""),
                    DiagLog.buildStateSnapshot(getApplicationContext()));
        } finally {
            respondQuietly(details, reply);
        }
    }

    private void respondQuietly(Call.Details details, CallResponse reply) {
        if (details == null) return;
        // Exceptions from respondToCall are swallowed, so a failed reply never escapes
        // onScreenCall.
        try {
            respondToCall(details, reply);
        } catch (Throwable ignored) {}
    }

    /** Достаём строку номера: из handle, а при его отсутствии — из исходного адреса шлюза. */
    private String getCallerNumberCompat(Call.Details details) {
        // Returns an empty string, never null, when neither the handle nor the gateway address
        // holds a number.
        String out = "";
        Uri h = details.getHandle();
        if (h != null && h.getSchemeSpecificPart() != null) {
            out = h.getSchemeSpecificPart();
        }
        if (out.isEmpty()) {
            GatewayInfo gi = details.getGatewayInfo();
            if (gi != null && gi.getOriginalAddress() != null
                    && gi.getOriginalAddress().getSchemeSpecificPart() != null) {
                out = gi.getOriginalAddress().getSchemeSpecificPart();
            }
        }
        return out;
    }
}
