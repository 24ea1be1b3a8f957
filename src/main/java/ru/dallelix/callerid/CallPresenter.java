/*
 * Handles an incoming number from start to finish. It drops empty, logged-out, unrecognized and
 * stale ringing events and suppresses repeated events for the same number. Otherwise it looks the
 * client up in CallerDb; on a match it shows the overlay, posts a caller notification and starts
 * CallKeepAliveService. Lookup and display run on the calling thread, while the recent-call record
 * and diagnostics go to DiagLog's background runner. The three static fields are shared between
 * calls and are read and written under the class lock.
 */
package ru.dallelix.callerid;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/** Обработка входящего вызова: поиск клиента, показ оверлея и асинхронная диагностика. */
public final class CallPresenter {

    /**
     * Window in which a repeat of the same normalized number counts as the same call: 6,500 ms.
     */
    private static final long DUP_SUPPRESS_MS = 6_500L;
    private static volatile String lastHandledNorm = "";
    private static volatile long lastHandledElapsedMs = 0L;
    private static volatile boolean lastOverlaySucceeded = false;

    private CallPresenter() {
    }

    /**
     * Entry point for callers without their own timestamp; it uses the source "legacy" and takes
     * the start time now.
     */
    public static void onIncomingCall(Context ctx, String rawNumber) {
        handleIncoming(ctx, rawNumber, "legacy", SystemClock.elapsedRealtime());
    }

