/*
 * Tests PushService against a stub server: each test writes pending items as JSON to a temporary
 * file, serves it, delivers a push as the system would and reads the active notifications back.
 * Notifications are keyed by tag and id, so chat, request, birthday and call items can be told
 * apart and counted. The server's log and pending state show what the service reported and which
 * read, decline and answer actions reached it. MainActivity.visible is static, and setUp clears it
 * so notifications are shown unless a test says the window is in sight.
 */
package space.selnera.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app;
    StubServer server;
    File state;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // visible outlives each test, so it is cleared before pushing; otherwise every push would
        // be skipped.
        MainActivity.visible = false;
        state = File.createTempFile("state", ".json");
    }

    @After
    public void tearDown() { if (server != null) server.stop(); }

    /**
     * Stops any earlier server so only one serves, writes the state before the new server starts,
     * and sets orbita.server before Pieces.pointOrigins runs.
     */
    void serve(String json) throws Exception {
        if (server != null) server.stop();
        Files.write(state.toPath(), json.getBytes("UTF-8"));
        server = new StubServer(state);
        System.setProperty("orbita.server", server.url());
        Pieces.pointOrigins();
    }

    /** A push delivered to PushService as the system delivers it; waits for it to be handled. */
    Map<String, StatusBarNotification> push(String kind) throws Exception {
        // The intent carries the messaging action and the kind under extra k, as a delivered push
        // would.
        ServiceController<PushService> s = Robolectric.buildService(PushService.class,
            new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, PushService.class).putExtra("k", kind)).create();
        s.startCommand(0, 1);
        // Waits up to 1000 rounds of 20 ms, about 20 s, for the service to stop itself, idling the
        // main looper each round so posted work runs.
        for (int i = 0; i < 1000 && !shadowOf(s.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        s.destroy();
        return shown();
    }

    Map<String, StatusBarNotification> shown() {
        // A TreeMap keeps keys sorted, so keySet() prints in a fixed order; an untagged
        // notification gets the key null/1.
        Map<String, StatusBarNotification> m = new TreeMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications())
            m.put(n.getTag() + "/" + n.getId(), n);
        return m;
    }

    static String title(StatusBarNotification n) { return n.getNotification().extras.getString(Notification.EXTRA_TITLE); }

    /**
     * One chat, id 5, holding two messages from Ann, with ids 11 and 12.
     */
    static final String CHATS = "\"chats\":[{\"id\":5,\"title\":\"Ann\",\"messages\":[{\"id\":11,\"from\":\"Ann\",\"text\":\"hi\"},"
        + "{\"id\":12,\"from\":\"Ann\",\"text\":\"call me\"}]}]";

    @Test
    public void registrationSendsTheTokenToTheServer() throws Exception {
        serve("{}");
        WindowTest.app = app;
        MainActivity a = WindowTest.launch(null).get();
        assertEquals(false, WindowTest.call(a, "hasPush"));
        WindowTest.call(a, "registerPush");
        // The token is sent on another thread, so this polls up to 2 s for it to arrive.
        for (int i = 0; i < 100 && server.token == null; i++) Thread.sleep(20);
        assertEquals(PushService.prefs(app).getString("token", null), server.token);
        assertEquals(true, WindowTest.call(a, "hasPush"));
        // The renewal reuses the service intent the registration started, now carrying a new
        // token, which must also reach the server.
        Intent renewed = shadowOf(app).getNextStartedService().putExtra("token", "renewed");
        Robolectric.buildService(PushService.class, renewed).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !"renewed".equals(server.token); i++) Thread.sleep(20);
        assertEquals("renewed", server.token);
    }

    @Test
    public void pushShowsEachPendingItemOnce() throws Exception {
        serve("{\"call\":{\"from\":5,\"nick\":\"Ann\",\"video\":true},\"requests\":[{\"id\":7,\"nick\":\"bob\"}],"
            + "\"birthdays\":[{\"id\":9,\"nick\":\"Eve\",\"day\":\"12-24\"}]," + CHATS + "}");
        Map<String, StatusBarNotification> m = push("msg");
        // The chat title counts its two messages as Ann (2), and the text is the last message.
        assertEquals("Ann (2)", title(m.get("chat5/0")));
        assertEquals("call me", m.get("chat5/0").getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(m.get("null/1").getNotification().fullScreenIntent);
        assertTrue(m.containsKey("req7/0") && m.containsKey("bd9/0"));
        // After showing everything once, all notifications are cleared; a second push shows only
        // the call again, and the log counts one item shown before.
        assertTrue(server.log.get(0).contains("shown 1 of 1"));
        app.getSystemService(NotificationManager.class).cancelAll();
        m = push("msg");
        assertEquals("[null/1]", m.keySet().toString());
        assertTrue(server.log.get(1).contains("(1 shown before)"));
    }

    @Test
    public void newBirthdayDayShowsAgain() throws Exception {
        serve("{\"birthdays\":[{\"id\":4,\"nick\":\"Eve\",\"day\":\"2025-12-24\"}]}");
        // The same birthday id on the same day shows once; a new day under the same id shows it
        // again.
        assertTrue(push("bd").containsKey("bd4/0"));
        app.getSystemService(NotificationManager.class).cancelAll();
        assertFalse(push("bd").containsKey("bd4/0"));
        serve("{\"birthdays\":[{\"id\":4,\"nick\":\"Eve\",\"day\":\"2026-12-24\"}]}");
        assertTrue(push("bd").containsKey("bd4/0"));
    }

    @Test
    public void itemsTheServerNoLongerListsAreCleared() throws Exception {
        serve("{\"requests\":[{\"id\":3,\"nick\":\"bob\"}],\"birthdays\":[{\"id\":8,\"nick\":\"Eve\",\"day\":\"d\"}],"
            + "\"chats\":[{\"id\":6,\"title\":\"T\",\"messages\":[{\"id\":1,\"from\":\"D\",\"text\":\"x\"}]}]}");
        assertEquals("[bd8/0, chat6/0, req3/0]", push("msg").keySet().toString());
        serve("{}");
        // Request and chat notifications go once the server stops listing them, while the birthday
        // stays.
        assertEquals("[bd8/0]", push("msg").keySet().toString());
    }

    @Test
    public void nothingIsShownWhileTheWindowIsInSight() throws Exception {
        serve("{" + CHATS + "}");
        MainActivity.visible = true;
        assertTrue(push("msg").isEmpty());
        assertTrue(server.log.get(0).contains("skipped"));
    }

    @Test
    public void callStillRingsWhenTheServerIsUnreachable() throws Exception {
        serve("{}");
        server.stop();
        assertTrue(push("msg").isEmpty());
        StatusBarNotification call = push("call").get("null/1");
        // Without the server a plain push shows nothing, but a call push still rings with a
        // generic text and a single action.
        assertEquals("Incoming call \u2014 Orbita", call.getNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, call.getNotification().actions.length);
        // The server was already stopped, so the field is cleared to keep tearDown from stopping
        // it again.
        server = null;
    }

    /** Presses a notification's action button as the system does, and lets the receiver finish. */
    void press(StatusBarNotification n, int action) throws Exception {
        // Sends the action's PendingIntent, then polls up to 2 s until that notification is gone.
        n.getNotification().actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && shown().containsKey(n.getTag() + "/" + n.getId()); i++) Thread.sleep(20);
    }

    @Test
    public void readAndDeclineReachTheServerAndClearTheNotification() throws Exception {
        serve("{\"call\":{\"from\":5,\"nick\":\"Ann\"}," + CHATS + "}");
        Map<String, StatusBarNotification> m = push("call");
        press(m.get("chat5/0"), 0);
        // Read on the chat empties the server's chats and keeps the call; decline on the call then
        // removes it, leaving nothing shown.
        assertEquals("{\"call\":{\"from\":5,\"nick\":\"Ann\"},\"requests\":[],\"birthdays\":[],\"chats\":[]}",
            server.pending().toString());
        press(m.get("null/1"), 1);
        assertFalse(server.pending().has("call"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void answerOpensTheWindowAnswering() throws Exception {
        serve("{\"call\":{\"from\":5,\"nick\":\"Ann\"}}");
        push("call").get("null/1").getNotification().actions[0].actionIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // Answer starts the window with open set to the caller's id and answer set, which it turns
        // into query parameters on the site URL.
        assertEquals(5, open.getIntExtra("open", 0));
        assertTrue(open.getBooleanExtra("answer", false));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://app.example/?open=5&answer=1", shadowOf(WindowTest.web(a)).getLastLoadedUrl());
    }
}
