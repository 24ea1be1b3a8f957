/*
 * Runs sign-in, sync, sign-out and diagnostic upload end to end against TestSupport.FakeCrm, which
 * stores each request as a string in crm.requests and answers each action with the reply set by
 * answer(). Each test gets a new fake in setUp, closed in tearDown. Background work is awaited
 * with TestSupport.drain, and delayed main-looper tasks are advanced with idleFor. The sync job is
 * run by runSyncJob, which calls onStartJob directly and polls until the job reports it has
 * finished. Scheduling is checked through the JobScheduler's pending list.
 */
package ru.dallelix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dallelix.callerid.TestSupport.app;
import static ru.dallelix.callerid.TestSupport.find;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

/** Jobs 1, 2, 3 and 10: process start, sign-in and sign-out, CRM sync, diagnostics upload. */
@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest {

    private TestSupport.FakeCrm crm;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        crm = new TestSupport.FakeCrm();
    }

    @After
    public void tearDown() {
        // Closing in @After runs even when the test fails, so the next test starts with its own
        // fake.
        crm.close();
    }

    private static View signInScreen(String login, String password) {
        // Builds a new activity on every call, so a second call in one test gets a fresh screen;
        // the fields are found by their hint texts.
        View root = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        find(root, EditText.class, "Логин").setText(login);
        find(root, EditText.class, "Пароль").setText(password);
        find(root, Button.class, "Войти").performClick();
        return root;
    }

    private static boolean syncJobPending() {
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Any pending job counts, not only the sync job.
        return !js.getAllPendingJobs().isEmpty();
    }

    /** Runs one sync job to its end, as JobScheduler would, and returns its shadow. */
    private static ShadowJobService runSyncJob(boolean expectWork) throws Exception {
        SyncJobService job = Robolectric.setupService(SyncJobService.class);
        // The job is started with null parameters; its return value says whether it took the work,
        // and the caller states which answer it expects.
        assertEquals(expectWork, job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        // Polls at most 200 × 50 ms, about 10 s, and returns even if the job never finished,
        // leaving the caller's assertions to fail.
        for (int i = 0; i < 200 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        return shadow;
    }

    @Test
    public void signInSavesSessionSchedulesSyncAndRunsFirstFullSync() throws Exception {
        crm.answer("login", 200, "{\"ok\":true,\"session_token\":\"" + TestSupport.TOKEN
                + "\",\"csrf\":\"c1\",\"user\":{\"id\":7,\"name\":\"Анна Иванова\","
                + "\"login\":\"ivanova\",\"role\":\"manager\"}}");
        crm.answer("sync", 200, TestSupport.FULL_SYNC);
        View root = signInScreen("ivanova", "secret");
        TestSupport.drain();

        // Request 0 is the login, and its body carries the typed password.
        assertTrue(crm.requests.get(0).contains("\"password\":\"secret\""));
        assertEquals(TestSupport.TOKEN, Prefs.getSessionToken(app()));
        assertEquals(7, Prefs.getUserId(app()));
        assertTrue(syncJobPending());
        // Request 1 is the first full sync, sent with the token saved from the login reply.
        assertTrue(crm.requests.get(1).startsWith("action=sync&full=1 token=" + TestSupport.TOKEN));
        assertEquals(2, CallerDb.get(app()).getCachedClientsCount());
        assertNotNull(find(root, TextView.class, "Анна Иванова"));
        // The last figure, "в CRM: 2", is the server's client total, shown next to the local cache
        // counts.
        assertNotNull(find(root, TextView.class, "Кэш: 2 клиентов / 2 номеров · в CRM: 2"));
    }

    @Test
    public void signInNeedsBothFieldsAndShowsTheServersRefusal() throws Exception {
        crm.answer("login", 403, "{\"ok\":false,\"error\":\"Неверный логин или пароль\"}");
        View root = signInScreen("ivanova", "");
        TestSupport.drain();
        assertNotNull(find(root, TextView.class, "Введите логин и пароль"));
        // An empty password is rejected before any request is sent.
        assertTrue(crm.requests.isEmpty());

        root = signInScreen("ivanova", "wrong");
        TestSupport.drain();
        // The server's error text from the 403 reply is shown as it came.
        assertNotNull(find(root, TextView.class, "Неверный логин или пароль"));
        assertFalse(Prefs.isLoggedIn(app()));
        assertFalse(syncJobPending());
    }

    @Test
    public void fullThenDeltaSyncFillCallerDbAndPrefs() throws Exception {
        TestSupport.signIn();
        crm.answer("sync", 200, TestSupport.FULL_SYNC);
        assertTrue(CrmApiClient.syncNow(app(), false).ok);
        assertEquals(2, CallerDb.get(app()).getCachedClientsCount());
        // Cursor "3" and latest version 3 both come from the FULL_SYNC reply.
        assertEquals("3", Prefs.getSyncCursor(app()));
        assertEquals(3, Prefs.getLatestVersionCode(app()));
        assertTrue(Prefs.getLastFullSyncMs(app()) > 0);

        // The periodic job asks for a delta from the saved cursor: 101 is removed, 102 renamed.
        crm.answer("sync", 200, "{\"ok\":true,\"cursor\":\"5\",\"active_total\":1,\"clients\":"
                + "[{\"id\":102,\"name\":\"ИП Соколов и сын\",\"phones\":[[\"89135554433\"]]}],"
                + "\"removed_ids\":[101]}");
        ShadowJobService job = runSyncJob(true);
        assertFalse(job.getIsRescheduleNeeded());
        // Request 0 was the full sync above; the job's delta request is request 1 and sends the
        // saved cursor 3.
        assertTrue(crm.requests.get(1).startsWith("action=sync&cursor=3 "));
        // Id 101 is listed in removed_ids, so its number no longer matches.
        assertFalse(CallerDb.get(app()).lookupPhone("+79123456789", 7).hasMatch());
        assertEquals("ИП Соколов и сын",
                CallerDb.get(app()).lookupPhone("+79135554433", 7).primary().name);
        assertEquals("5", Prefs.getSyncCursor(app()));
        // active_total from the delta reply replaces the saved server total.
        assertEquals(1, Prefs.getServerActiveTotal(app()));

        // A client whose last phone is dropped leaves the cache, name search included.
        crm.answer("sync", 200, "{\"ok\":true,\"cursor\":\"6\",\"clients\":"
                + "[{\"id\":102,\"name\":\"ИП Соколов и сын\",\"phones\":[]}]}");
        assertTrue(CrmApiClient.syncNow(app(), false).ok);
        // An empty phones list removes client 102, the last one cached, so the count drops to 0.
        assertEquals(0, CallerDb.get(app()).getCachedClientsApprox());
        assertTrue(CallerDb.get(app()).searchLocal("Соколов", 7, 10).isEmpty());
    }

    @Test
    public void syncFailuresRetryUnlessTheSessionIsRefused() throws Exception {
        TestSupport.signIn();
        crm.answer("sync", 500, "{\"ok\":false,\"error\":\"База недоступна\"}");
        ShadowJobService job = runSyncJob(true);
        // A server error asks the scheduler to retry, saves the error text and keeps the session.
        assertTrue(job.getIsRescheduleNeeded());
        assertTrue(Prefs.getLastSyncError(app()).contains("База недоступна"));
        assertTrue(Prefs.isLoggedIn(app()));

        crm.answer("sync", 401, "{\"ok\":false}");
        job = runSyncJob(true);
        // A 401 ends the session and asks for no retry.
        assertFalse(job.getIsRescheduleNeeded());
        assertFalse(Prefs.isLoggedIn(app()));
    }

    @Test
    public void syncJobWaitsWhileACallIsOn() throws Exception {
        TestSupport.signIn();
        // The permission lets the job read the call state set on the next line.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // While off hook the job declines the work, asks to be rescheduled and sends nothing.
        ShadowJobService job = runSyncJob(false);
        assertTrue(job.getIsRescheduleNeeded());
        assertTrue(crm.requests.isEmpty());
    }

    @Test
    public void signOutCancelsSyncWipesCacheAndKeepsDeviceState() throws Exception {
        TestSupport.signIn();
        TestSupport.seedClients();
        String deviceId = Prefs.getDeviceId(app());
        Prefs.setOverlayYDp(app(), 200);
        Prefs.setXiaomiPermOpened(app(), true);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        // Opening the signed-in screen leaves the sync job pending.
        assertTrue(syncJobPending());

        find(root, Button.class, "Выйти").performClick();
        // The click takes effect at once: the job is cancelled and the cache emptied before any
        // draining.
        assertFalse(syncJobPending());
        assertEquals(0, CallerDb.get(app()).getCachedClientsCount());
        assertFalse(Prefs.isLoggedIn(app()));
        assertEquals("", Prefs.getSyncCursor(app()));
        assertEquals(deviceId, Prefs.getDeviceId(app()));
        assertEquals(200, Prefs.getOverlayYDp(app()));
        assertTrue(Prefs.isXiaomiPermOpened(app()));
        assertNotNull(find(root, Button.class, "Войти"));
    }

    @Test
    public void diagnosticsGoUpAfterACallAndAcceptedOnesAreMarked() throws Exception {
        TestSupport.signIn();
        CallerDb db = CallerDb.get(app());
        // These first two inserts after reset get ids 1 and 2, which the reply and the final check
        // rely on.
        db.insertDiagLog(1000L, "INCOMING_CALL", "info", "+7912***89", 101, 5, 40, "SHOWN_OK", "{}");
        db.insertDiagLog(2000L, "CALL_ENDED", "info", "+7912***89", 101, -1, -1, "CLOSING_3S", "{}");
        crm.answer("logs", 200, "{\"ok\":true,\"accepted_ids\":[1]}");

        DiagLog.scheduleUploadAfterCall(app(), 0);
        // 1500 ms of main-looper time lets the delayed upload task start, and drain then waits for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.drain();

        // A single request carries both entries, the call-end event included.
        assertEquals(1, crm.requests.size());
        assertTrue(crm.requests.get(0).contains("CALL_ENDED"));
        // Only id 1 was accepted, so id 2 stays pending.
        assertEquals(1, db.getPendingDiagLogsCount());
        assertEquals(2L, db.getPendingDiagLogs(10).get(0).id);
    }

    @Test
    public void diagnosticsWaitWhileOnACall() throws Exception {
        TestSupport.signIn();
        CallerDb.get(app()).insertDiagLog(1000L, "X", "info", "", 0, -1, -1, "", "{}");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TestSupport.callState(TelephonyManager.CALL_STATE_RINGING);
        DiagLog.scheduleUploadAfterCall(app(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.drain();
        assertTrue(crm.requests.isEmpty());
        // While the phone rings the upload is held, so the entry stays pending.
        assertEquals(1, CallerDb.get(app()).getPendingDiagLogsCount());
    }

    @Test
    public void processStartWarmsCacheLogsStartAndLogsCrashesBeforeTheEarlierHandler()
            throws Exception {
        TestSupport.signIn();
        TestSupport.seedClients();
        // An array gives the lambda a slot it can write the received throwable into.
        final Throwable[] chained = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The crash is already in the journal when the earlier handler runs.
            assertNotNull(TestSupport.event("APP_CRASH"));
            chained[0] = e;
        });
        try {
            ((CallerApp) app()).onCreate();
            TestSupport.drain();
            // warm_cache=2 matches the two clients seeded above.
            assertEquals("warm_cache=2", TestSupport.event("APP_PROCESS_START").outcome);

            IllegalStateException boom = new IllegalStateException("boom");
            // The handler is called directly rather than by throwing, so the test thread keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(boom, chained[0]);
            CallerDb.DiagEntry crash = TestSupport.event("APP_CRASH");
            // The outcome joins the exception's simple class name and its message.
            assertEquals("IllegalStateException: boom", crash.outcome);
            assertEquals("error", crash.level);
            assertTrue(crash.detailsJson.contains("boom"));
        } finally {
            // Restoring the saved handler keeps the app's handler from outliving this test.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
