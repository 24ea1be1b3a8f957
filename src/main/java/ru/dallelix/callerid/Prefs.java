/*
 * Keeps device identity, the CRM session, sync status, release metadata and overlay position in
 * one private SharedPreferences file, opened through the application context. getDeviceId creates
 * the identifier lazily on its first read. isLoggedIn derives login state from the stored token's
 * length alone. clearAuthAndSync wipes everything except the device id, the overlay position and
 * the permission-screen flag. Writes use apply(), so they are queued asynchronously, and readers
 * in the same process see the new values immediately.
 */
package ru.dallelix.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Хранение сессии CRM и кэша синхронизации.
 * device_id генерится при первом запуске и пишется в SharedPreferences
 * (переустановка даёт новый id).
 */
public final class Prefs {

    /** Базовый URL CRM. */
    public static final String CRM_BASE_URL = "https://crm.example";

    /** Версия приложения. */
    public static final String APP_VERSION_NAME = "1.1.0";
    public static final int APP_VERSION_CODE = 2;

    private static final String FILE = "dallelix_caller_id_prefs";

    // ---- Идентификация устройства ----
    private static final String K_DEVICE_ID = "device_id";

    // ---- Сессия ----
    private static final String K_SESSION = "session_token";
    private static final String K_CSRF = "csrf";
    private static final String K_USER_ID = "user_id";
    private static final String K_USER_NAME = "user_name";
    private static final String K_USER_LOGIN = "user_login";
    private static final String K_USER_ROLE = "user_role";

    // ---- UI state ----
    private static final String K_XIAOMI_PERM_OPENED = "xiaomi_perm_opened";

    // ---- Синхронизация ----
    private static final String K_SYNC_CURSOR = "sync_cursor";
    private static final String K_LAST_SYNC_MS = "last_sync_ms";
    private static final String K_LAST_FULL_SYNC_MS = "last_full_sync_ms";
    private static final String K_SERVER_ACTIVE_TOTAL = "server_active_total";
    private static final String K_LAST_SYNC_ERROR = "last_sync_error";
    private static final String K_LATEST_VERSION_NAME = "latest_ver_name";
    private static final String K_LATEST_VERSION_CODE = "latest_ver_code";
    private static final String K_LATEST_DOWNLOAD_URL = "latest_download_url";

    // ---- Overlay UI ----
    private static final String K_OVERLAY_Y_DP = "overlay_y_dp";

    private Prefs() {}