    /**
     * tStartElapsed must come from SystemClock.elapsedRealtime, because total_ms is computed
     * against that clock.
     */
    public static void handleIncoming(Context ctx, String rawNumber, String src, long tStartElapsed) {
        if (ctx == null) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        if (rawNumber == null || rawNumber.trim().isEmpty()) {
            logSkipAsync(appCtx, src, "", "SKIP_EMPTY_PHONE");
            return;
        }
        if (!Prefs.isLoggedIn(appCtx)) {
            logSkipAsync(appCtx, src, PhoneNorm.maskForLog(rawNumber, false),
                    "SKIP_NOT_LOGGED_IN");
            return;
        }
        final String norm = PhoneNorm.normalize(rawNumber);
        if (norm.isEmpty()) {
            logSkipAsync(appCtx, src, PhoneNorm.maskForLog(rawNumber, false),
                    "SKIP_UNRECOGNIZED_PHONE");
            return;
        }
        // Only ringing broadcasts are checked against the live call state, so a ringing event
        // delivered after the call already went idle is dropped.
        if ("receiver_ringing".equals(src)
                && PermissionsHelper.getLiveCallState(appCtx) == TelephonyManager.CALL_STATE_IDLE) {
            logSkipAsync(appCtx, src, PhoneNorm.maskForLog(norm, false),
                    "SKIP_STALE_RINGING_AFTER_IDLE");
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        synchronized (CallPresenter.class) {
            // Example: the same number arrives at 1,000 ms and again at 4,000 ms, inside the
            // window. If the overlay was shown and still is, it is only brought to the front. If
            // it was shown but is gone now, nothing happens. If it failed, the code falls through
            // and tries again.
            if (norm.equals(lastHandledNorm) && (now - lastHandledElapsedMs) < DUP_SUPPRESS_MS) {
                if (lastOverlaySucceeded && OverlayController.isShowing()) {
                    OverlayController.reassertOnTop(appCtx, src);
                    return;
                }
                if (lastOverlaySucceeded) {
                    return;
                }
            }
            // These are recorded before the lookup, so a repeat arriving during the lookup still
            // sees lastOverlaySucceeded as false and also proceeds.
            lastHandledNorm = norm;
            lastHandledElapsedMs = now;
            lastOverlaySucceeded = false;
        }

        final int userId = Prefs.getUserId(appCtx);
        final CallerDb db = CallerDb.get(appCtx);
        long t1 = SystemClock.elapsedRealtime();
        final CallerDb.LookupResult res = db.lookupPhone(norm, userId);
        // Lookup time is cast to int milliseconds for the log.
        int lookupMs = (int) (SystemClock.elapsedRealtime() - t1);
        final boolean hasMatch = res.hasMatch();

        int matchClientId = 0;
        if (hasMatch && res.primary() != null) {
            matchClientId = res.primary().id;
        }
        final int clientId = matchClientId;

        OverlayController.ShowOutcome oo;
        if (hasMatch) {
            // The keep-alive service is started only when the overlay actually appeared, since
            // startForActiveCall also requires the overlay to be showing.
            oo = OverlayController.showIncomingImmediate(appCtx, res, false, src);
            synchronized (CallPresenter.class) {
                lastOverlaySucceeded = oo.shown;
            }
            NotificationHelper.showCallerNotification(appCtx, res, true);
            if (oo.shown) {
                CallKeepAliveService.startForActiveCall(appCtx, res);
            }
        } else {
            // The reason separates an empty local cache from a number that is simply not found;
            // unmatched calls also schedule a diagnostic upload 12 s later.
            String reasonNotFound = db.getCachedClientsApprox() == 0
                    ? "NO_MATCH_CACHE_EMPTY" : "NO_MATCH_PERSONAL_OR_NEW";
            oo = new OverlayController.ShowOutcome(false, 0, reasonNotFound);
            DiagLog.scheduleUploadAfterCall(appCtx, 12_000L);
        }
        final int total = (int) (SystemClock.elapsedRealtime() - tStartElapsed);
        final OverlayController.ShowOutcome showOutcome = oo;

        // Runs off the calling thread, and every failure inside is swallowed, so diagnostics
        // cannot affect call handling.
        DiagLog.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        db.recordRecentCall(res);
                    } catch (Throwable ignored) {
                    }
                    JSONObject snap = DiagLog.buildStateSnapshot(appCtx);
                    snap.put("src", src);
                    snap.put("total_ms", total);
                    snap.put("matches", res.matches != null ? res.matches.size() : 0);
                    // Level is warn when a match existed but the overlay failed, or when the
                    // keyguard is locked and the lock-screen permission check reports an explicit
                    // denial; in the latter case, if the overlay was shown, the reason also gets a
                    // warning tag.
                    String outLevel = hasMatch && !showOutcome.shown ? "warn" : "info";
                    if (hasMatch && PermissionsHelper.isKeyguardLocked(appCtx)
                            && PermissionsHelper.isXiaomiLockScreenExplicitlyDenied(appCtx)) {
                        outLevel = "warn";
                    }
                    String finalReason = showOutcome.reason;
                    if (hasMatch && showOutcome.shown && PermissionsHelper.isKeyguardLocked(appCtx)
                            && PermissionsHelper.isXiaomiLockScreenExplicitlyDenied(appCtx)) {
                        finalReason = showOutcome.reason + " [WARN:XIAOMI_LOCKSCREEN_10020_DENIED]";
                    }
                    DiagLog.logAsync(appCtx, "INCOMING_CALL", outLevel,
                            PhoneNorm.maskForLog(norm, hasMatch), clientId, lookupMs,
                            showOutcome.overlayMs, finalReason, snap);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private static void logSkipAsync(final Context appCtx, final String srcIn,
            final String maskedPhone, final String reasonCode) {
        DiagLog.runAsync(new Runnable() {
            @Override
            public void run() {
                JSONObject snap = DiagLog.buildStateSnapshot(appCtx);
                try {
                    snap.put("src", srcIn);
                } catch (Throwable ignored) {
                }
                // Empty-phone and stale-ringing skips are logged as warn and all other skips as
                // info; every skip schedules an upload 8 s later.
                String lvl = "SKIP_EMPTY_PHONE".equals(reasonCode)
                        || "SKIP_STALE_RINGING_AFTER_IDLE".equals(reasonCode) ? "warn" : "info";
                DiagLog.logAsync(appCtx, "CALL_SKIPPED", lvl, maskedPhone,
                        0, -1, -1, reasonCode, snap);
                DiagLog.scheduleUploadAfterCall(appCtx, 8_000L);
            }
        });
    }
}
