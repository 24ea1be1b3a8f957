/*
 * Shows a draggable floating card over other apps for an incoming call whose number matched a
 * client lookup, and removes it when the call ends. All window work runs on the main looper:
 * public entry points either run directly when already on it or post to MAIN, and a show from a
 * worker thread blocks briefly on a latch. Static fields hold the single current card, its layout
 * params, status label, lookup and phase flags; showInternal fills them and removeCurrentInternal
 * clears them, and every close path ends there. For a real (non-test) card,
 * startActiveCallMonitors starts a screen-wake receiver, a telephony listener, three z-order
 * pulses and a polling watchdog. All of them route a call end into handleCallEndedInternal, which
 * acts once per shown card.
 */
package ru.dallelix.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Показывает поверх всего (TYPE_APPLICATION_OVERLAY) карточку клиента при входящем звонке.
 * Вся работа с WindowManager — в main thread.
 *
 * Конец звонка определяется тремя путями:
 *   1. live TelephonyCallback/PhoneStateListener;
 *   2. внешний вызов onCallEnded();
 *   3. watchdog каждые 1500мс по getLiveCallState(); fallback 45с, если состояние неизвестно.
 *   При конце вызова:
 *     - если экран выключен или заблокирован → закрываем мгновенно;
 *     - иначе → строка "Звонок завершён" и закрытие через 3.2с (или по тапу "✕").
 *
 * Пульсы на 220/700/1500мс после показа поднимают плашку наверх z-order.
 */
public final class OverlayController {

    /**
     * Every immediate and delayed task in this class goes through this handler, so the static
     * state below is read and written on the main thread, except currentView, which isShowing may
     * read from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set only after addView succeeds and cleared in removeCurrentInternal, so at most one card is
     * tracked at a time; volatile so isShowing sees the latest value from other threads.
     */
    private static volatile View currentView;
    /**
     * The same object the drag listener mutates (lp.y), so a later reassert reapplies the position
     * the user dragged to.
     */
    private static WindowManager.LayoutParams currentParams;
    /**
     * Pending delayed removal, kept so a new schedule or removeCurrentInternal can cancel it
     * before it fires.
     */
    private static Runnable autoHideTask;

    // Время показа overlay для "visible_ms".
    private static long shownAtElapsedMs;
    // Overlay открылся, когда экран был выключен:
    // при пробуждении делаем полный reattach, чтобы перехватить z-order.
    private static boolean wasScreenOffAtShow;

    // Строка статуса в заголовке (входящий → разговор → завершён).
    private static TextView currentStateLabel;

    /**
     * The three pulse runnables are kept only so cancelActiveMonitors can remove them from MAIN if
     * the call ends before they fire.
     */
    private static Runnable pulse1Task;
    private static Runnable pulse2Task;
    private static Runnable pulse3Task;
    /**
     * Same object that re-posts itself every 1500 ms, so removeCallbacks on this field stops the
     * whole polling loop.
     */
    private static Runnable watchdogTask;
    /**
     * True once RINGING or OFFHOOK was seen for the current card; an IDLE then counts as call end
     * at once, otherwise only after a grace period (2500 ms in the live callback, 4500 ms in the
     * watchdog).
     */
    private static boolean sawActiveTelephonyState;
    /**
     * Non-null only while registered with the application context; cancelActiveMonitors
     * unregisters it and nulls it.
     */
    private static BroadcastReceiver screenWakeReceiver;

    // Данные показанного клиента для уведомления при завершении звонка.
    private static CallerDb.LookupResult currentLookup;

    /**
     * Static-only holder; never instantiated.
     */
    private OverlayController() {}

    /**
     * True from a successful addView until removeCurrentInternal clears the view.
     */
    public static boolean isShowing() {
        return currentView != null;
    }

    /** Результат показа overlay для DiagLog. */
    public static final class ShowOutcome {
        /**
         * True only when addView succeeded; every early return and the catch branch pass false.
         */
        public final boolean shown;
        public final int overlayMs;      // время от старта до addView в мс
        public final String reason;      // короткая причина для диагностики

        public ShowOutcome(boolean shown, int overlayMs, String reason) {
            this.shown = shown;
            this.overlayMs = overlayMs;
            // A null reason becomes an empty string so DiagLog can log it without null checks.
            this.reason = reason == null ? "" : reason;
        }
    }