    private static SharedPreferences sp(Context ctx) {
        // The application context is used, so any Context passed in reaches the same file.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ===== device identity =====
    public static String getDeviceId(Context ctx) {
        SharedPreferences p = sp(ctx);
        String id = p.getString(K_DEVICE_ID, "");
        // An empty value, or one shorter than 8 characters, is replaced. A new id is "and_" plus
        // the first 20 hex characters of a random UUID with its dashes removed, 24 characters in
        // all.
        if (id == null || id.length() < 8) {
            id = "and_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            p.edit().putString(K_DEVICE_ID, id).apply();
        }
        return id;
    }

    // ===== auth =====
    public static boolean isLoggedIn(Context ctx) {
        String s = getSessionToken(ctx);
        // Only a 64-character token counts as a session. An empty or shorter token from saveAuth
        // therefore means logged out.
        return s != null && s.length() == 64;
    }

    public static String getSessionToken(Context ctx) { return sp(ctx).getString(K_SESSION, ""); }
    public static String getCsrf(Context ctx)         { return sp(ctx).getString(K_CSRF, ""); }
    public static int    getUserId(Context ctx)      { return sp(ctx).getInt(K_USER_ID, 0); }
    public static String getUserName(Context ctx)    { return sp(ctx).getString(K_USER_NAME, ""); }
    public static String getUserLogin(Context ctx)   { return sp(ctx).getString(K_USER_LOGIN, ""); }
    public static String getUserRole(Context ctx)    { return sp(ctx).getString(K_USER_ROLE, ""); }

    public static void saveAuth(Context ctx, String sessionToken, String csrf, int userId,
                                String userName, String userLogin, String userRole) {
        // Null strings are stored as empty strings, so the getters never return null for these
        // keys.
        sp(ctx).edit()
                .putString(K_SESSION, sessionToken == null ? "" : sessionToken)
                .putString(K_CSRF, csrf == null ? "" : csrf)
                .putInt(K_USER_ID, userId)
                .putString(K_USER_NAME, userName == null ? "" : userName)
                .putString(K_USER_LOGIN, userLogin == null ? "" : userLogin)
                .putString(K_USER_ROLE, userRole == null ? "" : userRole)
                .apply();
    }

    /**
     * The three kept values are read before the wipe. Calling getDeviceId here also creates an id
     * if none existed yet.
     */
    public static void clearAuthAndSync(Context ctx) {
        // device_id, позицию оверлея и флаг Xiaomi сохраняем. Всё остальное сбрасываем.
        String deviceId = getDeviceId(ctx);
        int overlayY = getOverlayYDp(ctx);
        boolean xiaomiOpened = isXiaomiPermOpened(ctx);
        // SharedPreferences.Editor performs clear() before the puts on commit, whatever their
        // order in the chain, so the three values survive. Sync cursor, timestamps, errors and
        // release metadata are reset to their defaults.
        sp(ctx).edit()
                .clear()
                .putString(K_DEVICE_ID, deviceId)
                .putInt(K_OVERLAY_Y_DP, overlayY)
                .putBoolean(K_XIAOMI_PERM_OPENED, xiaomiOpened)
                .apply();
    }

    // ===== Xiaomi MIUI special permissions state =====

    /** Юзер открывал экран спец-разрешений MIUI. Сохраняется при logout. */
    public static boolean isXiaomiPermOpened(Context ctx) {
        return sp(ctx).getBoolean(K_XIAOMI_PERM_OPENED, false);
    }

    public static void setXiaomiPermOpened(Context ctx, boolean v) {
        sp(ctx).edit().putBoolean(K_XIAOMI_PERM_OPENED, v).apply();
    }

    // ===== sync =====
    public static String getSyncCursor(Context ctx)        { return sp(ctx).getString(K_SYNC_CURSOR, ""); }
    public static long   getLastSyncMs(Context ctx)         { return sp(ctx).getLong(K_LAST_SYNC_MS, 0L); }
    public static long   getLastFullSyncMs(Context ctx)     { return sp(ctx).getLong(K_LAST_FULL_SYNC_MS, 0L); }
    public static int    getServerActiveTotal(Context ctx)  { return sp(ctx).getInt(K_SERVER_ACTIVE_TOTAL, 0); }
    public static String getLastSyncError(Context ctx)      { return sp(ctx).getString(K_LAST_SYNC_ERROR, ""); }

    public static void saveSyncSuccess(Context ctx, String cursor, boolean wasFullSync, int serverActiveTotal) {
        // One timestamp is taken and used for both the last sync time and, on a full sync, the
        // last full sync time. This keeps the two equal after a full sync.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor e = sp(ctx).edit()
                .putString(K_SYNC_CURSOR, cursor == null ? "" : cursor)
                .putLong(K_LAST_SYNC_MS, now)
                .putInt(K_SERVER_ACTIVE_TOTAL, serverActiveTotal)
                .putString(K_LAST_SYNC_ERROR, "");
        if (wasFullSync) e.putLong(K_LAST_FULL_SYNC_MS, now);
        e.apply();
    }

    public static void saveSyncError(Context ctx, String err) {
        sp(ctx).edit().putString(K_LAST_SYNC_ERROR, err == null ? "" : err).apply();
    }

    public static void saveReleaseMeta(Context ctx, int code, String name, String downloadUrl) {
        sp(ctx).edit()
                .putInt(K_LATEST_VERSION_CODE, code)
                .putString(K_LATEST_VERSION_NAME, name == null ? "" : name)
                .putString(K_LATEST_DOWNLOAD_URL, downloadUrl == null ? "" : downloadUrl)
                .apply();
    }

    /** Последняя известная версия; fallback — APP_VERSION_* из сборки. */
    public static int getLatestVersionCode(Context ctx) {
        // Until saveReleaseMeta has run, and again after clearAuthAndSync, this reports the app's
        // own build version. So a comparison with APP_VERSION_CODE shows no update.
        return sp(ctx).getInt(K_LATEST_VERSION_CODE, APP_VERSION_CODE);
    }

    public static String getLatestVersionName(Context ctx) {
        return sp(ctx).getString(K_LATEST_VERSION_NAME, APP_VERSION_NAME);
    }

    public static String getLatestDownloadUrl(Context ctx) {
        // Without saved metadata, this falls back to a download path under CRM_BASE_URL.
        return sp(ctx).getString(K_LATEST_DOWNLOAD_URL, CRM_BASE_URL + "/caller-id.php?download=1");
    }

    // ===== overlay UI =====
    public static int getOverlayYDp(Context ctx)        { return sp(ctx).getInt(K_OVERLAY_Y_DP, 64); }
    public static void setOverlayYDp(Context ctx, int y) {
        // The stored value is clamped to 16–520: 600 is saved as 520, and 5 is saved as 16.
        sp(ctx).edit().putInt(K_OVERLAY_Y_DP, Math.max(16, Math.min(520, y))).apply();
    }
}
