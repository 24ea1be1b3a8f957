/*
 * Shared test plumbing: a fresh database and fresh call state for each test, a way to wait for
 * DiagLog's background runner, a CRM that answers what a test tells it to, and view lookups.
 */
package ru.dallelix.callerid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

final class TestSupport {

    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /** Client 101 belongs to user 7, client 102 to user 9; release 1.2.0 is newer than the app. */
    static final String CLIENTS = "["
            + "{\"id\":101,\"name\":\"ООО Ромашка\",\"city\":\"Красноярск\",\"status_label\":\"Наш клиент\","
            + "\"owner_id\":7,\"owner_name\":\"Анна Иванова\",\"is_1c\":1,\"has_orders\":1,\"orders_count\":5,"
            + "\"phones\":[[\"+7 (912) 345-67-89\",\"p\",1,1]]},"
            + "{\"id\":102,\"name\":\"ИП Соколов\",\"city\":\"Новосибирск\",\"owner_id\":9,"
            + "\"owner_name\":\"Пётр Смирнов\",\"phones\":[[\"8 913 555-44-33\"]]}]";
    static final String FULL_SYNC = "{\"ok\":true,\"cursor\":\"3\",\"active_total\":2,\"clients\":"
            + CLIENTS + ",\"release\":{\"version_code\":3,\"version_name\":\"1.2.0\","
            + "\"download_url\":\"http://127.0.0.1/dl\"}}";

    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the previous test's background work finish, then forgets the singletons and call state
     * that outlive a Robolectric test: its database files are gone with its application.
     */
    static void reset() throws Exception {
        drain();
        CallerDb old = (CallerDb) staticField(CallerDb.class, "INSTANCE").get(null);
        if (old != null) old.close();
        for (Class<?> c : new Class<?>[] {CallerDb.class, CallPresenter.class,
                OverlayController.class, CallKeepAliveService.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t == long.class ? (Object) 0L
                        : t == int.class ? (Object) 0 : null);
            }
        }
    }

    private static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until DiagLog's runner and the main looper have nothing left to do now. */
    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DiagLog.runAsync(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void callState(int state) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    static void signIn() {
        Prefs.saveAuth(app(), TOKEN, "csrf", 7, "Анна Иванова", "ivanova", "manager");
    }

    static void seedClients() throws Exception {
        CallerDb.get(app()).applyFullSync(new JSONArray(CLIENTS));
    }

    /** Newest event of the given name in the diagnostics journal, or null. */
    static CallerDb.DiagEntry event(String name) {
        for (CallerDb.DiagEntry e : CallerDb.get(app()).getRecentDiagLogs(250)) {
            if (e.event.equals(name)) return e;
        }
        return null;
    }

    /** First view of the given type under root whose text or hint contains text (any, when null). */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || root instanceof TextView
                && (((TextView) root).getText() + " " + ((TextView) root).getHint()).contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String allText(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(allText(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /** The overlay card now on screen, or null. */
    static View card() throws Exception {
        return (View) staticField(OverlayController.class, "currentView").get(null);
    }

    /** A CRM on this machine that answers each action as the test says and records the requests. */
    static final class FakeCrm implements AutoCloseable {
        final List<String> requests = new CopyOnWriteArrayList<String>();
        private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
        private final HttpServer server;

        FakeCrm() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/caller-id.php", ex -> {
                String query = ex.getRequestURI().getQuery();
                requests.add(query + " token=" + ex.getRequestHeaders().getFirst("X-Session-Token")
                        + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
                Object[] a = answers.getOrDefault(query.replaceAll("action=(\\w+).*", "$1"),
                        new Object[] {404, "{}"});
                byte[] body = ((String) a[1]).getBytes(UTF_8);
                ex.sendResponseHeaders((Integer) a[0], body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            System.setProperty("crm.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }

        void answer(String action, int status, String json) {
            answers.put(action, new Object[] {status, json});
        }

        @Override
        public void close() {
            server.stop(0);
            System.clearProperty("crm.base.url");
        }
    }
}
