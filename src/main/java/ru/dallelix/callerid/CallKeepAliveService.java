/*
 * Keeps the process in the foreground while a matched caller's overlay is on screen during an
 * incoming call. startForActiveCall stores the lookup result in a static field and launches the
 * service. onStartCommand reads that result, promotes the service with a caller notification and
 * arms a twenty-minute safety timer. stopForCallEnd sets a static stop flag and, if an instance is
 * already running, tears it down. The flag also covers a call that ends before onStartCommand
 * runs, and every teardown path goes through finishCleanly.
 */
package ru.dallelix.callerid;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Короткий foreground-сервис для критического окна на время активного входящего вызова. */
public final class CallKeepAliveService extends Service {

    /**
     * Upper bound on the service's life: 20 × 60 × 1000 = 1,200,000 ms, so the service ends itself
     * even if no call-end signal arrives.
     */
    private static final long MAX_SAFETY_LIFETIME_MS = 20L * 60L * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Passed from startForActiveCall to onStartCommand through a static field, because the start
     * Intent carries no extras; each new start request overwrites it.
     */
    private static volatile CallerDb.LookupResult pendingResult;
    private static volatile CallKeepAliveService activeInstance;
    /**
     * Set true by stopForCallEnd and reset by each start request; onStartCommand checks it, so an
     * end signal that arrives before the service starts still stops it.
     */
    private static volatile boolean stopRequested = false;

    private final Runnable safetyStopTask = new Runnable() {
        @Override
        public void run() {
            finishCleanly();
        }
    };

    /**
     * Starts the service only when there is a match, the overlay is already showing, and overlay
     * and notification permissions are granted; otherwise it returns silently.
     */
    public static void startForActiveCall(Context ctx, CallerDb.LookupResult result) {
        if (ctx == null || result == null || !result.hasMatch()) {
            return;
        }
        if (!OverlayController.isShowing()) {
            return;
        }
        if (!PermissionsHelper.isOverlayEnabled(ctx)) {
            return;
        }
        if (!PermissionsHelper.areNotificationsEnabled(ctx)) {
            return;
        }
        Context appCtx = ctx.getApplicationContext();
        pendingResult = result;
        stopRequested = false;
        // A failure to start is logged as FGS_START_FALLBACK, with the masked phone and the
        // primary client id (0 if none), instead of reaching the caller.
        try {
            appCtx.startForegroundService(new Intent(appCtx, CallKeepAliveService.class));
        } catch (Throwable t) {
            DiagLog.logAsync(appCtx, "FGS_START_FALLBACK", "warn",
                    PhoneNorm.maskForLog(result.normalizedPhone, true),
                    result.primary() != null ? result.primary().id : 0, -1, -1,
                    t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : ""),
                    DiagLog.buildStateSnapshot(appCtx));
        }
    }

    public static void stopForCallEnd(Context ctx) {
        stopRequested = true;
        CallKeepAliveService service = activeInstance;
        if (service != null) {
            service.finishCleanly();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        activeInstance = this;
        boolean fgsStarted = true;
        try {
            Context app = getApplicationContext();
            CallerDb.LookupResult data = pendingResult;
            Notification n = NotificationHelper.buildCallerNotification(app, data, true);
            // On UPSIDE_DOWN_CAKE and later the foreground service type is passed explicitly; both
            // branches use the same notification id, NotificationHelper.NOTIF_ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NotificationHelper.NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NotificationHelper.NOTIF_ID, n);
            }
        } catch (Throwable t) {
            DiagLog.logAsync(getApplicationContext(), "FGS_ONSTART_FALLBACK", "warn", "",
                    0, -1, -1,
                    t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : ""),
                    DiagLog.buildStateSnapshot(getApplicationContext()));
            fgsStarted = false;
        }
        // Stops at once if promotion failed, the call already ended, or the overlay was hidden in
        // the meantime.
        if (!fgsStarted || stopRequested || !OverlayController.isShowing()) {
            finishCleanly();
            return START_NOT_STICKY;
        }
        // Removing the timer first leaves only one pending safety stop when the service receives
        // repeated start commands.
        MAIN.removeCallbacks(safetyStopTask);
        MAIN.postDelayed(safetyStopTask, MAX_SAFETY_LIFETIME_MS);
        return START_NOT_STICKY;
    }

    /**
     * Teardown shared by the safety timer, stopForCallEnd and onStartCommand; each step swallows
     * its own errors so the later steps still run.
     */
    private void finishCleanly() {
        MAIN.removeCallbacks(safetyStopTask);
        try {
            // DETACH drops foreground status but leaves the notification posted.
            stopForeground(STOP_FOREGROUND_DETACH);
        } catch (Throwable ignored) {
        }
        try {
            stopSelf();
        } catch (Throwable ignored) {
        }
        // Clears the static reference only if it still points to this instance, so a newer
        // instance is not forgotten.
        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    @Override
    public void onDestroy() {
        MAIN.removeCallbacks(safetyStopTask);
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }
}
