/*
 * A JobScheduler service that runs one CRM sync on a background thread and reports back with
 * jobFinished. Nothing runs while logged out. If a phone-state check shows a call in progress, the
 * job asks to be rescheduled and stops. Otherwise CrmApiClient.syncNow runs with false on the
 * worker thread. A retry is requested only for failures that are not authorization errors.
 * onStopJob interrupts that thread and asks for a reschedule.
 */
package ru.dallelix.callerid;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Периодическая синхронизация через JobScheduler, без зависимостей.
 * Тянет не полную дельту.
 */
public final class SyncJobService extends JobService {

    /**
     * volatile because it is written in onStartJob and read in onStopJob, which may run on
     * different threads.
     */
    private volatile Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning false tells the system no work is pending for this run.
        if (!Prefs.isLoggedIn(this)) return false;
        // Если идёт звонок — пропускаем и просим перепланировать.
        try {
            if (PermissionsHelper.hasPhoneStatePermission(this)) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    jobFinished(params, true); // wantsReschedule — попробуем позже
                    return false;
                }
            }
        } catch (Throwable ignored) {}
        // The application context goes to the worker, so the thread holds no reference to the
        // service.
        final Context appCtx = getApplicationContext();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                CrmApiClient.SyncSummary r = CrmApiClient.syncNow(appCtx, false);
                // A retry is requested only when the sync failed for a reason other than lost
                // authorization.
                jobFinished(params, !r.ok && !r.unauthorized);
            }
        }, "dallelix-cid-bg-sync");
        worker.start();
        return true; // идёт асинхрон
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Прерываем воркер и просим перепланировать
        Thread w = worker;
        if (w != null) w.interrupt();
        return true;
    }
}
