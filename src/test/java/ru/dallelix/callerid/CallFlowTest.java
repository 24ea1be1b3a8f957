package ru.dallelix.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dallelix.callerid.TestSupport.allText;
import static ru.dallelix.callerid.TestSupport.app;
import static ru.dallelix.callerid.TestSupport.card;
import static ru.dallelix.callerid.TestSupport.event;
import static ru.dallelix.callerid.TestSupport.find;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 4 to 9: an incoming call from the broadcast or the screening role, the card, its end. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private static final String ROMASHKA = "8 912 345-67-89";
    private TestSupport.FakeCrm crm;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn();
        TestSupport.seedClients();
        crm = new TestSupport.FakeCrm();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        TestSupport.callState(TelephonyManager.CALL_STATE_RINGING);
    }

    @After
    public void tearDown() {
        crm.close();
    }

    private static void phoneState(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Notification callerNotification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIF_ID);
    }

    private static Call.Details call(String number, int direction) {
        return Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
                .setId(number).setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(direction).setCannedSmsResponses(Collections.<String>emptyList())
                .setChildCallIds(Collections.<String>emptyList())
                .setConferenceableCallIds(Collections.<String>emptyList()).createParcelableCall());
    }

    @Test
    public void ringingBroadcastShowsCardNotifiesStartsKeepAliveAndLogs() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);

        String text = allText(card());
        assertTrue(text.contains("ООО Ромашка"));
        assertTrue(text.contains("● ВАШ КЛИЕНТ"));
        assertTrue(text.contains("📞 Входящий CRM"));
        Notification n = callerNotification();
        assertEquals("ООО Ромашка · Красноярск", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification opens the same client page as the card's own button.
        assertEquals("https://crm.example/?client=101",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals(CallKeepAliveService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        TestSupport.drain();
        CallerDb.DiagEntry logged = event("INCOMING_CALL");
        assertEquals("SHOWN_OK(receiver_ringing)", logged.outcome);
        assertEquals(101, logged.clientId);
        assertEquals("+7 (912) 345-67-89", logged.phoneMasked);
        List<CallerDb.RecentCallEntry> recent = CallerDb.get(app()).getRecentCalls(5);
        assertEquals("ООО Ромашка", recent.get(0).clientName);
    }

    @Test
    public void offhookThenIdleEndTheCallAfterTheGracePeriod() throws Exception {
        crm.answer("logs", 200, "{\"ok\":true,\"accepted_ids\":[]}");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(allText(card()).contains("Идёт разговор"));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        TestSupport.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(allText(card()).contains("Звонок завершён"));
        assertEquals(0, callerNotification().flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(shadowOf(service).isStoppedBySelf());
        idleFor(3100);
        assertNotNull(card());
        idleFor(100);
        assertNull(card());

        TestSupport.drain();
        assertEquals("CLOSING_3S (receiver_idle)", event("CALL_ENDED").outcome);
        idleFor(4500);
        TestSupport.drain();
        assertTrue(crm.requests.get(0).startsWith("action=logs"));
    }

    @Test
    public void callEndFromTheLiveListenerOrAtOnceWithTheScreenOff() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        TestSupport.callState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allText(card()).contains("Звонок завершён"));
        idleFor(3200);
        assertNull(card());

        TestSupport.callState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+7 913 555 44 33");
        assertTrue(allText(card()).contains("ИП Соколов"));
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(card());
        TestSupport.drain();
        assertEquals("CLOSED_INSTANT_LOCKED (receiver_idle)", event("CALL_ENDED").outcome);
    }

    @Test
    public void watchdogClosesTheCardWhenTheCallStateCannotBeRead() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        assertNotNull(card());
        idleFor(44_000);
        assertTrue(allText(card()).contains("Входящий"));
        idleFor(3_000);
        assertTrue(allText(card()).contains("Звонок завершён"));
        TestSupport.drain();
        assertTrue(event("CALL_ENDED").outcome.contains("fallback_45s_no_phonestate"));
    }

    @Test
    public void screeningServiceAlwaysAllowsTheCallAndSkipsOutgoingOnes() throws Exception {
        IncomingCallScreeningService service = Robolectric.setupService(IncomingCallScreeningService.class);
        ShadowCallScreeningService shadow = shadowOf(service);

        Call.Details outgoing = call("+79123456789", Call.Details.DIRECTION_OUTGOING);
        service.onScreenCall(outgoing);
        assertEquals(outgoing, shadow.getLastRespondToCallInput().get().getCallDetails());
        assertNull(card());

        service.onScreenCall(call("+79123456789", Call.Details.DIRECTION_INCOMING));
        CallScreeningService.CallResponse reply = shadow.getLastRespondToCallInput().get().getCallResponse();
        assertFalse(reply.getDisallowCall());
        assertFalse(reply.getRejectCall());
        assertFalse(reply.getSilenceCall());
        assertTrue(allText(card()).contains("ООО Ромашка"));
        TestSupport.drain();
        assertEquals("SHOWN_OK(screening)", event("INCOMING_CALL").outcome);
    }

    @Test
    public void unmatchedCallsShowNoCardAndLogTheirReason() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+7 999 000-11-22");
        assertNull(card());
        assertNull(callerNotification());
        TestSupport.drain();
        assertEquals("NO_MATCH_PERSONAL_OR_NEW", event("INCOMING_CALL").outcome);

        CallerDb.get(app()).wipeAll();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        TestSupport.drain();
        assertEquals("NO_MATCH_CACHE_EMPTY", event("INCOMING_CALL").outcome);

        // Ringing without a number, with neither the screening role nor the call log.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        TestSupport.drain();
        assertEquals("NO_SCREENING_ROLE_AND_NO_READ_CALL_LOG", event("RECEIVER_NO_NUMBER").outcome);
    }

    @Test
    public void cardDragsClosesOpensTheCrmAndRisesOnScreenOn() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        View card = card();
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 50, 400, 0));
        float density = app().getResources().getDisplayMetrics().density;
        assertEquals(Math.round((Math.round(64 * density) + 300) / density), Prefs.getOverlayYDp(app()));

        // Another window comes on top; screen-on puts the card back above it.
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(new View(app()), new WindowManager.LayoutParams());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        assertEquals(card, windows.get(windows.size() - 1));

        find(card, TextView.class, "✕").performClick();
        assertNull(card());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+7 913 555 44 33");
        find(card(), TextView.class, "Открыть карточку в CRM").performClick();
        assertEquals("https://crm.example/?client=102",
                shadowOf(app()).getNextStartedActivity().getDataString());
        assertNull(card());
    }

    @Test
    public void keepAliveStaysForegroundUntilItsSafetyLimit() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, ROMASHKA);
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(NotificationHelper.NOTIF_ID, shadow.getLastForegroundNotificationId());
        idleFor(19 * 60_000L);
        assertFalse(shadow.isStoppedBySelf());
        idleFor(60_000L);
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void fallbackNotificationOpensTheMainScreen() {
        Notification n = NotificationHelper.buildCallerNotification(app(),
                new CallerDb.LookupResult("", "", Collections.<CallerDb.ClientMatch>emptyList()), true);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
