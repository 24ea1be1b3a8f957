/*
 * Keeps an on-device SQLite store so that an incoming number can be matched to CRM clients without
 * network access. It also holds a ring of recent calls and a queue of diagnostic events waiting to
 * be uploaded. Sync code fills clients_cache and phones_cache through applyFullSync or
 * applyDeltaSync. lookupPhone and searchLocal join those two tables to build ClientMatch objects,
 * and recordRecentCall turns a LookupResult into a stored history row. One shared instance comes
 * from get(). Cache and call-history writes serialize on cacheWriteLock, diagnostic writes
 * serialize on diagLock, and wipeAll takes both in that order. A volatile counter caches the
 * client count and is refreshed after every sync.
 */
package ru.dallelix.callerid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальная SQLite-база для Caller ID: кэш клиентов CRM и их телефонов,
 * история звонков и диагностические логи. Поиск при звонке идёт по локальному
 * индексу, без сетевых запросов.
 */
public final class CallerDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "caller_cache.db";
    /**
     * Raising this runs onUpgrade, which only re-executes onCreate. Missing tables and indexes get
     * created, while existing tables keep their current columns.
     */
    private static final int DB_VERSION = 2;

    /**
     * Volatile, so the double-checked locking in get() never hands another thread a reference to a
     * half-built instance.
     */
    private static volatile CallerDb INSTANCE;

    public static CallerDb get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (CallerDb.class) {
                if (INSTANCE == null) {
                    // The application context is stored, so the singleton does not hold on to
                    // whichever Activity or Service called get() first. Every later call ignores
                    // its ctx argument.
                    INSTANCE = new CallerDb(ctx.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private CallerDb(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        // Write-ahead logging lets the lookup queries read while a sync transaction is writing.
        // The writers use beginTransactionNonExclusive, which suits this mode.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the CRM client id taken from the sync payload, not generated locally, so INSERT OR
        // REPLACE on it updates a client in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS clients_cache ("
                + "id INTEGER PRIMARY KEY,"
                + "name TEXT NOT NULL,"
                + "city TEXT NOT NULL,"
                + "status TEXT NOT NULL,"
                + "status_label TEXT NOT NULL,"
                + "owner_id INTEGER NOT NULL DEFAULT 0,"
                + "owner_name TEXT NOT NULL DEFAULT '',"
                + "is_1c INTEGER NOT NULL DEFAULT 0,"
                + "has_orders INTEGER NOT NULL DEFAULT 0,"
                + "orders_count INTEGER NOT NULL DEFAULT 0,"
                + "last_order_at TEXT NOT NULL DEFAULT '',"
                + "category TEXT NOT NULL DEFAULT '',"
                + "note TEXT NOT NULL DEFAULT ''"
                + ")");
        // The key is phone plus client, so one number can belong to several clients; this is why a
        // lookup may return more than one match. last10 holds the PhoneNorm.last10 tail used for
        // suffix matching.
        db.execSQL("CREATE TABLE IF NOT EXISTS phones_cache ("
                + "phone TEXT NOT NULL,"
                + "last10 TEXT NOT NULL,"
                + "client_id INTEGER NOT NULL,"
                + "kind TEXT NOT NULL DEFAULT 'p',"
                + "is_active INTEGER NOT NULL DEFAULT 1,"
                + "is_primary INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (phone, client_id)"
                + ")");
        // Serves the last10 branch of the WHERE clause in lookupPhone.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phones_last10 ON phones_cache(last10)");
        // Serves the per-client phone deletes in applyDeltaSync.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_phones_client ON phones_cache(client_id)");

        // История звонков.
        db.execSQL("CREATE TABLE IF NOT EXISTS recent_calls_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "phone TEXT NOT NULL,"
                + "formatted_phone TEXT NOT NULL,"
                + "client_id INTEGER NOT NULL DEFAULT 0,"
                + "client_name TEXT NOT NULL DEFAULT '',"
                + "sub_line TEXT NOT NULL DEFAULT '',"
                + "owner_badge TEXT NOT NULL DEFAULT '',"
                + "owner_tone INTEGER NOT NULL DEFAULT 0,"
                + "called_at INTEGER NOT NULL"
                + ")");
        // Supports the newest-first reads in getRecentCalls and the trim to 40 rows in
        // recordRecentCall.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_recent_calls_time ON recent_calls_log(called_at DESC)");

        // Локальные диагностические логи.
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_logs ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ts_ms INTEGER NOT NULL,"
                + "event TEXT NOT NULL,"
                + "level TEXT NOT NULL DEFAULT 'info',"
                + "phone_masked TEXT NOT NULL DEFAULT '',"
                + "client_id INTEGER NOT NULL DEFAULT 0,"
                + "lookup_ms INTEGER NOT NULL DEFAULT -1,"
                + "overlay_ms INTEGER NOT NULL DEFAULT -1,"
                + "outcome TEXT NOT NULL DEFAULT '',"
                + "details_json TEXT NOT NULL DEFAULT '{}',"
                + "uploaded INTEGER NOT NULL DEFAULT 0"
                + ")");
        // Matches the scan in getPendingDiagLogs, which filters on uploaded = 0 and orders by id
        // ascending.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diag_logs_uploaded ON diag_logs(uploaded, id ASC)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement in onCreate uses IF NOT EXISTS, so re-running it keeps all cached rows.
        onCreate(db);
    }

    /** Гидратировать БД и кеш счётчика (тяжёлый IO — не на главном потоке). */
    public void warmUp() {
        try {
            // Reading one row forces the helper to open, create or upgrade the database file now.
            // The first real lookup during a call then does not pay that cost.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT phone FROM phones_cache LIMIT 1", null)) {
                c.moveToFirst();
            }
            // Primes the counter. Any failure is swallowed and leaves the counter at -1, so
            // getCachedClientsApprox tries again later. The lock keeps a count taken before a
            // sync's commit from landing after the sync's own fresh value.
            synchronized (cacheWriteLock) {
                cachedClientsApprox = getCachedClientsCount();
            }
        } catch (Throwable ignore) {}
    }

    /** Возвращает число клиентов из кеша счётчика, при необходимости пересчитывая его. */
    public int getCachedClientsApprox() {
        // -1 is the not-yet-counted sentinel. Once a count has succeeded, the stored value is
        // returned without touching the database.
        int cached = this.cachedClientsApprox;
        if (cached >= 0) {
            return cached;
        }
        try {
            synchronized (cacheWriteLock) {
                return this.cachedClientsApprox = getCachedClientsCount();
            }
        } catch (Throwable ignore) {
            // A failed count returns 0 but leaves the field at -1, so the next call tries again.
            return 0;
        }
    }

    /** ISO-дата (yyyy-MM-dd...) → dd.MM.yy; короткие строки возвращаются как есть. */
    public static String formatIsoDateShort(String iso) {
        // null gives an empty string, and any string shorter than ten characters comes back
        // unchanged.
        if (iso == null || iso.length() < 10) return iso == null ? "" : iso;
        // Takes characters 8–9, 5–6 and 2–3, turning a YYYY-MM-DD prefix into DD.MM.YY. Anything
        // after the tenth character, such as a time part, is dropped.
        return iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(2, 4);
    }

    // ===================== CACHE APPLY =====================

    private final Object cacheWriteLock = new Object();
    /**
     * -1 means unknown. Every write, from the syncs, wipeAll and the counts in warmUp and
     * getCachedClientsApprox, holds cacheWriteLock;
     * readers see it without locking because it is volatile.
     */
    private volatile int cachedClientsApprox = -1;

    /** Полная замена кэша клиентов и телефонов. */
    public void applyFullSync(JSONArray clientsWithPhones) throws Exception {
        // The lock keeps this delete-then-insert sequence from interleaving with a delta sync,
        // recordRecentCall or wipeAll in this process.
        synchronized (cacheWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            // If insertClientItemsBatch throws, setTransactionSuccessful is never reached.
            // endTransaction then rolls back both deletes, so the old cache survives, and the
            // exception propagates to the caller.
            db.beginTransactionNonExclusive();
            try {
                db.delete("phones_cache", null, null);
                db.delete("clients_cache", null, null);
                // A null or empty array leaves both tables empty after commit, because
                // insertClientItemsBatch returns at once.
                insertClientItemsBatch(db, clientsWithPhones);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Counted after the commit, so the counter reflects what readers now see. After a
            // rollback this line is skipped and the old value stays.
            cachedClientsApprox = getCachedClientsCount();
        }
    }

    /**
     * Дельта-применение.
     * clientsWithPhones — массив upserts.
     * removedIds — массив id удалённых клиентов (удаляются и клиент, и его телефоны).
     * Каждый upsert делается DELETE старых phones и строки клиента + INSERT новых.
     */
    public void applyDeltaSync(JSONArray clientsWithPhones, JSONArray removedIds) throws Exception {
        synchronized (cacheWriteLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Removals run before upserts, so an id present in both arrays ends up re-inserted
                // from the upsert data.
                if (removedIds != null && removedIds.length() > 0) {
                    SQLiteStatement delPhones = db.compileStatement(
                            "DELETE FROM phones_cache WHERE client_id = ?");
                    SQLiteStatement delClient = db.compileStatement(
                            "DELETE FROM clients_cache WHERE id = ?");
                    for (int i = 0; i < removedIds.length(); i++) {
                        // Missing or non-numeric entries become 0 and are skipped by the id > 0
                        // check.
                        long id = removedIds.optLong(i, 0L);
                        if (id > 0) {
                            // A client's phones and its row are deleted together, so no phone row
                            // is left pointing at a removed client.
                            delPhones.bindLong(1, id); delPhones.executeUpdateDelete();
                            delClient.bindLong(1, id); delClient.executeUpdateDelete();
                        }
                    }
                }
                if (clientsWithPhones != null && clientsWithPhones.length() > 0) {
                    // The old phones and row of each upserted client are cleared first. INSERT OR
                    // REPLACE only replaces rows with the same phone and client, so without this
                    // step numbers dropped on the server would stay in the cache, and a client
                    // left with no phones, which the insert skips, would keep its old row.
                    SQLiteStatement delPhones = db.compileStatement(
                            "DELETE FROM phones_cache WHERE client_id = ?");
                    SQLiteStatement delClient = db.compileStatement(
                            "DELETE FROM clients_cache WHERE id = ?");
                    for (int i = 0; i < clientsWithPhones.length(); i++) {
                        JSONObject c = clientsWithPhones.optJSONObject(i);
                        if (c == null) continue;
                        long id = c.optLong("id", 0);
                        if (id <= 0) continue;
                        delPhones.bindLong(1, id); delPhones.executeUpdateDelete();
                        delClient.bindLong(1, id); delClient.executeUpdateDelete();
                    }
                    // Reuses the full-sync insert, which writes the client row again with the new
                    // phone set, all within this transaction.
                    insertClientItemsBatch(db, clientsWithPhones);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Refreshed only after a successful commit, just as in applyFullSync.
            cachedClientsApprox = getCachedClientsCount();
        }
    }

    /**
     * Each item is a client object with a phones array. Each phone entry is itself an array of
     * [phone, kind, active, primary], and only the first element is required.
     */
    private void insertClientItemsBatch(SQLiteDatabase db, JSONArray clientsWithPhones) throws Exception {
        if (clientsWithPhones == null || clientsWithPhones.length() == 0) return;
        SQLiteStatement insertC = db.compileStatement(
                "INSERT OR REPLACE INTO clients_cache("
                        + "id, name, city, status, status_label, "
                        + "owner_id, owner_name, is_1c, has_orders, orders_count, "
                        + "last_order_at, category, note) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        SQLiteStatement insertP = db.compileStatement(
                "INSERT OR REPLACE INTO phones_cache("
                        + "phone, last10, client_id, kind, is_active, is_primary) "
                        + "VALUES (?, ?, ?, ?, ?, ?)");
        for (int i = 0; i < clientsWithPhones.length(); i++) {
            JSONObject o = clientsWithPhones.optJSONObject(i);
            if (o == null) continue;
            long id = o.optLong("id", 0);
            // Items without a positive id are skipped.
            if (id <= 0) continue;
            JSONArray phones = o.optJSONArray("phones");
            // A client with no phones is never written, so clients_cache only holds clients that
            // can be reached by number.
            if (phones == null || phones.length() == 0) continue;

            // The compiled statement is reused for the whole batch, so clearBindings drops the
            // previous client's parameters before rebinding.
            insertC.clearBindings();
            insertC.bindLong  (1, id);
            insertC.bindString(2, o.optString("name", ""));
            insertC.bindString(3, o.optString("city", ""));
            insertC.bindString(4, o.optString("status", ""));
            insertC.bindString(5, o.optString("status_label", ""));
            // A JSON null owner_id becomes 0, the same as the column default for a client without
            // an owner.
            insertC.bindLong  (6, o.isNull("owner_id") ? 0L : o.optLong("owner_id", 0));
            insertC.bindString(7, o.optString("owner_name", ""));
            // Flags and counts go through optInt, so missing or non-numeric values become 0.
            insertC.bindLong  (8, o.optInt("is_1c", 0));
            insertC.bindLong  (9, o.optInt("has_orders", 0));
            insertC.bindLong  (10, o.optInt("orders_count", 0));
            insertC.bindString(11, o.optString("last_order_at", ""));
            insertC.bindString(12, o.optString("category", ""));
            insertC.bindString(13, o.optString("note", ""));
            insertC.executeInsert();

            for (int j = 0; j < phones.length(); j++) {
                JSONArray p = phones.optJSONArray(j);
                if (p == null || p.length() < 1) continue;
                // The stored phone is whatever PhoneNorm.normalize returns. Entries that normalize
                // to an empty string are skipped.
                String phone = PhoneNorm.normalize(p.optString(0, ""));
                if (phone.isEmpty()) continue;
                String last10 = PhoneNorm.last10(phone);
                // Shorter entries take defaults: kind p, active 1, primary 0. For example,
                // [number, "t"] stores kind t, active 1 and primary 0.
                String kind   = p.length() > 1 ? p.optString(1, "p") : "p";
                int active    = p.length() > 2 ? p.optInt(2, 1) : 1;
                int primary   = p.length() > 3 ? p.optInt(3, 0) : 0;
                insertP.clearBindings();
                insertP.bindString(1, phone);
                insertP.bindString(2, last10);
                insertP.bindLong  (3, id);
                // Any kind other than exactly t is stored as p, so the column only ever holds
                // these two values.
                insertP.bindString(4, "t".equals(kind) ? "t" : "p");
                // Any non-zero flag is stored as 1; for example, an active value of 2 stores 1.
                insertP.bindLong  (5, active != 0 ? 1L : 0L);
                insertP.bindLong  (6, primary != 0 ? 1L : 0L);
                // Because of OR REPLACE, a number listed twice for the same client keeps the last
                // entry's kind and flags.
                insertP.executeInsert();
            }
        }
    }

    /**
     * Unlike getCachedClientsApprox, this always queries the table and lets database errors
     * propagate.
     */
    public int getCachedClientsCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM clients_cache", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Counts the phone table directly, with no caching.
     */
    public int getCachedPhonesCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM phones_cache", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ===================== LOOKUP =====================

    public LookupResult lookupPhone(String rawPhone, int currentUserId) {
        String norm = PhoneNorm.normalize(rawPhone);
        String pretty = PhoneNorm.formatPretty(rawPhone);
        // An empty normalized form returns at once with no matches, but callers still get the
        // pretty form for display.
        if (norm.isEmpty()) {
            return new LookupResult("", pretty, Collections.<ClientMatch>emptyList());
        }
        String tail10 = PhoneNorm.last10(norm);
        SQLiteDatabase db = getReadableDatabase();

        Map<Integer, ClientMatch> seen = new LinkedHashMap<Integer, ClientMatch>();
        // Rows come from two branches. The first is an exact stored phone. The second applies only
        // when tail10 is exactly ten characters and takes any stored phone of at most eleven
        // characters with the same last10. That second branch over-collects, and the loop below
        // narrows it.
        String sql =
                "SELECT p.phone, p.kind, p.is_active, "
                        + "c.id, c.name, c.city, c.status, c.status_label, "
                        + "c.owner_id, c.owner_name, c.is_1c, c.has_orders, "
                        + "c.orders_count, c.last_order_at, c.category, c.note "
                        + "FROM phones_cache p "
                        + "JOIN clients_cache c ON c.id = p.client_id "
                        + "WHERE p.phone = ? OR (LENGTH(?) = 10 AND LENGTH(p.phone) <= 11 AND p.last10 = ?)";
        try (Cursor c = db.rawQuery(sql, new String[]{ norm, tail10, tail10 })) {
            while (c.moveToNext()) {
                String matched = c.getString(0);
                // Совпадение точное либо оба номера 11-значные с префиксом 7/8.
                boolean exact = norm.equals(matched) || 
                              (norm.length() == 11 && matched.length() == 11 && 
                               (norm.charAt(0) == '7' || norm.charAt(0) == '8') &&
                               (matched.charAt(0) == '7' || matched.charAt(0) == '8'));
                // Example: an incoming 89991234567 against a stored 79991234567 passes through the
                // 11-digit 7/8 rule. A stored ten-digit 9991234567 is returned by the SQL but
                // rejected here because the lengths differ.
                if (!exact) continue;
                
                int id = c.getInt(3);
                int ownerId = c.getInt(8);
                // A non-positive currentUserId never marks a client as mine, even one whose
                // owner_id is 0.
                boolean isMine = currentUserId > 0 && ownerId == currentUserId;
                ClientMatch m = new ClientMatch(
                        id,
                        c.getString(4),   // name
                        c.getString(5),   // city
                        c.getString(6),   // status
                        c.getString(7),   // status_label
                        ownerId,
                        c.getString(9),   // owner_name
                        isMine,
                        c.getInt(10) != 0,
                        c.getInt(11) != 0,
                        c.getInt(12),
                        c.getString(13),
                        c.getString(14),
                        c.getString(15),
                        c.getString(1),
                        c.getInt(2) != 0,
                        matched);
                // Keeps one match per client. When several of a client's phones hit the query, the
                // one with the higher scorePhoneQuality wins, and a tie keeps the earlier row.
                ClientMatch existing = seen.get(id);
                if (existing == null || scorePhoneQuality(m) > scorePhoneQuality(existing)) {
                    seen.put(id, m);
                }
            }
        }
        List<ClientMatch> matches = new ArrayList<ClientMatch>(seen.values());
        // Precedence: active phone first, then non-t kind, then clients with orders, then the
        // caller's own clients, then later lastOrderAt, then higher id. lastOrderAt is compared as
        // a string, so ISO dates sort in time order and an empty date sorts after any real one.
        Collections.sort(matches, new Comparator<ClientMatch>() {
            @Override public int compare(ClientMatch a, ClientMatch b) {
                if (a.phoneActive != b.phoneActive) return a.phoneActive ? -1 : 1;
                boolean aT = "t".equals(a.phoneKind);
                boolean bT = "t".equals(b.phoneKind);
                if (aT != bT) return aT ? 1 : -1;
                if (a.hasOrders != b.hasOrders) return a.hasOrders ? -1 : 1;
                if (a.isMine != b.isMine) return a.isMine ? -1 : 1;
                int byDate = b.lastOrderAt.compareTo(a.lastOrderAt);
                if (byDate != 0) return byDate;
                return Integer.compare(b.id, a.id);
            }
        });
        // The first element becomes LookupResult.primary, which recordRecentCall stores and
        // pickSampleMatchForTest returns.
        return new LookupResult(norm, pretty, matches);
    }

    /**
     * Active adds 10 and non-t adds 4. So an active t phone (10) beats an inactive p phone (4),
     * and an active p phone (14) beats both.
     */
    private static int scorePhoneQuality(ClientMatch m) {
        int score = 0;
        if (m.phoneActive) score += 10;
        if (!"t".equals(m.phoneKind)) score += 4;
        return score;
    }

    // ===================== TEST SAMPLE =====================

    /**
     * Delegates to lookupPhone with the first active phone of a cached client,
     * preferring the given owner's clients and clients with orders.
     */
    public ClientMatch pickSampleMatchForTest(int ownerUserId) {
        // (c.owner_id = ?) evaluates to 1 or 0, so DESC lists the given owner's clients first,
        // then clients with orders, then the lowest id.
        String query =
                "SELECT p.phone FROM phones_cache p "
              + "JOIN clients_cache c ON c.id = p.client_id "
              + "WHERE p.is_active = 1 "
              + "ORDER BY (c.owner_id = ?) DESC, c.has_orders DESC, c.id ASC "
              + "LIMIT 1";
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(ownerUserId)})) {
            if (c.moveToFirst()) {
                // The picked number goes through lookupPhone, so the sample is built exactly as a
                // real call would be. If the number is shared, the result is the top-ranked client
                // for it, which may differ from the row selected here.
                LookupResult result = lookupPhone(c.getString(0), ownerUserId);
                if (result.hasMatch()) return result.primary();
            }
        }
        // fallback if cache is empty
        return new ClientMatch(
                245,
                "ИП Петров Иван Сергеевич",
                "Красноярск",
                "customer",
                "Наш клиент",
                ownerUserId, "", true, true, true,
                12,
                "2026-11-23",
                "Ванны",
                "Тестовая проверка плашки ЭкоВанна Звонки (перетащите вверх/вниз в удобное место)",
                "p", true, "79990000000");
    }

    /**
     * Returns at most limit entries, each client once. Phone-digit matches come first, then name
     * or city matches fill the remaining places.
     */
    public List<ClientMatch> searchLocal(String query, int currentUserId, int limit) {
        if (query == null) return Collections.emptyList();
        String norm = query.trim();
        // A trimmed query shorter than two characters returns an empty list without touching the
        // database.
        if (norm.length() < 2) return Collections.emptyList();

        // All non-digit characters are dropped for the phone search. For example, "+7 (999) 123"
        // gives 7999123, while the name search still uses the trimmed text.
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < norm.length(); i++) {
            char c = norm.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }

        SQLiteDatabase db = getReadableDatabase();
        List<ClientMatch> out = new ArrayList<ClientMatch>();
        Map<Integer, Boolean> seen = new LinkedHashMap<Integer, Boolean>();

        // With fewer than three digits the phone search is skipped, so text-only queries go
        // straight to the name search.
        if (digits.length() >= 3) {
            String dStr = digits.toString();
            // An eleven-digit string starting with 8 is rewritten to start with 7, e.g.
            // 89991234567 becomes 79991234567, so it matches phones stored with a leading 7.
            if (dStr.length() == 11 && dStr.charAt(0) == '8') {
                dStr = "7" + dStr.substring(1);
            }
            // The % wildcards on both sides give a substring match anywhere in the stored phone.
            String cleanPhoneQ = "%" + dStr + "%";
            String sqlPhone =
                    "SELECT p.phone, p.kind, p.is_active, "
                            + "c.id, c.name, c.city, c.status, c.status_label, "
                            + "c.owner_id, c.owner_name, c.is_1c, c.has_orders, "
                            + "c.orders_count, c.last_order_at, c.category, c.note "
                            + "FROM phones_cache p "
                            + "JOIN clients_cache c ON c.id = p.client_id "
                            + "WHERE p.phone LIKE ? "
                            + "ORDER BY p.is_active DESC, (c.owner_id = ?) DESC, c.has_orders DESC "
                            + "LIMIT ?";
            // LIMIT counts phone rows, not clients. Several phones of one client can take slots
            // that the seen check then discards, leaving fewer than limit results from this step.
            try (Cursor c = db.rawQuery(sqlPhone, new String[]{cleanPhoneQ, String.valueOf(currentUserId), String.valueOf(limit)})) {
                while (c.moveToNext()) {
                    int cid = c.getInt(3);
                    // Rows come active-first, so the row kept for a client shows its active phone
                    // when it has one.
                    if (seen.containsKey(cid)) continue;
                    seen.put(cid, true);
                    int ownerId = c.getInt(8);
                    ClientMatch m = new ClientMatch(
                            cid,
                            c.getString(4),   // name
                            c.getString(5),   // city
                            c.getString(6),   // status
                            c.getString(7),   // status_label
                            ownerId,
                            c.getString(9),   // owner_name
                            currentUserId > 0 && ownerId == currentUserId,
                            c.getInt(10) != 0,
                            c.getInt(11) != 0,
                            c.getInt(12),
                            c.getString(13),
                            c.getString(14),
                            c.getString(15),
                            c.getString(1),
                            c.getInt(2) != 0,
                            c.getString(0));
                    out.add(m);
                }
            }
        }

        // Fill up to limit with name/city matches, skipping clients already found
        if (out.size() < limit) {
            // The trimmed text, digits included, is matched against both name and city.
            String qWild = "%" + norm + "%";
            // The first column is one phone of the client chosen by the subquery, or an empty
            // string when the client has none. Kind and activity are not read, so each match is
            // reported as an active p phone.
            String sqlName =
                    "SELECT COALESCE((SELECT phone FROM phones_cache pc WHERE pc.client_id = c.id LIMIT 1), ''), "
                            + "c.id, c.name, c.city, c.status, c.status_label, "
                            + "c.owner_id, c.owner_name, c.is_1c, c.has_orders, "
                            + "c.orders_count, c.last_order_at, c.category, c.note "
                            + "FROM clients_cache c "
                            + "WHERE c.name LIKE ? OR c.city LIKE ? "
                            + "ORDER BY (c.owner_id = ?) DESC, c.has_orders DESC "
                            + "LIMIT ?";
            try (Cursor c = db.rawQuery(sqlName, new String[]{qWild, qWild, String.valueOf(currentUserId), String.valueOf(limit)})) {
                // The size check stops as soon as limit is reached, because the SQL LIMIT does not
                // account for entries already found by phone.
                while (c.moveToNext() && out.size() < limit) {
                    int cid = c.getInt(1);
                    if (seen.containsKey(cid)) continue;
                    seen.put(cid, true);
                    int ownerId = c.getInt(6);
                    ClientMatch m = new ClientMatch(
                            cid,
                            c.getString(2),   // name
                            c.getString(3),   // city
                            c.getString(4),   // status
                            c.getString(5),   // status_label
                            ownerId,
                            c.getString(7),   // owner_name
                            currentUserId > 0 && ownerId == currentUserId,
                            c.getInt(8) != 0,
                            c.getInt(9) != 0,
                            c.getInt(10),
                            c.getString(11),
                            c.getString(12),
                            c.getString(13),
                            "p",
                            true,
                            c.getString(0));
                    out.add(m);
                }
            }
        }
        return out;
    }

    // ===================== RECENT CALL LOG =====================

    /**
     * Пишет звонок в локальную историю.
     */
    public void recordRecentCall(LookupResult r) {
        // Nothing is written when the formatted phone is empty. A result with an empty normalized
        // phone but a non-empty formatted form is still recorded.
        if (r == null || r.formattedPhone.isEmpty()) return;
        // Holding cacheWriteLock across the duplicate check and the insert keeps two
        // near-simultaneous reports of one number from both passing the check.
        synchronized (cacheWriteLock) {
            SQLiteDatabase db = getWritableDatabase();

            // Перехват дублей: пропускаем повторную запись, если звонок с того же номера уже записан менее 8 секунд назад
            long now = System.currentTimeMillis();
            // The window is keyed on normalizedPhone, so different raw spellings of a number still
            // count as duplicates when they normalize to the same value.
            try (Cursor dup = db.rawQuery(
                    "SELECT id FROM recent_calls_log WHERE phone = ? AND called_at > ? LIMIT 1",
                    new String[]{ r.normalizedPhone, String.valueOf(now - 8_000L) })) {
                if (dup.moveToFirst()) return; // Это дубль — пропускаем запись!
            }

            // Without a primary match, the row is stored with client id 0 and the fixed not-in-CRM
            // texts.
            ClientMatch pm = r.primary();
            int cid = pm != null ? pm.id : 0;
            String cname = pm != null ? pm.name : "Номера нет в CRM";
            String subline = pm != null ? pm.buildSubLine() : "Личный или новый входящий номер";
            String badge = pm != null ? pm.buildOwnerBadgeText() : "ВНЕ БАЗЫ CRM";
            // Tone codes: 1 when the client belongs to the caller, 2 when another owner is set, 3
            // when the client has no owner, and 0 when the number is not found. RecentCallEntry
            // documents the same codes.
            int tone = pm != null ? (pm.isMine ? 1 : (pm.ownerId > 0 ? 2 : 3)) : 0;
            SQLiteStatement ins = db.compileStatement(
                    "INSERT INTO recent_calls_log(phone, formatted_phone, client_id, client_name, sub_line, owner_badge, owner_tone, called_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            ins.bindString(1, r.normalizedPhone);
            ins.bindString(2, r.formattedPhone);
            ins.bindLong(3, cid);
            ins.bindString(4, cname);
            ins.bindString(5, subline);
            ins.bindString(6, badge);
            ins.bindLong(7, tone);
            ins.bindLong(8, now);
            ins.executeInsert();
            // Кольцевой лог на 40 последних звонков — чтобы база не разрасталась!
            db.execSQL("DELETE FROM recent_calls_log WHERE id NOT IN (SELECT id FROM recent_calls_log ORDER BY called_at DESC LIMIT 40)");
        }
    }

    // ===================== LOCAL DIAG LOGS =====================

    public static final class DiagEntry {
        public final long id;
        public final long tsMs;
        public final String event;
        public final String level;
        public final String phoneMasked;
        public final int clientId;
        public final int lookupMs;
        public final int overlayMs;
        public final String outcome;
        public final String detailsJson;
        public final boolean uploaded;

        public DiagEntry(long id, long tsMs, String event, String level, String phoneMasked,
                         int clientId, int lookupMs, int overlayMs, String outcome,
                         String detailsJson, boolean uploaded) {
            this.id = id;
            this.tsMs = tsMs;
            // Nulls become the same defaults that insertDiagLog and the table use, so readers
            // never see null strings.
            this.event = event == null ? "" : event;
            this.level = level == null ? "info" : level;
            this.phoneMasked = phoneMasked == null ? "" : phoneMasked;
            this.clientId = clientId;
            this.lookupMs = lookupMs;
            this.overlayMs = overlayMs;
            this.outcome = outcome == null ? "" : outcome;
            this.detailsJson = detailsJson == null ? "{}" : detailsJson;
            this.uploaded = uploaded;
        }
    }

    /**
     * Пишет диагностическое событие; ошибки записи игнорируются.
     */
    public void insertDiagLog(long tsMs, String event, String level, String phoneMasked,
                              int clientId, int lookupMs, int overlayMs,
                              String outcome, String detailsJson) {
        // diagLock is separate from cacheWriteLock, so logging during a long sync does not wait on
        // the Java lock; SQLite still serializes the actual writes.
        synchronized (diagLock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                SQLiteStatement ins = db.compileStatement(
                        "INSERT INTO diag_logs(ts_ms, event, level, phone_masked, client_id, "
                                + "lookup_ms, overlay_ms, outcome, details_json, uploaded) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
                ins.bindLong(1, tsMs);
                ins.bindString(2, event == null ? "" : event);
                ins.bindString(3, level == null ? "info" : level);
                ins.bindString(4, phoneMasked == null ? "" : phoneMasked);
                ins.bindLong(5, clientId);
                ins.bindLong(6, lookupMs);
                ins.bindLong(7, overlayMs);
                ins.bindString(8, outcome == null ? "" : outcome);
                ins.bindString(9, detailsJson == null ? "{}" : detailsJson);
                // The rowid returned here drives the trim below. On failure executeInsert returns
                // -1, which is not a multiple of 10, so no trim runs.
                long id = ins.executeInsert();
                // Раз в 10 вставок (по rowid) обрезаем таблицу до 250 последних строк.
                if (id % 10L == 0L) {
                    // Rows are dropped by id alone, whether or not they have been uploaded.
                    db.execSQL("DELETE FROM diag_logs WHERE id NOT IN "
                            + "(SELECT id FROM diag_logs ORDER BY id DESC LIMIT 250)");
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns up to limit entries not yet uploaded, oldest first. An error returns whatever was
     * read before it, which may be an empty list.
     */
    public List<DiagEntry> getPendingDiagLogs(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<DiagEntry> out = new ArrayList<DiagEntry>();
        try (Cursor c = db.rawQuery(
                "SELECT id, ts_ms, event, level, phone_masked, client_id, lookup_ms, "
                        + "overlay_ms, outcome, details_json, uploaded FROM diag_logs "
                        + "WHERE uploaded = 0 ORDER BY id ASC LIMIT ?",
                new String[] { String.valueOf(limit) })) {
            while (c.moveToNext()) {
                // The column order must match the DiagEntry constructor parameters;
                // getRecentDiagLogs repeats the same mapping.
                out.add(new DiagEntry(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7),
                        c.getString(8), c.getString(9), c.getInt(10) != 0));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public void markDiagLogsUploaded(List<Long> ids) {
        // Ids that are null or not positive are skipped. All updates commit together; if one
        // fails, the transaction rolls back and the error is swallowed.
        if (ids == null || ids.isEmpty()) return;
        synchronized (diagLock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement upd = db.compileStatement("UPDATE diag_logs SET uploaded = 1 WHERE id = ?");
                    for (Long id : ids) {
                        if (id == null || id <= 0L) continue;
                        upd.bindLong(1, id);
                        upd.executeUpdateDelete();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the newest entries first, uploaded or not, and swallows errors just as
     * getPendingDiagLogs does.
     */
    public List<DiagEntry> getRecentDiagLogs(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<DiagEntry> out = new ArrayList<DiagEntry>();
        try (Cursor c = db.rawQuery(
                "SELECT id, ts_ms, event, level, phone_masked, client_id, lookup_ms, "
                        + "overlay_ms, outcome, details_json, uploaded FROM diag_logs "
                        + "ORDER BY id DESC LIMIT ?",
                new String[] { String.valueOf(limit) })) {
            while (c.moveToNext()) {
                out.add(new DiagEntry(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5), c.getInt(6), c.getInt(7),
                        c.getString(8), c.getString(9), c.getInt(10) != 0));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Returns 0 on any error, so 0 can also mean the count failed.
     */
    public int getTotalDiagLogsCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM diag_logs", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Counts only entries still waiting for upload, and returns 0 on error.
     */
    public int getPendingDiagLogsCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM diag_logs WHERE uploaded = 0", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Instance field initializers run before any method can be called, so this lock exists by the
     * time insertDiagLog uses it, even though it is declared further down.
     */
    private final Object diagLock = new Object();

    /**
     * Newest first by called_at. Unlike the diagnostic readers, this method lets database errors
     * propagate to the caller.
     */
    public List<RecentCallEntry> getRecentCalls(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<RecentCallEntry> out = new ArrayList<RecentCallEntry>();
        String sql = "SELECT id, phone, formatted_phone, client_id, client_name, sub_line, owner_badge, owner_tone, called_at "
                + "FROM recent_calls_log ORDER BY called_at DESC LIMIT ?";
        try (Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(limit) })) {
            while (c.moveToNext()) {
                out.add(new RecentCallEntry(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3),
                        c.getString(4),
                        c.getString(5),
                        c.getString(6),
                        c.getInt(7),
                        c.getLong(8)
                ));
            }
        }
        return out;
    }

    /** Полная очистка всех таблиц. */
    public void wipeAll() {
        // Takes both locks, with cacheWriteLock first. Any code that needs both locks must take
        // them in this same order.
        synchronized (cacheWriteLock) {
            synchronized (diagLock) {
                SQLiteDatabase db = getWritableDatabase();
                // One transaction, so a failure leaves all four tables as they were and the
                // counter unchanged.
                db.beginTransactionNonExclusive();
                try {
                    db.delete("phones_cache", null, null);
                    db.delete("clients_cache", null, null);
                    db.delete("recent_calls_log", null, null);
                    db.delete("diag_logs", null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Set directly to 0 because all clients were just deleted, which saves another
                // count query.
                cachedClientsApprox = 0;
            }
        }
    }

    // ===================== data classes =====================

    public static final class LookupResult {
        public final String normalizedPhone;
        public final String formattedPhone;
        /**
         * From lookupPhone this list is already ranked; it is never null there and may be an
         * immutable empty list.
         */
        public final List<ClientMatch> matches;
        public LookupResult(String normalizedPhone, String formattedPhone, List<ClientMatch> matches) {
            this.normalizedPhone = normalizedPhone;
            this.formattedPhone  = formattedPhone;
            this.matches         = matches;
        }
        public boolean hasMatch()   { return matches != null && !matches.isEmpty(); }
        /**
         * Returns the first-ranked match, or null when there are none; recordRecentCall treats
         * null as a number outside the CRM.
         */
        public ClientMatch primary()  { return hasMatch() ? matches.get(0) : null; }
    }

    /**
     * Immutable snapshot of one client plus the phone that matched it. The constructor turns null
     * strings into empty ones, or into p for phoneKind, so callers can use isEmpty without null
     * checks.
     */
    public static final class ClientMatch {
        public final int     id;
        public final String  name;
        public final String  city;
        public final String  status;
        public final String  statusLabel;
        public final int     ownerId;
        public final String  ownerName;
        /**
         * Worked out by the caller from ownerId and the current user's id; it is not stored in the
         * database.
         */
        public final boolean isMine;
        public final boolean is1c;
        public final boolean hasOrders;
        public final int     ordersCount;
        public final String  lastOrderAt;
        /** Категория клиента из CRM ("" если нет). */
        public final String  category;
        /** Свободная заметка по клиенту из CRM ("" если нет). */
        public final String  note;
        /**
         * Kind and activity of the matched phone. For name-search results and the fallback test
         * sample they are fixed at p and true.
         */
        public final String  phoneKind;
        public final boolean phoneActive;
        /**
         * The stored phone that produced the match. For name-search results it is one phone of the
         * client, or an empty string.
         */
        public final String  matchedPhone;

        public ClientMatch(int id, String name, String city, String status, String statusLabel,
                           int ownerId, String ownerName, boolean isMine,
                           boolean is1c, boolean hasOrders, int ordersCount, String lastOrderAt,
                           String category, String note,
                           String phoneKind, boolean phoneActive, String matchedPhone) {
            this.id           = id;
            this.name         = name        != null ? name        : "";
            this.city         = city        != null ? city        : "";
            this.status       = status      != null ? status      : "";
            this.statusLabel  = statusLabel != null ? statusLabel : "";
            this.ownerId      = ownerId;
            this.ownerName    = ownerName   != null ? ownerName   : "";
            this.isMine       = isMine;
            this.is1c         = is1c;
            this.hasOrders    = hasOrders;
            this.ordersCount  = ordersCount;
            this.lastOrderAt  = lastOrderAt != null ? lastOrderAt : "";
            this.category     = category    != null ? category    : "";
            this.note         = note        != null ? note        : "";
            this.phoneKind    = phoneKind   != null ? phoneKind   : "p";
            this.phoneActive  = phoneActive;
            this.matchedPhone = matchedPhone != null ? matchedPhone : "";
        }

        /** Текст бейджа для большой плашки: "● ВАШ КЛИЕНТ" / "● КЛИЕНТ: <ВЛАДЕЛЕЦ>" / "● СВОБОДНЫЙ В CRM". */
        public String buildOwnerBadgeText() {
            // isMine wins over the owner name. An owner id with an empty name falls through to the
            // free badge.
            if (isMine) return "● ВАШ КЛИЕНТ";
            if (ownerId > 0 && !ownerName.isEmpty()) {
                // toUpperCase uses the default locale.
                return "● КЛИЕНТ: " + ownerName.toUpperCase();
            }
            return "● СВОБОДНЫЙ В CRM";
        }

        /**
         * Строка под бейджем: город · статус в 1С (покупатель / справочник / лид)
         * с числом заказов и датой последнего.
         */
        public String buildSubLine() {
            StringBuilder sb = new StringBuilder();
            // " · " is added only when something comes before it, so with an empty city the line
            // starts with the 1C or lead part.
            if (!city.isEmpty()) sb.append("📍 ").append(city);
            if (is1c) {
                if (sb.length() > 0) sb.append(" · ");
                // Example: a 1C buyer with ordersCount 3 and an empty lastOrderAt gets the buyer
                // label followed by "(3 зак.)". With a date set, the count is followed by " · "
                // and the short date.
                if (hasOrders) {
                    sb.append("🏢 Покупатель 1С");
                    // The parenthesis appears only when there is a count or a date; a buyer with
                    // neither gets the bare label.
                    if (ordersCount > 0 || !lastOrderAt.isEmpty()) {
                        sb.append(" (");
                        if (ordersCount > 0) {
                            sb.append(ordersCount).append(" зак.");
                            if (!lastOrderAt.isEmpty()) sb.append(" · ");
                        }
                        if (!lastOrderAt.isEmpty()) {
                            sb.append(formatIsoDateShort(lastOrderAt));
                        }
                        sb.append(")");
                    }
                } else {
                    // A 1C client without orders always shows the directory label with zero
                    // orders, whatever ordersCount holds.
                    sb.append("📋 Справочник 1С (0 заказов)");
                }
            } else {
                if (sb.length() > 0) sb.append(" · ");
                // Every client not flagged as 1C is shown as a CRM lead, whether or not the city
                // came before it.
                sb.append("🆕 Лид CRM");
            }
            return sb.toString();
        }
    }

    /**
     * Запись в локальной таблице recent_calls_log.
     */
    public static final class RecentCallEntry {
        public final long   id;
        public final String phone;
        public final String formattedPhone;
        public final int    clientId;       // 0 → клиент не распознан
        public final String clientName;
        public final String subLine;
        public final String ownerBadge;
        public final int    ownerTone;      // 0=нет в CRM, 1=мой, 2=чужой, 3=свободный
        /**
         * Epoch milliseconds taken from System.currentTimeMillis at recording time. The same value
         * orders the history and defines the 8-second duplicate window.
         */
        public final long   calledAtMs;

        public RecentCallEntry(long id, String phone, String formattedPhone,
                               int clientId, String clientName, String subLine,
                               String ownerBadge, int ownerTone, long calledAtMs) {
            // Values are stored exactly as read, with no null defaults; the source columns are all
            // NOT NULL.
            this.id             = id;
            this.phone          = phone;
            this.formattedPhone = formattedPhone;
            this.clientId       = clientId;
            this.clientName     = clientName;
            this.subLine        = subLine;
            this.ownerBadge     = ownerBadge;
            this.ownerTone      = ownerTone;
            this.calledAtMs     = calledAtMs;
        }
    }
}
