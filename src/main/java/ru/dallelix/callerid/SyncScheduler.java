/*
 * Keeps exactly one persisted periodic sync job, under a fixed id, while a session exists, and
 * cancels it otherwise. ensureScheduled checks login first, then looks for a pending job with that
 * id before scheduling a new one. cancelAll removes only that id, so other jobs of the app are not
 * touched.
 */
package ru.dallelix.callerid;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Планировщик периодической синхронизации.
 * Пока пользователь не залогинен — не заводим джобу.
 */
public final class SyncScheduler {

    private static final int PERIODIC_JOB_ID = 4101;
    /** 15 минут. */
    private static final long PERIOD_MS = 15L * 60 * 1000;

    private SyncScheduler() {}

    public static void ensureScheduled(Context ctx) {
        if (!Prefs.isLoggedIn(ctx)) {
            cancelAll(ctx);
            return;
        }
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Джоба уже в очереди — не перепланируем.
        for (JobInfo j : js.getAllPendingJobs()) {
            if (j.getId() == PERIODIC_JOB_ID) return;
        }
        ComponentName cn = new ComponentName(ctx, SyncJobService.class);
        // The job needs any network connection, and setPersisted keeps it scheduled across device
        // reboots.
        JobInfo info = new JobInfo.Builder(PERIODIC_JOB_ID, cn)
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        js.schedule(info);
    }

    public static void cancelAll(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancel(PERIODIC_JOB_ID);
    }
}
