/*
 * Records diagnostic events in CallerDb and schedules their upload, keeping slow work off the
 * calling thread. logAsync and runAsync hand work to one daemon worker thread, so inserts run in
 * the order they are submitted. buildStateSnapshot supplies the default JSON extra when a caller
 * passes none. logCrashSync writes on the caller's own thread instead, because a crashing process
 * may not last until the worker runs. scheduleUploadAfterCall keeps at most one pending upload on
 * the main looper; when it fires, it moves the network call to the worker and skips it while a
 * call is ringing or active. formatHumanReport reads the same table back as text for the settings
 * screen.
 */
package ru.dallelix.callerid;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * Локальный диагностический журнал + асинхронная отправка.
 *
 * Лог события пишется фоновым single-thread executor'ом, загрузка на сервер — тоже, только когда
 * телефон не на звонке.
 */
public final class DiagLog {

    private DiagLog() {}

    /**
     * Main-looper handler; sScheduledUpload is only read and written inside runnables posted here,
     * so it needs no locking.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs tasks one at a time in submission order, so a slow upload delays later
     * log inserts. Daemon threads do not keep the JVM alive on their own.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "aquadom-cid-diag");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    });

    /**
     * The pending delayed upload, or null when none is pending; the runnable sets it back to null
     * itself when it fires.
     */
    private static Runnable sScheduledUpload;

