/*
 * Drives the signed-in main screen under Robolectric: each test opens MainActivity, clicks buttons
 * and edits fields found by their visible text, then checks the intents, permission requests,
 * overlay card and screen text that follow. The activity controller opened by open() is kept in
 * screen, so root(), click() and the pause-then-resume calls all reach the same instance. Grants
 * are faked through Robolectric shadows in grantAll(). The activity is paused and resumed so it
 * shows the changed state. Network-backed tests reply through TestSupport.FakeCrm and wait with
 * TestSupport.drain before asserting.
 */
package ru.dallelix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dallelix.callerid.TestSupport.allText;
import static ru.dallelix.callerid.TestSupport.app;
import static ru.dallelix.callerid.TestSupport.card;
import static ru.dallelix.callerid.TestSupport.find;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 11 to 16: the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Null until a test calls open(), so root() and click() only work after it.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // reset runs first so it cannot wipe the sign-in and the two clients seeded after it; the
        // search and recent-call tests rely on those clients.
        TestSupport.reset();
        TestSupport.signIn();
        TestSupport.seedClients();
    }

    private View open() {
        // setup() takes the activity through create, start and resume, so the returned decor view
        // already holds the built screen.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return root();
    }

    private View root() {
        // Reads screen.get() on every call, so after pause and resume it still searches the live
        // view tree.
        return screen.get().getWindow().getDecorView();
    }

    private void click(String label) {
        // find can return null, as the assertNull checks show, so a missing label fails the test
        // here with a NullPointerException.
        find(root(), Button.class, label).performClick();
    }

    private void grantAll() {
        // Grants every item the setup screen asks for: the four runtime permissions, the
        // call-screening role, overlay drawing and the battery-optimization exemption.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    @Test
    public void permissionSetupOffersEachMissingGrantUntilAllAreReady() {
        open();
        ShadowActivity activity = shadowOf(screen.get());
        assertNotNull(find(root(), TextView.class, "Выданы не все разрешения"));

        click("Сделать определителем номера");
        // The role request is started for a result, so it is read from the for-result queue;
        // getNextStartedActivity below would not see it.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
                activity.getNextStartedActivityForResult().intent.getAction());
        click("Разрешить телефон, журнал, контакты, уведомления");
        // List equality also fixes the order in which the four permissions are requested.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(activity.getLastRequestedPermission().requestedPermissions));
        click("Разрешить показ поверх окон");
        Intent overlay = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package URI makes the overlay settings screen open on this app's own entry.
        assertEquals("package:ru.dallelix.callerid", overlay.getDataString());
        click("Снять ограничения батареи");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                activity.getNextStartedActivity().getAction());
        // With the default Robolectric manufacturer the vendor-specific button must not appear at
        // all.
        assertNull(find(root(), Button.class, "MIUI"));

        grantAll();
        // Without the pause and resume the screen keeps the warning it drew at open(), since the
        // grants changed after it was built.
        screen.pause().resume();
        assertNotNull(find(root(), TextView.class, "Всё готово"));
        assertNull(find(root(), Button.class, "Разрешить"));
    }

    @Test
    public void onXiaomiTheFirstEditorThatOpensIsStartedAndRemembered() {
        // Build.MANUFACTURER is saved here and put back in finally, so the changed manufacturer
        // does not leak into later tests.
        String manufacturer = Build.MANUFACTURER;
        ShadowBuild.setManufacturer("Xiaomi");
        try {
            grantAll();
            // MIUI has not allowed showing on the lock screen yet.
            shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    PermissionsHelper.MIUI_OP_SHOW_WHEN_LOCKED, Process.myUid(),
                    app().getPackageName(), AppOpsManager.MODE_IGNORED);
            // The first editor is not on this device; the second is.
            Intent second = PermissionsHelper.buildXiaomiPermEditorIntents(app()).get(1);
            // Only the second editor intent gets a ResolveInfo, so the package manager resolves it
            // alone; the screen must skip the first, unresolved intent and start this one.
            ResolveInfo editor = new ResolveInfo();
            editor.activityInfo = new ActivityInfo();
            editor.activityInfo.packageName = second.getComponent().getPackageName();
            editor.activityInfo.name = second.getComponent().getClassName();
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(second, editor);
            open();
            assertNotNull(find(root(), TextView.class, "Выданы не все разрешения"));
            click("Разрешения MIUI");
            Intent started = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(second.getComponent(), started.getComponent());
            assertEquals("ru.dallelix.callerid", started.getStringExtra("extra_pkgname"));
            // Opening the editor is stored in Prefs so the screen can tell it was already opened.
            assertTrue(Prefs.isXiaomiPermOpened(app()));
        } finally {
            ShadowBuild.setManufacturer(manufacturer);
        }
    }

    @Test
    public void testCardShowsASampleClientForFifteenSeconds() throws Exception {
        // Overlay drawing is granted because the test card is drawn as an overlay.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        click("Показать тестовую плашку");
        String text = allText(card());
        assertTrue(text.contains("Тест плашки"));
        assertTrue(text.contains("ООО Ромашка"));
        // 14 900 ms plus the next 100 ms give exactly 15 000 ms: the card must still be up just
        // before that and gone at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertNotNull(card());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(card());
    }

    @Test
    public void searchListsClientsFromTwoCharacters() {
        open();
        EditText query = find(root(), EditText.class, "Телефон, имя или город");
        // One character is below the two-character threshold, so no result row may appear.
        query.setText("Р");
        assertNull(find(root(), TextView.class, "ООО Ромашка"));
        query.setText("Ром");
        // A result row joins name and city, then the client tag, then the number in pretty form.
        assertNotNull(find(root(), TextView.class, "ООО Ромашка · Красноярск\n● ВАШ КЛИЕНТ\n+7 (912) 345-67-89"));
        // The space is ignored when searching, so "555 44" matches the stored digits 55544.
        query.setText("555 44");
        assertNotNull(find(root(), TextView.class, "ИП Соколов · Новосибирск\n● КЛИЕНТ: ПЁТР СМИРНОВ"));
        query.setText("Мурманск");
        // A query that matches nothing shows a placeholder row instead of an empty list.
        assertNotNull(find(root(), TextView.class, "Ничего не найдено"));
    }

    @Test
    public void recentCallsAreListedNewestFirst() throws Exception {
        CallerDb db = CallerDb.get(app());
        db.recordRecentCall(db.lookupPhone("89123456789", 7));
        // Without the pause both calls could share one millisecond, and the newest-first order
        // would be undefined.
        Thread.sleep(10); // the calls are ordered by their millisecond times
        db.recordRecentCall(db.lookupPhone("89990001122", 7));
        String text = allText(open());
        int unknown = text.indexOf("+7 (999) 000-11-22");
        int known = text.indexOf("+7 (912) 345-67-89");
        // unknown >= 0 is needed because indexOf returns -1 when the text is absent, and known >
        // -1 would then pass on its own.
        assertTrue(unknown >= 0 && known > unknown);
        assertTrue(text.contains("Номера нет в CRM"));
        assertTrue(text.contains("ООО Ромашка\n📍 Красноярск · 🏢 Покупатель 1С (5 зак.)\n● ВАШ КЛИЕНТ"));
    }

    @Test
    public void diagnosticsReportCountsEventsAndSendsThem() throws Exception {
        CallerDb db = CallerDb.get(app());
        // The arguments 101, 12 and 80 reappear in the report line as (#101), поиск=12мс and
        // окно=80мс.
        db.insertDiagLog(System.currentTimeMillis(), "INCOMING_CALL", "info", "+7912***89", 101,
                12, 80, "SHOWN_OK(screening)", "{}");
        try (TestSupport.FakeCrm crm = new TestSupport.FakeCrm()) {
            // Id 1 is the single row inserted above, so the upload marks that row as accepted.
            crm.answer("logs", 200, "{\"ok\":true,\"accepted_ids\":[1]}");
            open();
            // Waits for the screen's background loads before the counts are read.
            TestSupport.drain();
            assertNotNull(find(root(), TextView.class, "События: 1 всего, 1 ждут отправки"));
            String report = allText(root());
            assertTrue(report.contains("Кэш: 2 клиентов / 2 номеров"));
            assertTrue(report.contains("[•] INCOMING_CALL +7912***89 (#101) [поиск=12мс, окно=80мс]"
                    + " -> SHOWN_OK(screening)"));

            click("Отправить логи");
            TestSupport.drain();
            assertNotNull(find(root(), TextView.class, "События: 1 всего, 0 ждут отправки"));
            // After acceptance the row's marker changes from [•] to [✓].
            assertTrue(allText(root()).contains("[✓] INCOMING_CALL"));
        }
    }

    @Test
    public void updateNoticeAppearsForANewerVersionAndOpensItsLink() {
        open();
        assertNull(find(root(), TextView.class, "Доступна новая версия"));
        // A version code one above the app's own is enough to count as newer.
        Prefs.saveReleaseMeta(app(), Prefs.APP_VERSION_CODE + 1, "1.2.0", "http://127.0.0.1/dl");
        screen.pause().resume();
        find(root(), TextView.class, "Доступна новая версия 1.2.0").performClick();
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Clicking the notice opens the saved download link with ACTION_VIEW.
        assertEquals("http://127.0.0.1/dl", view.getDataString());
    }
}
