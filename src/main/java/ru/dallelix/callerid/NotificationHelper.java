/*
 * Builds and posts one system notification carrying the caller card for a matched incoming call,
 * independent of any overlay window. Every build first makes sure the high-importance, silent
 * channel exists, then either fills the card from the primary match or falls back to a generic
 * notification that opens MainActivity. The show path and the call-ended path both post under
 * NOTIF_ID, so the ended version replaces the ongoing one in place.
 */
package ru.dallelix.callerid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Heads-up уведомление на системном уровне (не зависит от "разрешения поверх окон").
 */
public final class NotificationHelper {

    private NotificationHelper() {}

    /**
     * Once a channel exists on a device, its importance and sound can no longer be changed by the
     * app, so changing them needs a new ID.
     */
    public static final String CHANNEL_ID = "dallelix_caller_heads_up_v2";
    public static final int NOTIF_ID = 7101;

    /**
     * Creating a channel whose ID already exists does not reset the user's choices, which lets
     * every builder call this first.
     */
    public static void ensureChannel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Определитель клиентов CRM (входящие)", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Показывает карточку клиента АкваДома при входящем звонке и на экране блокировки");
        // Vibration and sound are off, so the heads-up display relies on IMPORTANCE_HIGH alone.
        ch.enableVibration(false);
        ch.setSound(null, null);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /**
     * Построить уведомление с карточкой клиента для экрана блокировки (heads-up).
     * Нажатие открывает карточку клиента в CRM через deep-link.
     */
    public static Notification buildCallerNotification(Context ctx, CallerDb.LookupResult r, boolean ongoing) {
        ensureChannel(ctx);
        // Without a match this returns the generic notification rather than null, so callers
        // always get something they can post.
        if (r == null || !r.hasMatch()) {
            return buildFallbackServiceNotification(ctx);
        }
        CallerDb.ClientMatch m = r.primary();

        String deepLink = Prefs.CRM_BASE_URL + "/?client=" + m.id;
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using m.id as the request code gives each client its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one for the same client.
        PendingIntent pi = PendingIntent.getActivity(ctx, m.id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title is the name alone when city is empty, otherwise "name · city".
        String title = m.name + (m.city.isEmpty() ? "" : " · " + m.city);
        StringBuilder body = new StringBuilder();
        // The badge text loses its "● " prefix; each later part is added only when it is
        // non-empty, and the order count only when hasOrders is set and the count is above 0.
        body.append(m.buildOwnerBadgeText().replace("● ", ""));
        if (!m.statusLabel.isEmpty()) body.append(" · ").append(m.statusLabel);
        if (m.hasOrders && m.ordersCount > 0) body.append(" · ").append(m.ordersCount).append(" зак. 1С");
        if (!m.note.isEmpty()) body.append("\n").append(m.note);

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(body.toString())
                .setStyle(new Notification.BigTextStyle().bigText(body.toString()))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(!ongoing)
                .setContentIntent(pi)
                .addAction(new Notification.Action.Builder(null, "Открыть в CRM", pi).build());
        if (!ongoing) {
            // Ended notifications disappear after 180000 ms, three minutes; ongoing ones have no
            // timeout.
            b.setTimeoutAfter(180_000);
        }
        return b.build();
    }

    /** Запасное уведомление, когда совпадения нет. */
    public static Notification buildFallbackServiceNotification(Context ctx) {
        ensureChannel(ctx);
        Intent ui = new Intent(ctx, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, ui,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("АкваДом Звонки")
                .setContentText("Определение входящего номера CRM…")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .build();
    }

    /** Показать уведомление с карточкой клиента (вызывать при получении результата поиска). */
    public static void showCallerNotification(Context ctx, CallerDb.LookupResult r, boolean ongoing) {
        // With no match nothing is posted, unlike buildCallerNotification, which would return the
        // fallback.
        if (r == null || !r.hasMatch()) return;
        if (!PermissionsHelper.areNotificationsEnabled(ctx)) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Reusing NOTIF_ID means a new call's card replaces the previous one instead of adding
            // a second.
            nm.notify(NOTIF_ID, buildCallerNotification(ctx, r, ongoing));
        } catch (Throwable ignored) {}
    }

    /** Обновить уведомление, когда звонок завершён (делает его незакреплённым). */
    public static void onCallEndedNotification(Context ctx, CallerDb.LookupResult r) {
        if (r == null || !r.hasMatch()) return;
        if (!PermissionsHelper.areNotificationsEnabled(ctx)) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Posting under the same ID with ongoing false turns the pinned card into a
            // dismissible one that times out.
            nm.notify(NOTIF_ID, buildCallerNotification(ctx, r, false));
        } catch (Throwable ignored) {}
    }
}
