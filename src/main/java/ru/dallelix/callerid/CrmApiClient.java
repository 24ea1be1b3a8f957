/*
 * Talks JSON over HTTP to the CRM's caller-id endpoint. Every request carries the device id, the
 * session token and the CSRF token from Prefs. signIn stores the session with Prefs.saveAuth,
 * syncNow pulls a full or delta client list into CallerDb and records the outcome in Prefs, and
 * uploadPendingLogs sends the queued diagnostic events and marks the accepted ones. All calls block,
 * so they must run off the main thread. The system property crm.base.url, when set, replaces
 * Prefs.CRM_BASE_URL.
 */
package ru.dallelix.callerid;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Клиент API CRM: вход, синхронизация кэша клиентов, отправка диагностики. */
public final class CrmApiClient {

    private static final int TIMEOUT_MS = 15_000;
    /** Сколько событий диагностики уходит одним запросом. */
    private static final int UPLOAD_BATCH = 200;

    private CrmApiClient() {}

    /** Итог синхронизации для SyncJobService и экрана. */
    public static final class SyncSummary {
        public final boolean ok;
        /** CRM ответила 401: сессия сброшена, повторять нет смысла. */
        public final boolean unauthorized;

        SyncSummary(boolean ok, boolean unauthorized) {
            this.ok = ok;
            this.unauthorized = unauthorized;
        }
    }

    /** HTTP status and the JSON body; a body that is not a JSON object reads as {}. */
    private static final class Reply {
        final int code;
        final JSONObject json;

        Reply(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        boolean ok() { return code == 200 && json.optBoolean("ok", false); }

        /** The server's own message when it gives one, else the HTTP status. */
        String error() { return json.optString("error", "HTTP " + code); }
    }

    private static String baseUrl() {
        return System.getProperty("crm.base.url", Prefs.CRM_BASE_URL);
    }

    /**
     * Вход по логину и паролю. Возвращает null при успехе, иначе текст ошибки для экрана.
     */
    public static String signIn(Context ctx, String login, String password) {
        Context app = ctx.getApplicationContext();
        try {
            Reply r = send(app, "login", "",
                    new JSONObject().put("login", login).put("password", password));
            JSONObject u = r.json.optJSONObject("user");
            if (r.ok() && u != null) {
                Prefs.saveAuth(app, r.json.optString("session_token", ""),
                        r.json.optString("csrf", ""), u.optInt("id", 0), u.optString("name", ""),
                        u.optString("login", ""), u.optString("role", ""));
            }
            // Prefs' own rule decides: only a 64-character token is a session.
            return Prefs.isLoggedIn(app) ? null : r.error();
        } catch (Exception e) {
            return "Нет связи с CRM: " + e.getMessage();
        }
    }

    /**
     * Синхронизация кэша: полная, если просили или курсора ещё нет, иначе дельта от курсора.
     */
    public static SyncSummary syncNow(Context ctx, boolean full) {
        Context app = ctx.getApplicationContext();
        String cursor = Prefs.getSyncCursor(app);
        boolean wantFull = full || cursor.isEmpty();
        try {
            Reply r = send(app, "sync", wantFull ? "&full=1"
                    : "&cursor=" + URLEncoder.encode(cursor, "UTF-8"), null);
            if (r.code == 401) {
                Prefs.clearAuthAndSync(app);
                return new SyncSummary(false, true);
            }
            if (!r.ok()) throw new IOException(r.error());
            JSONObject j = r.json;
            if (wantFull) {
                CallerDb.get(app).applyFullSync(j.optJSONArray("clients"));
            } else {
                CallerDb.get(app).applyDeltaSync(j.optJSONArray("clients"),
                        j.optJSONArray("removed_ids"));
            }
            Prefs.saveSyncSuccess(app, j.optString("cursor", ""), wantFull,
                    j.optInt("active_total", 0));
            JSONObject rel = j.optJSONObject("release");
            if (rel != null) {
                Prefs.saveReleaseMeta(app, rel.optInt("version_code", 0),
                        rel.optString("version_name", ""), rel.optString("download_url", ""));
            }
            return new SyncSummary(true, false);
        } catch (Exception e) {
            Prefs.saveSyncError(app, e.getClass().getSimpleName() + ": " + e.getMessage());
            return new SyncSummary(false, false);
        }
    }

    /** Отправить накопленные диагностические события; принятые сервером помечаются. */
    public static void uploadPendingLogs(Context ctx) {
        Context app = ctx.getApplicationContext();
        CallerDb db = CallerDb.get(app);
        List<CallerDb.DiagEntry> pending = db.getPendingDiagLogs(UPLOAD_BATCH);
        if (pending.isEmpty()) return;
        try {
            JSONArray logs = new JSONArray();
            for (CallerDb.DiagEntry e : pending) {
                logs.put(new JSONObject()
                        .put("id", e.id).put("ts_ms", e.tsMs).put("event", e.event)
                        .put("level", e.level).put("phone_masked", e.phoneMasked)
                        .put("client_id", e.clientId).put("lookup_ms", e.lookupMs)
                        .put("overlay_ms", e.overlayMs).put("outcome", e.outcome)
                        .put("details_json", e.detailsJson));
            }
            Reply r = send(app, "logs", "", new JSONObject().put("logs", logs));
            JSONArray accepted = r.json.optJSONArray("accepted_ids");
            if (!r.ok() || accepted == null) return;
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < accepted.length(); i++) ids.add(accepted.optLong(i, 0L));
            db.markDiagLogsUploaded(ids);
        } catch (Exception ignored) {
            // The entries stay pending and go with the next upload.
        }
    }

    /** One request: POST with a JSON body when body is given, else GET. */
    private static Reply send(Context app, String action, String query, JSONObject body)
            throws Exception {
        URL url = new URL(baseUrl() + "/caller-id.php?action=" + action + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-Device-Id", Prefs.getDeviceId(app));
            c.setRequestProperty("X-Session-Token", Prefs.getSessionToken(app));
            c.setRequestProperty("X-CSRF-Token", Prefs.getCsrf(app));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception notJson) {
                json = new JSONObject();
            }
            return new Reply(code, json);
        } finally {
            c.disconnect();
        }
    }
}
