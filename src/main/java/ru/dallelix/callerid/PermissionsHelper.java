/*
 * Answers yes/no questions about what the app is currently allowed to do, for call screening and
 * its overlay. It covers runtime permissions, the call-screening role, overlay, notification and
 * battery-optimization settings, screen and keyguard state, and the live call state. For devices
 * matched by isXiaomiDevice, it reads two extra app-op modes through reflection.
 * isXiaomiSpecialPermsReady uses those modes and falls back to a flag kept in Prefs when they
 * cannot be read. buildXiaomiPermEditorIntents returns settings intents ordered from the most
 * specific component to the generic app-details screen. Checks that cannot be completed return a
 * fixed default per method, not an exception.
 */
package ru.dallelix.callerid;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Разрешения для CallScreeningService и оверлея.
 */
public final class PermissionsHelper {
    // ---- Xiaomi/MIUI special ops (не видны в Android SDK) ----
    public static final int MIUI_OP_SHOW_WHEN_LOCKED  = 10020;
    public static final int MIUI_OP_BG_START_ACTIVITY = 10021;

    /** Xiaomi/Redmi/Poco по производителю или бренду. */
    public static boolean isXiaomiDevice() {
        // Manufacturer and brand are joined with a space, and a null field counts as empty. For
        // example, "Xiaomi" plus "Redmi" becomes "xiaomi redmi" after lowercasing.
        String m = ((Build.MANUFACTURER != null) ? Build.MANUFACTURER : "") + " "
                + ((Build.BRAND != null) ? Build.BRAND : "");
        m = m.toLowerCase(Locale.ROOT);
        // Plain substring matching, so any manufacturer or brand string that contains one of the
        // three words matches.
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    /**
     * Читает режим MIUI-операции через AppOpsManager.checkOpNoThrow (reflection, API скрытое).
     * @return 0=MODE_ALLOWED, 1=MODE_IGNORED, 2=MODE_ERRORED, 3=MODE_DEFAULT, -1=не удалось
     */
    public static int getXiaomiOpMode(Context ctx, int opCode) {
        // On other devices this returns -1 without touching AppOpsManager, so callers get the same
        // value as for a failed read.
        if (!isXiaomiDevice()) return -1;
        try {
            AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (aom == null) return -1;
            // Looks up the (int, int, String) overload by reflection and calls it with this app's
            // uid and package name. A missing method, a security error or anything else thrown
            // becomes -1.
            java.lang.reflect.Method m = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            Object res = m.invoke(aom, opCode, android.os.Process.myUid(), ctx.getPackageName());
            return (res instanceof Integer) ? (Integer) res : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** true = MIUI явно не разрешил показ на экране блокировки (режим > 0). */
    public static boolean isXiaomiLockScreenExplicitlyDenied(Context ctx) {
        // Any mode above zero (ignored, errored or default) counts as denied. An unreadable mode
        // (-1) does not.
        return getXiaomiOpMode(ctx, MIUI_OP_SHOW_WHEN_LOCKED) > 0;
    }

    /**
     * Все MIUI special-разрешения готовы?
     * На Xiaomi: true если MIUI разрешил обе операции, либо режим не читается
     * и юзер отмечал, что открывал экран разрешений.
     */
    public static boolean isXiaomiSpecialPermsReady(Context ctx) {
        // Other devices have no such operations, so they always count as ready.
        if (!isXiaomiDevice()) return true;
        int lockMode = getXiaomiOpMode(ctx, MIUI_OP_SHOW_WHEN_LOCKED);
        int bgMode   = getXiaomiOpMode(ctx, MIUI_OP_BG_START_ACTIVITY);
        // Не разрешено в MIUI — нельзя
        if (lockMode > 0 || bgMode > 0) return false;
        // Если оба ALLOWED — готово
        if (lockMode == 0 && bgMode == 0) return true;
        // Режим не читается (-1) — полагаемся на отметку юзера
        return Prefs.isXiaomiPermOpened(ctx);
    }

    /**
     * Список Intent-кандидатов для открытия экрана спец-разрешений MIUI.
     */
    public static List<Intent> buildXiaomiPermEditorIntents(Context ctx) {
        // The candidates run from two explicit activities, to the editor action limited to the
        // package, to the standard app-details screen. The first three pass the app through the
        // "extra_pkgname" extra, and the last one through a package: URI.
        String pkg = ctx.getPackageName();
        List<Intent> list = new ArrayList<>();
        // Прямой permission editor.
        Intent i1 = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i1.setComponent(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity"));
        i1.putExtra("extra_pkgname", pkg);
        list.add(i1);
        Intent i2 = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i2.setComponent(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
        i2.putExtra("extra_pkgname", pkg);
        list.add(i2);
        // Универсальный (package resolve)
        Intent i3 = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i3.setPackage("com.miui.securitycenter");
        i3.putExtra("extra_pkgname", pkg);
        list.add(i3);
        // Fallback в обычные App Info Settings
        Intent i4 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i4.setData(Uri.fromParts("package", pkg, null));
        list.add(i4);
        return list;
    }

    private PermissionsHelper() {}

    /**
     * Роль CALL_SCREENING, если API 29+ и роль доступна, иначе считаем
     * permission READ_PHONE_STATE достаточным.
     */
    public static boolean isCallScreeningRoleHeld(Context ctx) {
        // The role API exists only from API 29. On older systems, or when the role is not offered,
        // the method falls through to the permission check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                return rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
            }
        }
        return hasPhoneStatePermission(ctx);
    }

    public static boolean hasPhoneStatePermission(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallLogPermission(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areAllCallPermissionsReady(Context ctx) {
        // Evaluation stops at the first missing item. On the fallback path of
        // isCallScreeningRoleHeld, the phone-state permission is checked twice, with the same
        // result both times.
        return isCallScreeningRoleHeld(ctx)
                && hasPhoneStatePermission(ctx)
                && hasCallLogPermission(ctx)
                && hasContactsPermission(ctx);
    }

    public static boolean isOverlayEnabled(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    public static boolean areNotificationsEnabled(Context ctx) {
        // From API 33 the runtime permission must be granted first; the app-level switch is
        // checked after that.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as enabled.
        return nm == null || nm.areNotificationsEnabled();
    }

    public static boolean isBatteryUnrestricted(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Unlike notifications, a missing PowerManager gives false here.
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /**
     * Интерактивен ли экран сейчас?
     * Возвращает true если экран интерактивен или проверить не удалось.
     */
    public static boolean isScreenInteractive(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or a thrown error both give true, so callers go on as if the
            // screen were on.
            return pm == null || pm.isInteractive();
        } catch (Throwable ignored) {
            return true; // по умолчанию разрешаем
        }
    }

    /**
     * Экран заблокирован (KeyguardManager.isKeyguardLocked); false, если проверить не удалось.
     */
    public static boolean isKeyguardLocked(Context ctx) {
        try {
            KeyguardManager km = (KeyguardManager)
                    ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // Errors and a missing manager both give false, the opposite default from
            // isScreenInteractive.
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Живой TelephonyManager.getCallState() — текущий статус звонка в реальном времени.
     * Требует READ_PHONE_STATE.
     *
     * @return CALL_STATE_IDLE / RINGING / OFFHOOK или -1 если состояние недоступно.
     */
    public static int getLiveCallState(Context ctx) {
        try {
            // Without the permission, this returns -1 before the TelephonyManager is queried.
            if (!hasPhoneStatePermission(ctx)) return -1;
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getCallState() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
