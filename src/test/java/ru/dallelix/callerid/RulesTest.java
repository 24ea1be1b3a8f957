/*
 * Checks the rules below the call features directly on CallerDb, PhoneNorm and Prefs, without any
 * screen: phone normalization, formatting and masking, the ranking of clients that share a number,
 * suffix lookup, local search, the recent-call list, the diagnostic journal trim and session
 * storage. Test clients are loaded with applyFullSync from JSON built by client(), so each test
 * states its data inline. db is fetched in setUp only after reset.
 */
package ru.dallelix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dallelix.callerid.TestSupport.app;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the call jobs rest on: phone forms, lookup, search, history, journal, session. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private CallerDb db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        db = CallerDb.get(app());
    }

    /**
     * Builds one client object with a single phone triple [phone, kind, active]; name and phone
     * are pasted in unescaped, so they must contain no quotes or backslashes. Example: client(5,
     * "Мой", 7, 1, "+79123456789", "p", 1) gives
     * {"id":5,...,"owner_id":7,"has_orders":1,"phones":[["+79123456789","p",1]]}.
     */
    private static String client(int id, String name, int ownerId, int hasOrders, String phone,
                                 String kind, int active) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"owner_id\":" + ownerId
                + ",\"has_orders\":" + hasOrders + ",\"phones\":[[\"" + phone + "\",\"" + kind
                + "\"," + active + "]]}";
    }

    @Test
    public void phoneNumbersNormalizeFormatAndMask() {
        // A leading 8 on an eleven-digit number becomes 7.
        assertEquals("79123456789", PhoneNorm.normalize("8 (912) 345-67-89"));
        assertEquals("79123456789", PhoneNorm.normalize("tel:%2B7 912 345 67 89"));
        // A ten-digit number starting with 9 gains a 7, while the one starting with 2 just below
        // stays ten digits.
        assertEquals("79123456789", PhoneNorm.normalize("9123456789"));
        assertEquals("2123456789", PhoneNorm.normalize("212-345-6789"));
        // Extensions after "доб." or after a comma are dropped before the digits are counted.
        assertEquals("79123456789", PhoneNorm.normalize("+7 912 345-67-89 доб. 123"));
        assertEquals("79123456789", PhoneNorm.normalize("+7 912 345-67-89,55"));
        // Too short, all zeros and sixteen digits each give the empty string.
        assertEquals("", PhoneNorm.normalize("12345"));
        assertEquals("", PhoneNorm.normalize("0000000000"));
        assertEquals("", PhoneNorm.normalize("1234567890123456"));

        assertEquals("9123456789", PhoneNorm.last10("+7 912 345 67 89"));
        assertEquals("+7 (912) 345-67-89", PhoneNorm.formatPretty("89123456789"));
        // A non-Russian number keeps its plus sign and digits only.
        assertEquals("+4930123456789", PhoneNorm.formatPretty("+49 30 123456789"));
        assertEquals("abc", PhoneNorm.formatPretty(" abc "));
        // The mask keeps +7, the next three digits and the last two.
        assertEquals("+7912***89", PhoneNorm.maskForLog("89123456789", false));
        assertEquals("(пусто)", PhoneNorm.maskForLog(" ", false));
        // A wrong length is logged with its digit count, here 3, instead of the digits.
        assertEquals("(некорр. len=3)", PhoneNorm.maskForLog("123", false));
    }

    @Test
    public void sharedNumberRanksActiveThenNonTemporaryThenOrdersThenMine() throws Exception {
        String phone = "+79123456789";
        // Every client holds the same number and differs from "Мой" in one field: inactive, kind
        // "t", no orders, or owner 9.
        db.applyFullSync(new JSONArray("[" + client(1, "Неактивный", 7, 1, phone, "p", 0) + ","
                + client(2, "Временный", 7, 1, phone, "t", 1) + ","
                + client(3, "Без заказов", 7, 0, phone, "p", 1) + ","
                + client(4, "Чужой", 9, 1, phone, "p", 1) + ","
                + client(5, "Мой", 7, 1, phone, "p", 1) + "]"));
        List<CallerDb.ClientMatch> m = db.lookupPhone("8 912 345 67 89", 7).matches;
        String[] order = {"Мой", "Чужой", "Без заказов", "Временный", "Неактивный"};
        // "Чужой" ranks above "Без заказов", so having orders outranks ownership; activity and
        // non-temporary kind rank above both.
        for (int i = 0; i < order.length; i++) assertEquals(order[i], m.get(i).name);
        assertTrue(m.get(0).isMine);
        // Owner id 0 owns none of these clients, so even the top match is not the user's.
        assertFalse(db.lookupPhone("8 912 345 67 89", 0).matches.get(0).isMine);
    }

    @Test
    public void lookupMatchesSevenAndEightButNotAShorterStoredNumber() throws Exception {
        db.applyFullSync(new JSONArray("[" + client(1, "Одиннадцать", 0, 0, "79123456789", "p", 1)
                + "," + client(2, "Десять", 0, 0, "2123456789", "p", 1) + "]"));
        assertEquals("Одиннадцать", db.lookupPhone("89123456789", 0).primary().name);
        assertEquals("Десять", db.lookupPhone("212 345 67 89", 0).primary().name);
        // Same last ten digits, but the stored number is ten digits long.
        assertFalse(db.lookupPhone("+7 212 345 67 89", 0).hasMatch());
        // An unmatched number still gets its pretty form for display.
        assertEquals("+7 (999) 000-11-22", db.lookupPhone("89990001122", 0).formattedPhone);
    }

    @Test
    public void localSearchFindsByDigitsNameOrCityOncePerClient() throws Exception {
        TestSupport.seedClients();
        assertTrue(db.searchLocal("Р", 7, 10).isEmpty());
        assertEquals("ООО Ромашка", db.searchLocal("89123456789", 7, 10).get(0).name);
        assertEquals("ИП Соколов", db.searchLocal("555-44", 7, 10).get(0).name);
        List<CallerDb.ClientMatch> byCity = db.searchLocal("сибирск", 7, 10);
        assertEquals(1, byCity.size());
        // The city substring finds one client, and the match reports the phone in normalized form.
        assertEquals("79135554433", byCity.get(0).matchedPhone);
        // "791" is in both clients' phones; the limit cuts the list, the owner's client first.
        assertEquals(2, db.searchLocal("791", 7, 10).size());
        // With user 9 and a limit of 1, the one row kept is that owner's client.
        assertEquals("ИП Соколов", db.searchLocal("791", 9, 1).get(0).name);
        assertTrue(db.searchLocal("Мурманск", 7, 10).isEmpty());
    }

    @Test
    public void recentCallsSkipRepeatsWithinEightSecondsAndKeepTheLastForty() throws Exception {
        TestSupport.seedClients();
        db.recordRecentCall(db.lookupPhone("89123456789", 7));
        db.recordRecentCall(db.lookupPhone("+7 912 345 67 89", 7));
        // Both forms normalize to the same number within eight seconds, so the second call is
        // skipped.
        assertEquals(1, db.getRecentCalls(50).size());
        assertEquals(1, db.getRecentCalls(50).get(0).ownerTone);
        // Moving every row 9000 ms back puts the first call outside the eight-second window, so
        // the same number is recorded again.
        db.getWritableDatabase().execSQL("UPDATE recent_calls_log SET called_at = called_at - 9000");
        db.recordRecentCall(db.lookupPhone("89123456789", 7));
        assertEquals(2, db.getRecentCalls(50).size());

        Thread.sleep(10); // the newest call is picked by its millisecond time
        // Numbers 89990001000 to 89990001044 are 45 distinct unknown calls; with the 2 earlier
        // rows there are 47, and only the newest 40 are kept.
        for (int i = 0; i < 45; i++) db.recordRecentCall(db.lookupPhone("8999000" + (1000 + i), 7));
        List<CallerDb.RecentCallEntry> calls = db.getRecentCalls(50);
        assertEquals(40, calls.size());
        assertEquals("Номера нет в CRM", calls.get(0).clientName);
        assertEquals(0, calls.get(0).ownerTone);
    }

    @Test
    public void diagJournalTrimsToTheLast250EveryTenthInsert() {
        // Timestamps 1 to 259 keep E1 oldest; no trim has cut the count yet, so 259 rows remain.
        for (int i = 1; i <= 259; i++) db.insertDiagLog(i, "E" + i, "info", "", 0, -1, -1, "", "{}");
        assertEquals(259, db.getTotalDiagLogsCount());
        // The 260th insert trims 260 − 250 = 10 rows, E1 to E10, so E11 becomes the oldest pending
        // entry.
        db.insertDiagLog(260, "E260", "info", "", 0, -1, -1, "", "{}");
        assertEquals(250, db.getTotalDiagLogsCount());
        assertEquals("E11", db.getPendingDiagLogs(1).get(0).event);
    }

    @Test
    public void sessionNeedsA64CharacterTokenAndSignOutKeepsDeviceState() {
        // One character short of the 64-character token, so the session does not count as logged
        // in.
        Prefs.saveAuth(app(), TestSupport.TOKEN.substring(1), "c", 7, "A", "a", "r");
        assertFalse(Prefs.isLoggedIn(app()));
        TestSupport.signIn();
        assertTrue(Prefs.isLoggedIn(app()));

        String deviceId = Prefs.getDeviceId(app());
        assertEquals(24, deviceId.length());
        Prefs.setOverlayYDp(app(), 600);
        // 600 dp is clamped to 520.
        assertEquals(520, Prefs.getOverlayYDp(app()));
        Prefs.saveSyncSuccess(app(), "9", true, 10);
        Prefs.saveReleaseMeta(app(), 5, "2.0", "http://x");
        // Auth, sync cursor and release info are cleared; the device id and overlay position
        // survive.
        Prefs.clearAuthAndSync(app());
        assertFalse(Prefs.isLoggedIn(app()));
        assertEquals("", Prefs.getSyncCursor(app()));
        assertEquals(Prefs.APP_VERSION_CODE, Prefs.getLatestVersionCode(app()));
        assertEquals(deviceId, Prefs.getDeviceId(app()));
        assertEquals(520, Prefs.getOverlayYDp(app()));
    }
}