    /**
     * Показать overlay немедленно.
     * - Если вызов пришёл на main thread — исполняем синхронно.
     * - Иначе постим в начало очереди main thread и ждём до 350мс.
     *
     * Возвращает ShowOutcome(shown, elapsedMs, reason) — для DiagLog.
     */
    public static ShowOutcome showIncomingImmediate(Context ctx,
                                                    CallerDb.LookupResult result,
                                                    boolean isTest,
                                                    String reasonTag) {
        // Nothing is shown without a context, a result, or a result that has a match; overlayMs is
        // 0 in that case.
        if (ctx == null || result == null || !result.hasMatch()) {
            return new ShowOutcome(false, 0, "NO_MATCH");
        }
        // The application context outlives any caller Activity or receiver, which matters because
        // the window, the receivers and the delayed tasks all keep this context.
        final Context appCtx = ctx.getApplicationContext();
        // Already on the main thread: run synchronously, because waiting on the latch here would
        // block the very looper that must run the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return showInternal(appCtx, result, isTest, reasonTag);
        }
        // One-element array lets the anonymous runnable hand its result back; countDown sits in
        // finally so the waiting thread is released even if showInternal throws.
        final ShowOutcome[] holder = new ShowOutcome[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Placed ahead of messages already queued on the main thread, so the show is not delayed
        // behind unrelated work.
        MAIN.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    holder[0] = showInternal(appCtx, result, isTest, reasonTag);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // Waits at most 350 ms; the boolean result of await is not checked, and an interrupt
            // also simply ends the wait.
            latch.await(350, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {}
        // If showInternal has not finished within 350 ms the caller gets shown=false,
        // overlayMs=-1, "ASYNC_POSTED", yet the posted task still runs later and may show the
        // card; its own outcome is then not reported to anyone.
        return holder[0] != null
                ? holder[0]
                : new ShowOutcome(false, -1, "ASYNC_POSTED");
    }

    /** Старая сигнатура — сохранена для совместимости. */
    public static void showIncoming(Context ctx, CallerDb.LookupResult result, boolean isTest) {
        // Outcome is discarded; the reason tag is "test" or "legacy" depending on isTest.
        showIncomingImmediate(ctx, result, isTest, isTest ? "test" : "legacy");
    }

    /** Поднять overlay наверх z-order — в main thread. */
    public static void reassertOnTop(Context ctx, String trigger) {
        // Null context is ignored; the check happens before anything is posted.
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        // All checks and window calls happen inside this runnable, so they always run on the main
        // thread against the current state at that moment.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Nothing to raise when no card exists, for test cards, after the call end was
                // handled, or while the user is dragging the card.
                if (currentView == null) return;
                if (currentIsTest) return;
                if (callEndedHandled) return;
                if (isUserDragging) return;  // не мешаем перетаскиванию
                // Если переход в IDLE был пропущен — проверяем живое состояние звонка.
                int live = PermissionsHelper.getLiveCallState(appCtx);
                if (sawActiveTelephonyState && live == TelephonyManager.CALL_STATE_IDLE) {
                    handleCallEndedInternal(appCtx, "reassert_saw_idle:" + trigger);
                    return;
                }
                // Any ringing or off-hook reading arms the IDLE check above for later reasserts.
                if (live == TelephonyManager.CALL_STATE_RINGING
                        || live == TelephonyManager.CALL_STATE_OFFHOOK) {
                    sawActiveTelephonyState = true;
                }
                // screen_on / user_present — полный reattach
                boolean forceReattach = "screen_on".equals(trigger)
                        || "user_present".equals(trigger);
                reassertZOrderInternal(appCtx, forceReattach);
            }
        };
        // Runs inline on the main thread, otherwise posts to MAIN; same dispatch pattern as
        // onCallOffhook and onCallEnded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /**
     * OFFHOOK — разговор начался. Меняем статус на "Идёт разговор".
     * Карточку держим видимой до конца звонка.
     */
    public static void onCallOffhook(Context ctx, String trigger) {
        // Null context ignored; the card and end-state checks run later inside the runnable on the
        // main thread.
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (currentView == null) return;
                if (currentIsTest) return;
                if (callEndedHandled) return;
                // Marks the active phase so a following IDLE ends the call without any grace
                // delay.
                sawActiveTelephonyState = true;
                // The label may already be null if the card was removed; the view check above
                // normally prevents that.
                if (currentStateLabel != null) {
                    currentStateLabel.setText("\uD83D\uDFE2 Идёт разговор");
                    currentStateLabel.setTextColor(Color.parseColor("#6EE7B7"));
                }
                // A plain layout update, not a reattach, and skipped mid-drag so the card does not
                // jump under the user's finger.
                if (!isUserDragging) {
                    reassertZOrderInternal(appCtx, false);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /** IDLE — разговор закончился. */
    public static void onCallEnded(Context ctx) { onCallEnded(ctx, "receiver_idle"); }

    /**
     * Only dispatches; the one-shot and test-card checks live in handleCallEndedInternal, so
     * repeated or late calls are harmless.
     */
    public static void onCallEnded(Context ctx, String endReason) {
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handleCallEndedInternal(appCtx, endReason);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /** Принудительно закрыть плашку. */
    public static void dismiss(Context ctx) {
        // Always posts, even from the main thread, so removal happens after the current message
        // finishes; it closes without logging CALL_ENDED or sending the end notification.
        if (ctx == null) return;
        final Context appCtx = ctx.getApplicationContext();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                CallKeepAliveService.stopForCallEnd(appCtx);
                removeCurrentInternal(appCtx);
            }
        });
    }