    /** Выполнить задачу в фоновом потоке (не блокирует и главный поток, и поток телефонии). */
    public static void runAsync(final Runnable task) {
        if (task == null) return;
        // Both the task and its submission are wrapped: a task's exception is swallowed so the
        // only worker thread keeps serving later tasks, and a rejected submission is dropped
        // without notice.
        try {
            EXEC.execute(new Runnable() {
                @Override public void run() {
                    try { task.run(); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Снимок состояния разрешений устройства (вызывать из фонового потока). */
    public static JSONObject buildStateSnapshot(Context ctx) {
        JSONObject o = new JSONObject();
        // One try block covers every put, so a failure in any probe leaves the later keys missing.
        // Callers still get a valid but possibly partial object, with booleans stored as 1 or 0.
        try {
            o.put("screen_on", PermissionsHelper.isScreenInteractive(ctx) ? 1 : 0);
            o.put("locked", PermissionsHelper.isKeyguardLocked(ctx) ? 1 : 0);
            o.put("call_state", PermissionsHelper.getLiveCallState(ctx));
            o.put("cached", CallerDb.get(ctx).getCachedClientsApprox());
            o.put("role", PermissionsHelper.isCallScreeningRoleHeld(ctx) ? 1 : 0);
            o.put("p_phone", PermissionsHelper.hasPhoneStatePermission(ctx) ? 1 : 0);
            o.put("p_log", PermissionsHelper.hasCallLogPermission(ctx) ? 1 : 0);
            o.put("p_contacts", PermissionsHelper.hasContactsPermission(ctx) ? 1 : 0);
            o.put("p_overlay", PermissionsHelper.isOverlayEnabled(ctx) ? 1 : 0);
            o.put("p_notif", PermissionsHelper.areNotificationsEnabled(ctx) ? 1 : 0);
            o.put("p_bat", PermissionsHelper.isBatteryUnrestricted(ctx) ? 1 : 0);
            boolean miui = PermissionsHelper.isXiaomiDevice();
            o.put("miui", miui ? 1 : 0);
            // The two op-mode keys are added only when isXiaomiDevice() is true, so snapshots from
            // other devices have no miui_lock or miui_bg.
            if (miui) {
                o.put("miui_lock", PermissionsHelper.getXiaomiOpMode(ctx, PermissionsHelper.MIUI_OP_SHOW_WHEN_LOCKED));
                o.put("miui_bg", PermissionsHelper.getXiaomiOpMode(ctx, PermissionsHelper.MIUI_OP_BG_START_ACTIVITY));
            }
        } catch (Throwable ignored) {}
        return o;
    }

    /** Записать событие в локальную БД (асинхронно, все тяжёлые вызовы — в фоне). */
    public static void logAsync(final Context ctx, final String event, final String level,
                                final String phoneMasked, final int clientId,
                                final int lookupMs, final int overlayMs,
                                final String outcome, final JSONObject extr) {
        if (ctx == null) return;
        // The application context is kept instead of ctx, so the queued task does not hold a
        // short-lived Activity or Service.
        final Context app = ctx.getApplicationContext();
        // The timestamp is taken on the caller's thread, so it records when the event happened,
        // not when the worker got to it.
        final long ts = System.currentTimeMillis();
        runAsync(new Runnable() {
            @Override public void run() {
                // The snapshot is built on the worker only when no extra is given; a
                // caller-supplied object replaces it entirely and is not merged with it.
                JSONObject obj = (extr != null) ? extr : buildStateSnapshot(app);
                CallerDb.get(app).insertDiagLog(ts, event, level, phoneMasked, clientId,
                        lookupMs, overlayMs, outcome, obj.toString());
            }
        });
    }

    /**
     * Записать информацию о падении приложения СИНХРОННО.
     */
    public static void logCrashSync(Context ctx, Throwable t) {
        if (ctx == null || t == null) return;
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            // The stack trace is cut to its first 1400 characters to keep the JSON extra bounded;
            // shorter traces are stored whole.
            if (stack.length() > 1400) stack = stack.substring(0, 1400);
            JSONObject extra = buildStateSnapshot(ctx);
            extra.put("stack", stack);
            // The outcome is the simple class name plus the message, for example
            // "IllegalStateException: " with an empty tail when getMessage() is null.
            String out = t.getClass().getSimpleName() + ": " + (t.getMessage() != null ? t.getMessage() : "");
            // -1 for both timings marks them as absent; formatHumanReport prints timings only when
            // one of them is >= 0.
            CallerDb.get(ctx).insertDiagLog(System.currentTimeMillis(), "APP_CRASH", "error",
                    "", 0, -1, -1, out, extra.toString());
        } catch (Throwable ignored) {}
    }

    /** Запланировать отправку пакета логов после окончания звонка (с задержкой). */
    public static void scheduleUploadAfterCall(final Context ctx, long delayMs) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // Posting to MAIN makes all sScheduledUpload handling happen on the main thread, whatever
        // thread the caller is on.
        MAIN.post(new Runnable() {
            @Override public void run() {
                // Cancelling the previous runnable debounces the upload: repeated calls leave only
                // the last one pending, with its delay counted from the newest call.
                if (sScheduledUpload != null) {
                    MAIN.removeCallbacks(sScheduledUpload);
                }
                sScheduledUpload = new Runnable() {
                    @Override public void run() {
                        sScheduledUpload = null;
                        runAsync(new Runnable() {
                            @Override public void run() {
                                // Login and call state are checked when the task runs, not when it
                                // is scheduled, so they reflect the moment of upload.
                                if (!Prefs.isLoggedIn(app)) return;
                                int ls = PermissionsHelper.getLiveCallState(app);
                                // Правило: никаких сетевых запросов во время звонка.
                                if (ls == TelephonyManager.CALL_STATE_RINGING
                                        || ls == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    return;
                                }
                                CrmApiClient.uploadPendingLogs(app);
                            }
                        });
                    }
                };
                // The delay is never shorter than 1500 ms: 0 or 500 becomes 1500, while 5000 stays
                // 5000.
                MAIN.postDelayed(sScheduledUpload, Math.max(1500, delayMs));
            }
        });
    }

    /** Человеческий отчёт для окна настроек (вызывать из фонового потока). */
    public static String formatHumanReport(Context ctx, int maxLines) {
        // Must run off the main thread because it queries CallerDb and several permission probes.
        StringBuilder sb = new StringBuilder(2048);
        // SimpleDateFormat is not thread-safe, so each call makes its own instead of sharing one.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM HH:mm:ss", new Locale("ru", "RU"));
        sb.append("АкваДом Звонки v").append(Prefs.APP_VERSION_NAME)
          .append(" (code ").append(Prefs.APP_VERSION_CODE).append(")\n");
        sb.append("Устройство: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
          .append(" · Android ").append(Build.VERSION.RELEASE)
          .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Сотрудник: ").append(Prefs.getUserLogin(ctx))
          .append(" · ID устр.: ").append(Prefs.getDeviceId(ctx)).append("\n");
        CallerDb db = CallerDb.get(ctx);
        sb.append("Кэш: ").append(db.getCachedClientsCount()).append(" клиентов / ")
          .append(db.getCachedPhonesCount()).append(" номеров\n");
        sb.append("Разрешения: АОН=").append(PermissionsHelper.isCallScreeningRoleHeld(ctx) ? "ДА" : "НЕТ")
          .append(", Тел=").append(PermissionsHelper.hasPhoneStatePermission(ctx) ? "ДА" : "НЕТ")
          .append(", Журнал=").append(PermissionsHelper.hasCallLogPermission(ctx) ? "ДА" : "НЕТ")
          .append(", Контакты=").append(PermissionsHelper.hasContactsPermission(ctx) ? "ДА" : "НЕТ")
          .append(", Плашка=").append(PermissionsHelper.isOverlayEnabled(ctx) ? "ДА" : "НЕТ")
          .append(", Увед=").append(PermissionsHelper.areNotificationsEnabled(ctx) ? "ДА" : "НЕТ")
          .append(", Батарея=").append(PermissionsHelper.isBatteryUnrestricted(ctx) ? "ДА" : "НЕТ");
        if (PermissionsHelper.isXiaomiDevice()) {
            sb.append("\nXiaomi AppOps: lock(10020)=")
              .append(PermissionsHelper.getXiaomiOpMode(ctx, PermissionsHelper.MIUI_OP_SHOW_WHEN_LOCKED))
              .append(", bgPopup(10021)=")
              .append(PermissionsHelper.getXiaomiOpMode(ctx, PermissionsHelper.MIUI_OP_BG_START_ACTIVITY));
        }
        sb.append("\n--- Последние события ---\n");
        // Entries keep the order getRecentDiagLogs returns, capped at maxLines.
        List<CallerDb.DiagEntry> entries = db.getRecentDiagLogs(maxLines);
        if (entries.isEmpty()) {
            sb.append("(событий пока нет)\n");
        } else {
            for (CallerDb.DiagEntry e : entries) {
                // [✓] marks rows that have already been uploaded, [•] rows still pending.
                sb.append(df.format(new Date(e.tsMs)))
                  .append(e.uploaded ? " [✓] " : " [•] ")
                  .append(e.event);
                if (!e.phoneMasked.isEmpty()) sb.append(" ").append(e.phoneMasked);
                if (e.clientId > 0) sb.append(" (#").append(e.clientId).append(")");
                // The bracket appears when either timing is set, and the window part only when
                // overlayMs >= 0; for example, lookup 120 with overlay -1 gives " [поиск=120мс]".
                if (e.lookupMs >= 0 || e.overlayMs >= 0) {
                    sb.append(" [поиск=").append(e.lookupMs).append("мс");
                    if (e.overlayMs >= 0) sb.append(", окно=").append(e.overlayMs).append("мс");
                    sb.append("]");
                }
                if (!e.outcome.isEmpty()) sb.append(" -> ").append(e.outcome);
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
