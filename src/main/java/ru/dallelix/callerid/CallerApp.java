/*
 * Sets up the process. It wraps the default uncaught-exception handler so that crashes are logged
 * synchronously before the earlier handler runs. It then warms the CallerDb cache on a background
 * runner and, for a logged-in user, logs a process-start event with the approximate number of
 * cached clients.
 */
package ru.dallelix.callerid;

import android.app.Application;
import android.content.Context;

/** Инициализация процесса: UncaughtExceptionHandler + прогрев кеша в фоне. */
public final class CallerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        final Context appCtx = getApplicationContext();
        final Thread.UncaughtExceptionHandler prevHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Logged synchronously because the previous handler may end the process right
                // afterwards.
                DiagLog.logCrashSync(appCtx, throwable);
                // Chaining keeps whatever handler was installed before this one.
                if (prevHandler != null) {
                    prevHandler.uncaughtException(thread, throwable);
                }
            }
        });

        DiagLog.runAsync(new Runnable() {
            @Override
            public void run() {
                // Warm-up runs before the start event, so the logged count reflects the warmed
                // cache.
                CallerDb.get(appCtx).warmUp();
                if (Prefs.isLoggedIn(appCtx)) {
                    DiagLog.logAsync(appCtx, "APP_PROCESS_START", "info", "",
                            0, -1, -1, "warm_cache=" + CallerDb.get(appCtx).getCachedClientsApprox(),
                            DiagLog.buildStateSnapshot(appCtx));
                }
            }
        });
    }
}