    /**
     * Обработка конца вызова (однократно).
     * - Тест закрывается по своему таймеру, здесь не обрабатывается.
     * - Если экран выключен или заблокирован → мгновенно убираем.
     * - Иначе меняем строку статуса на "Звонок завершён" и ставим
     *   авто-скрытие через 3.2с.
     */
    private static void handleCallEndedInternal(Context appCtx, String endReason) {
        // Test cards close only by their own 15 s timer or by the user.
        if (currentIsTest) return;
        if (callEndedHandled) return;
        // Set before any other step so signals arriving later for the same call (watchdog,
        // listener, reassert, external onCallEnded) return early; only showInternal resets it.
        callEndedHandled = true;
        // Monitors are stopped first so no pulse or watchdog tick can reassert or re-enter after
        // this point.
        cancelActiveMonitors(appCtx);
        CallKeepAliveService.stopForCallEnd(appCtx);

        // currentLookup is cleared together with the view, so the notification fires only while a
        // shown card is still tracked.
        if (currentLookup != null) {
            NotificationHelper.onCallEndedNotification(appCtx, currentLookup);
        }

        // Example: shown at elapsedRealtime 10000, ended at 17500 → visibleMs 7500; -1 when no
        // show time was ever recorded.
        long visibleMs = shownAtElapsedMs > 0 ? (SystemClock.elapsedRealtime() - shownAtElapsedMs) : -1;
        // Screen off or keyguard locked means nobody can read the "finished" state, so the card is
        // removed at once instead of lingering.
        boolean needInstantClose = !PermissionsHelper.isScreenInteractive(appCtx)
                || PermissionsHelper.isKeyguardLocked(appCtx);
        // Client id of the primary match, or 0; it is passed to maskForLog as a flag for whether a
        // client was identified.
        int clientId = currentLookup != null && currentLookup.primary() != null
                ? currentLookup.primary().id : 0;
        String maskedPhone = currentLookup != null
                ? PhoneNorm.maskForLog(currentLookup.normalizedPhone, clientId > 0)
                : "";

        // Диагностика — только если плашка реально показана.
        if (currentView != null) {
            try {
                JSONObject meta = DiagLog.buildStateSnapshot(appCtx);
                meta.put("visible_ms", visibleMs);
                meta.put("end_reason", endReason);
                meta.put("dismiss_mode", needInstantClose ? "instant_while_locked" : "grace_3s");
                DiagLog.logAsync(appCtx, "CALL_ENDED", "info", maskedPhone, clientId, -1, -1,
                        (needInstantClose ? "CLOSED_INSTANT_LOCKED" : "CLOSING_3S")
                                + " (" + endReason + ")", meta);
            } catch (Throwable ignored) {}

            DiagLog.scheduleUploadAfterCall(appCtx, 4500L);
        }
        // Without a card there is nothing to relabel or remove; the monitors were already
        // cancelled above.
        if (currentView == null) return;
        if (needInstantClose) {
            removeCurrentInternal(appCtx);
            return;
        }
        // The card stays visible and interactive during the grace period; the close button still
        // works.
        if (currentStateLabel != null) {
            currentStateLabel.setText("Звонок завершён");
            currentStateLabel.setTextColor(Color.parseColor("#94A3B8"));
        }
        // 3200 ms grace before automatic removal; the keep-alive stop is repeated when the task
        // fires.
        scheduleAutoHide(appCtx, 3200);
    }

    /**
     * Replaces any pending hide so only one is ever queued; used with 3200 ms after a call end and
     * 15000 ms for test cards.
     */
    private static void scheduleAutoHide(final Context appCtx, long delayMs) {
        if (autoHideTask != null) MAIN.removeCallbacks(autoHideTask);
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                CallKeepAliveService.stopForCallEnd(appCtx);
                removeCurrentInternal(appCtx);
            }
        };
        MAIN.postDelayed(autoHideTask, delayMs);
    }

    /**
     * Idempotent: each field is removed and nulled, and unregistering an already-gone receiver is
     * ignored, so it can run from both the end handler and removal.
     */
    private static void cancelActiveMonitors(Context appCtx) {
        if (pulse1Task != null) { MAIN.removeCallbacks(pulse1Task); pulse1Task = null; }
        if (pulse2Task != null) { MAIN.removeCallbacks(pulse2Task); pulse2Task = null; }
        if (pulse3Task != null) { MAIN.removeCallbacks(pulse3Task); pulse3Task = null; }
        if (watchdogTask != null) { MAIN.removeCallbacks(watchdogTask); watchdogTask = null; }
        if (screenWakeReceiver != null) {
            try { appCtx.unregisterReceiver(screenWakeReceiver); } catch (Throwable ignored) {}
            screenWakeReceiver = null;
        }
        unregisterLiveCallListener(appCtx);
    }

    /**
     * Cancels the auto-hide and monitors even when no view exists, then removes the window
     * synchronously; the fields are cleared even if removeViewImmediate throws.
     */
    private static void removeCurrentInternal(Context appCtx) {
        if (autoHideTask != null) { MAIN.removeCallbacks(autoHideTask); autoHideTask = null; }
        cancelActiveMonitors(appCtx);
        if (currentView != null) {
            try {
                WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) wm.removeViewImmediate(currentView);
            } catch (Throwable ignored) {}
            currentView = null;
            currentParams = null;
            currentStateLabel = null;
            currentLookup = null;
            // callEndedHandled, currentIsTest and sawActiveTelephonyState are not touched here;
            // the next showInternal resets them.
            isUserDragging = false;
        }
    }

    // Конец звонка уже обработан — повторные сигналы игнорируются.
    private static boolean callEndedHandled;
    // Пока пользователь перетаскивает плашку, reassert не трогает z-order.
    private static boolean isUserDragging;

    // Текущий overlay — тестовый.
    private static boolean currentIsTest;

    /**
     * Поднять overlay в вершину z-order. forceReattach=true → remove + addView.
     */
    private static void reassertZOrderInternal(Context appCtx, boolean forceReattach) {
        // Needs both the view and its params; also skipped mid-drag, matching the callers' own
        // checks.
        if (currentView == null || currentParams == null) return;
        if (isUserDragging) return;
        try {
            WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;
            // Removing and re-adding the same view with the same params puts it above windows
            // added meanwhile; animations are zeroed so the reattach does not visibly flash.
            if (forceReattach) {
                View v = currentView;
                WindowManager.LayoutParams lp = currentParams;
                lp.windowAnimations = 0;
                wm.removeViewImmediate(v);
                wm.addView(v, lp);
            } else {
                // Light nudge: reapplies the current params and redraws; any failure, such as the
                // view no longer being attached, is swallowed.
                wm.updateViewLayout(currentView, currentParams);
                currentView.invalidate();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Scales dp by display density and rounds; example: 24 dp at density 2.75 → 66 px.
     */
    private static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** px (как в LayoutParams.y) → dp для prefs. */
    private static int pxToDp(Context c, int px) {
        // Inverse of dp for storing the dragged position; a non-positive density returns px
        // unchanged instead of dividing by it. Example: 330 px at 2.75 → 120 dp.
        float density = c.getResources().getDisplayMetrics().density;
        if (density <= 0f) return px;
        return Math.round(px / density);
    }

    private static ShowOutcome showInternal(Context appCtx,
                                            CallerDb.LookupResult result,
                                            boolean isTest,
                                            String reasonTag) {
        // Start time for overlayMs, which covers building the views as well as addView.
        long t0 = SystemClock.elapsedRealtime();

        // Без разрешения на overlay addView всё равно не сработает.
        if (!PermissionsHelper.isOverlayEnabled(appCtx)) {
            return new ShowOutcome(false, 0, "OVERLAY_PERM_DENIED");
        }

        // Fetched once and reused by the drag listener below for its layout updates.
        WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return new ShowOutcome(false, 0, "WINDOW_MANAGER_NULL");
        }
        // Any previous card and its monitors are removed before building the new one, so at most
        // one card exists.
        removeCurrentInternal(appCtx);

        final CallerDb.ClientMatch c = result.primary();
        final List<CallerDb.ClientMatch> matches = result.matches;

        // Screen width minus a 24 dp margin, capped at 390 dp; example: 1080 px at density 3 →
        // min(1008, 1170) = 1008 px.
        int screenW = appCtx.getResources().getDisplayMetrics().widthPixels;
        int widthPx = Math.min(screenW - dp(appCtx, 24), dp(appCtx, 390));

        // === CONTAINER ===
        LinearLayout root = new LinearLayout(appCtx);
        root.setOrientation(LinearLayout.VERTICAL);
        int padH = dp(appCtx, 15), padV = dp(appCtx, 13);
        root.setPadding(padH, padV, padH, padV);

        // Three-way split on the primary match: isMine, else a positive ownerId, else neither; the
        // badge colours below follow the same split.
        int borderColor;
        if (c.isMine) borderColor = Color.parseColor("#10B981");
        else if (c.ownerId > 0) borderColor = Color.parseColor("#F59E0B");
        else borderColor = Color.parseColor("#8B5CF6");

        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.parseColor("#F50F172A"));  // ~96%
        card.setCornerRadius(dp(appCtx, 18));
        card.setStroke(dp(appCtx, 2), borderColor);
        root.setBackground(card);
        // Elevation gives the card its drop shadow against the screen behind it.
        root.setElevation(dp(appCtx, 14));

        // === HEADER ===
        LinearLayout header = new LinearLayout(appCtx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView badge = new TextView(appCtx);
        badge.setText(c.buildOwnerBadgeText());
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(appCtx, 9), dp(appCtx, 3), dp(appCtx, 9), dp(appCtx, 3));
        GradientDrawable badgeBg = new GradientDrawable();
        // A radius far larger than half the badge height rounds the ends into a pill.
        badgeBg.setCornerRadius(dp(appCtx, 99));
        if (c.isMine) {
            badgeBg.setColor(Color.parseColor("#2E10B981"));
            badge.setTextColor(Color.parseColor("#6EE7B7"));
        } else if (c.ownerId > 0) {
            badgeBg.setColor(Color.parseColor("#2EF59E0B"));
            badge.setTextColor(Color.parseColor("#FCD34D"));
        } else {
            badgeBg.setColor(Color.parseColor("#2E8B5CF6"));
            badge.setTextColor(Color.parseColor("#DDD6FE"));
        }
        badge.setBackground(badgeBg);
        header.addView(badge);

        // Kept as currentStateLabel so the offhook, watchdog and end handlers can rewrite it
        // later.
        TextView stateLabel = new TextView(appCtx);
        stateLabel.setText(isTest ? "Тест плашки" : "📞 Входящий CRM");
        stateLabel.setTextColor(Color.parseColor("#94A3B8"));
        stateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        stateLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the label all the space left between the badge and the
        // close button.
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        stateLp.setMargins(dp(appCtx, 8), 0, dp(appCtx, 8), 0);
        header.addView(stateLabel, stateLp);

        TextView close = new TextView(appCtx);
        close.setText("✕");
        close.setTextColor(Color.parseColor("#CBD5E1"));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setGravity(Gravity.CENTER);
        final int closeSize = dp(appCtx, 28);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(Color.parseColor("#1E293B"));
        closeBg.setCornerRadius(dp(appCtx, 14));
        close.setBackground(closeBg);
        // Closes directly, without going through handleCallEndedInternal, so no CALL_ENDED log or
        // end notification is produced.
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CallKeepAliveService.stopForCallEnd(appCtx);
                removeCurrentInternal(appCtx);
            }
        });
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(closeSize, closeSize);
        header.addView(close, closeLp);

        root.addView(header);

        // === NAME ===
        TextView name = new TextView(appCtx);
        name.setText(c.name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        // Long names are cut at two lines to keep the card height bounded.
        name.setMaxLines(2);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(appCtx, 7);
        root.addView(name, nameLp);

        // === SUBLINE ===
        TextView sub = new TextView(appCtx);
        sub.setText(c.buildSubLine());
        sub.setTextColor(Color.parseColor("#E2E8F0"));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(appCtx, 3);
        root.addView(sub, subLp);

        // === META LINE ===
        StringBuilder meta = new StringBuilder();
        // Parts are joined with " · " and the shared-number warning starts a new line; example:
        // status set, empty category, phoneKind "t", active phone and 4 matches → "Статус: … · ⚠️
        // Временный номер\n⚠️ Общий номер ещё с: <second name> (+2)".
        if (!c.statusLabel.isEmpty()) meta.append("Статус: ").append(c.statusLabel);
        if (!c.category.isEmpty()) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append(c.category);
        }
        if ("t".equals(c.phoneKind)) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append("⚠️ Временный номер");
        }
        if (!c.phoneActive) {
            if (meta.length() > 0) meta.append(" · ");
            meta.append("⚠️ Неактуальный тел.");
        }
        // matches.get(1) is the first match after the primary; anything beyond two matches is
        // shown only as a count.
        if (matches != null && matches.size() > 1) {
            if (meta.length() > 0) meta.append("\n");
            meta.append("⚠️ Общий номер ещё с: ").append(matches.get(1).name);
            if (matches.size() > 2) meta.append(" (+").append(matches.size() - 2).append(")");
        }
        // The meta view is added only when at least one part was appended, so an empty line never
        // takes space.
        if (meta.length() > 0) {
            TextView metaView = new TextView(appCtx);
            metaView.setText(meta.toString());
            metaView.setTextColor(Color.parseColor("#93C5FD"));
            metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            metaLp.topMargin = dp(appCtx, 4);
            root.addView(metaView, metaLp);
        }

        // === NOTE ===
        if (!c.note.isEmpty()) {
            TextView note = new TextView(appCtx);
            note.setText("💬 «" + c.note + "»");
            note.setTextColor(Color.parseColor("#CBD5E1"));
            note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            note.setMaxLines(2);
            int pH = dp(appCtx, 9), pV = dp(appCtx, 6);
            note.setPadding(pH, pV, pH, pV);
            GradientDrawable noteBg = new GradientDrawable();
            noteBg.setColor(Color.parseColor("#1E293B"));
            noteBg.setCornerRadius(dp(appCtx, 9));
            note.setBackground(noteBg);
            LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteLp.topMargin = dp(appCtx, 7);
            root.addView(note, noteLp);
        }

        // === ROW: ОТКРЫТЬ В CRM ===
        LinearLayout row = new LinearLayout(appCtx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(appCtx, 10);

        TextView open = new TextView(appCtx);
        open.setText("↗ Открыть карточку в CRM");
        open.setTextColor(Color.parseColor("#022C22"));
        open.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        open.setTypeface(Typeface.DEFAULT_BOLD);
        open.setGravity(Gravity.CENTER);
        open.setPadding(dp(appCtx, 12), dp(appCtx, 8), dp(appCtx, 12), dp(appCtx, 8));
        GradientDrawable openBg = new GradientDrawable();
        openBg.setColor(Color.parseColor("#10B981"));
        openBg.setCornerRadius(dp(appCtx, 10));
        open.setBackground(openBg);
        // Opens the client page for c.id; NEW_TASK is required because the start comes from an
        // application context, and a failed launch is ignored so the card closes either way.
        open.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Prefs.CRM_BASE_URL + "/?client=" + c.id));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCtx.startActivity(i);
                } catch (Throwable ignored) {}
                CallKeepAliveService.stopForCallEnd(appCtx);
                removeCurrentInternal(appCtx);
            }
        });
        // Zero width with weight 1 stretches the button across the whole row.
        row.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        root.addView(row, rowLp);

        // === LAYOUT PARAMS ===
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                widthPx,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // Не забирает фокус, пропускает касания вне плашки,
                // показывается поверх экрана блокировки и включает экран.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT
        );
        // Anchored to the top centre; y comes from the saved dp position converted to pixels for
        // this display.
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = dp(appCtx, Prefs.getOverlayYDp(appCtx));
        // No window animation, so show and removal are instant.
        lp.windowAnimations = 0;
        // API 28+: разрешаем контенту заходить в зону выреза экрана.
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Перетаскивание плашки по вертикали; позиция сохраняется в prefs.
        root.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the raw Y at touch-down, the window y at that moment, and whether
            // the slop was crossed.
            private float downRawY;
            private int startY;
            private boolean dragging;
            @Override public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawY = ev.getRawY();
                        // lp is the same object stored as currentParams, so drag updates also
                        // change what reasserts reapply.
                        startY = lp.y;
                        dragging = false;
                        isUserDragging = false;
                        // Consuming ACTION_DOWN is what makes the following move and up events
                        // reach this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dy = ev.getRawY() - downRawY;
                        // 6 dp slop: smaller movements are treated as a tap and never move the
                        // card or block reasserts.
                        if (Math.abs(dy) > dp(appCtx, 6)) {
                            dragging = true;
                            isUserDragging = true;
                        }
                        if (dragging && currentView != null) {
                            // New y is the start plus the finger delta, clamped to at least 16 dp;
                            // example at density 3: start 200 px, delta -250 → max(48, -50) = 48
                            // px.
                            lp.y = Math.max(dp(appCtx, 16), startY + Math.round(dy));
                            try { wm.updateViewLayout(currentView, lp); } catch (Throwable ignore) {}
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Also runs on cancel so reasserts are never left blocked; the position is
                        // saved only when the gesture actually moved the card.
                        isUserDragging = false;
                        if (dragging) {
                            // сохраняем позицию в dp
                            Prefs.setOverlayYDp(appCtx, pxToDp(appCtx, lp.y));
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }
        });

        try {
            // Запоминаем, что показали при выключенном экране — пульсы
            // сделают полный reattach при включении.
            wasScreenOffAtShow = !PermissionsHelper.isScreenInteractive(appCtx);
            // addView can throw, for example when the overlay permission was revoked meanwhile;
            // the shared state below is assigned only after it succeeds.
            wm.addView(root, lp);
            currentView = root;
            currentParams = lp;
            currentStateLabel = stateLabel;
            currentLookup = result;
            currentIsTest = isTest;
            shownAtElapsedMs = SystemClock.elapsedRealtime();
            // Seeds the active-phase flag from the live state at show time, so a card shown while
            // already ringing treats the next IDLE as the end.
            int liveState = PermissionsHelper.getLiveCallState(appCtx);
            sawActiveTelephonyState = liveState == TelephonyManager.CALL_STATE_RINGING
                    || liveState == TelephonyManager.CALL_STATE_OFFHOOK;
            // The only place the one-shot end flag is re-armed, once per successful show.
            callEndedHandled = false;

            // Test cards get only the 15 s auto-hide and no monitors; every end path returns early
            // for them.
            if (isTest) {
                scheduleAutoHide(appCtx, 15000);
            } else {
                startActiveCallMonitors(appCtx);
            }
            int overlayMs = (int) (SystemClock.elapsedRealtime() - t0);
            return new ShowOutcome(true, overlayMs, "SHOWN_OK(" + reasonTag + ")");
        } catch (Throwable t) {
            // On failure the state stays cleared, since the previous card was already removed, and
            // the reason carries the exception class and message.
            int overlayMs = (int) (SystemClock.elapsedRealtime() - t0);
            return new ShowOutcome(false, overlayMs,
                    "ADD_VIEW_ERR:" + t.getClass().getSimpleName() + ":" + (t.getMessage() != null ? t.getMessage() : ""));
        }
    }

    /**
     * Запускает:
     *  1) приёмник SCREEN_ON / USER_PRESENT — поднимает плашку наверх;
     *  2) live-подписку на состояние звонка;
     *  3) пульсы reassert на 220/700/1500мс;
     *  4) watchdog каждые 1500мс по живому состоянию звонка.
     */
    private static void startActiveCallMonitors(final Context appCtx) {
        // Receiver registration failure is ignored; the other monitors still start.
        try {
            screenWakeReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    // Ignores broadcasts once the card is gone or the end was handled, although
                    // cancelActiveMonitors normally unregisters it first.
                    if (intent == null || currentView == null) return;
                    if (callEndedHandled) return;
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        reassertOnTop(appCtx, "screen_on");
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        reassertOnTop(appCtx, "user_present");
                    }
                }
            };
            IntentFilter iF = new IntentFilter();
            iF.addAction(Intent.ACTION_SCREEN_ON);
            iF.addAction(Intent.ACTION_USER_PRESENT);
            // Android 13+: флаг экспорта указывается явно.
            if (Build.VERSION.SDK_INT >= 33) {
                appCtx.registerReceiver(screenWakeReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appCtx.registerReceiver(screenWakeReceiver, iF);
            }
        } catch (Throwable ignore) {}

        // Replaces any earlier listener; without the phone-state permission it does nothing and
        // the watchdog alone detects the end.
        registerLiveCallListener(appCtx);

        // If the card was shown with the screen off and the screen is now on, the pulse passes
        // "screen_on" to force a full reattach; once the screen is seen on, the flag clears so
        // later pulses only update.
        pulse1Task = new Runnable() { @Override public void run() {
            reassertOnTop(appCtx, wasScreenOffAtShow && PermissionsHelper.isScreenInteractive(appCtx)
                    ? "screen_on" : "pulse220");
            if (PermissionsHelper.isScreenInteractive(appCtx)) wasScreenOffAtShow = false;
        }};
        pulse2Task = new Runnable() { @Override public void run() {
            reassertOnTop(appCtx, wasScreenOffAtShow && PermissionsHelper.isScreenInteractive(appCtx)
                    ? "screen_on" : "pulse700");
            if (PermissionsHelper.isScreenInteractive(appCtx)) wasScreenOffAtShow = false;
        }};
        // The last pulse always uses the light update path.
        pulse3Task = new Runnable() { @Override public void run() { reassertOnTop(appCtx, "pulse1500"); } };

        // Delays are counted from the end of showInternal, right after addView.
        MAIN.postDelayed(pulse1Task, 220);
        MAIN.postDelayed(pulse2Task, 700);
        MAIN.postDelayed(pulse3Task, 1500);

        // Polling loop: it re-posts itself every 1500 ms until the card is gone, the end is
        // handled, or an end is detected here.
        watchdogTask = new Runnable() { @Override public void run() {
            if (currentView == null || currentIsTest || callEndedHandled) return;
            long elapsedSinceShow = SystemClock.elapsedRealtime() - shownAtElapsedMs;
            int live = PermissionsHelper.getLiveCallState(appCtx);
            if (live == TelephonyManager.CALL_STATE_RINGING) {
                sawActiveTelephonyState = true;
            } else if (live == TelephonyManager.CALL_STATE_OFFHOOK) {
                sawActiveTelephonyState = true;
                // Переключаем статус на «Идёт разговор», если ещё не переключён.
                if (currentStateLabel != null
                        && !"\uD83D\uDFE2 Идёт разговор".contentEquals(currentStateLabel.getText())) {
                    currentStateLabel.setText("\uD83D\uDFE2 Идёт разговор");
                    currentStateLabel.setTextColor(Color.parseColor("#6EE7B7"));
                }
            } else if (live == TelephonyManager.CALL_STATE_IDLE) {
                // Without an active phase, IDLE ends the call only after 4500 ms; ticks land near
                // 1500, 3000, 4500 and 6000 ms, so usually the fourth tick closes it as
                // "watchdog_never_rang".
                if (sawActiveTelephonyState || elapsedSinceShow > 4500) {
                    handleCallEndedInternal(appCtx, sawActiveTelephonyState
                            ? "watchdog_idle" : "watchdog_never_rang");
                    return;
                }
                // IDLE, но активной фазы ещё не видели — ждём до 4.5с после показа.
            } else {
                // Состояние звонка неизвестно — закрываем через 45с.
                if (elapsedSinceShow > 45000) {
                    handleCallEndedInternal(appCtx, "fallback_45s_no_phonestate");
                    return;
                }
            }
            // this is the anonymous runnable, the same object as watchdogTask, so cancelling that
            // field stops the loop.
            MAIN.postDelayed(this, 1500);
        }};
        // First tick 1500 ms after the show.
        MAIN.postDelayed(watchdogTask, 1500);
    }

    // Текущий TelephonyCallback / PhoneStateListener — для отписки.
    private static Object activeTelephonyListener;

    /**
     * Подписка на изменения состояния звонка через TelephonyManager:
     * TelephonyCallback на API 31+, PhoneStateListener на более старых.
     */
    private static void registerLiveCallListener(Context appCtx) {
        // Unsubscribes first so at most one listener is ever registered.
        unregisterLiveCallListener(appCtx);
        if (!PermissionsHelper.hasPhoneStatePermission(appCtx)) return;
        try {
            TelephonyManager tm = (TelephonyManager) appCtx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;
            if (Build.VERSION.SDK_INT >= 31) {
                // API 31+: TelephonyCallback.CallStateListener — Executor = main Handler.
                Api31TelephonyHook.register(appCtx, tm);
            } else {
                // Pre-31 path: a deprecated PhoneStateListener forwarding each state to the shared
                // handler; it is created from the main thread, where startActiveCallMonitors runs.
                @SuppressWarnings("deprecation")
                PhoneStateListener legacy = new PhoneStateListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onCallStateChanged(int state, String incomingNumber) {
                        onLiveTelephonyStateChanged(appCtx, state);
                    }
                };
                tm.listen(legacy, PhoneStateListener.LISTEN_CALL_STATE);
                // Stored so unregisterLiveCallListener can unsubscribe it later.
                activeTelephonyListener = legacy;
            }
        } catch (Throwable ignore) {}
    }

    private static void unregisterLiveCallListener(Context appCtx) {
        // Read and cleared before unsubscribing, so repeated calls are no-ops even if the
        // unsubscribe below throws.
        Object l = activeTelephonyListener;
        activeTelephonyListener = null;
        if (l == null) return;
        try {
            TelephonyManager tm = (TelephonyManager) appCtx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;
            // Branches on the same SDK level as registration, so each listener type is removed
            // with its matching API.
            if (Build.VERSION.SDK_INT >= 31) {
                Api31TelephonyHook.unregister(tm, l);
            } else if (l instanceof PhoneStateListener) {
                @SuppressWarnings("deprecation")
                PhoneStateListener pl = (PhoneStateListener) l;
                // LISTEN_NONE stops all callbacks for this listener.
                tm.listen(pl, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Общий обработчик live-состояния звонка.
     * RINGING → reassert; OFFHOOK → onCallOffhook; IDLE → закрываем, если видели
     * активную фазу или с показа прошло больше 2500мс.
     */
    static void onLiveTelephonyStateChanged(final Context appCtx, final int state) {
        // Same guards as the watchdog: no card, a test card, or an end already handled means
        // nothing to do.
        if (currentView == null || currentIsTest || callEndedHandled) return;
        // Ringing only arms the active phase and nudges the card up with a light update.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            sawActiveTelephonyState = true;
            reassertOnTop(appCtx, "live_ringing");
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            sawActiveTelephonyState = true;
            onCallOffhook(appCtx, "live_offhook");
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Example: IDLE at 1800 ms without an active phase is ignored; the same IDLE at 3000
            // ms ends the call.
            long sinceShow = SystemClock.elapsedRealtime() - shownAtElapsedMs;
            // Канонический путь: видели active → idle.
            if (sawActiveTelephonyState) {
                handleCallEndedInternal(appCtx, "live_callback_idle");
                return;
            }
            // Активной фазы не видели, но с показа прошло >2500мс — звонок уже ушёл.
            if (sinceShow > 2500) {
                handleCallEndedInternal(appCtx, "live_callback_idle");
            }
        }
    }

    /** TelephonyCallback — изолированно для API 31+. */
    @android.annotation.TargetApi(31)
    private static final class Api31TelephonyHook {
        static void register(final Context ctx, TelephonyManager tm) {
            // Callbacks are posted to MAIN so they run on the main thread like the rest of the
            // state handling.
            Executor exec = new Executor() {
                @Override public void execute(Runnable r) { MAIN.post(r); }
            };
            Cb cb = new Cb(ctx);
            tm.registerTelephonyCallback(exec, cb);
            // Stored in the shared field so the generic unregister path can find it.
            activeTelephonyListener = cb;
        }
        static void unregister(TelephonyManager tm, Object l) {
            // The instanceof check lets a stray non-callback object pass through without a cast
            // failure.
            if (l instanceof TelephonyCallback) tm.unregisterTelephonyCallback((TelephonyCallback) l);
        }
        /**
         * Forwards every call-state change to onLiveTelephonyStateChanged with the application
         * context it was created with.
         */
        private static final class Cb extends TelephonyCallback implements TelephonyCallback.CallStateListener {
            private final Context appCtx;
            Cb(Context c) { appCtx = c; }
            @Override public void onCallStateChanged(int state) {
                OverlayController.onLiveTelephonyStateChanged(appCtx, state);
            }
        }
    }
}
