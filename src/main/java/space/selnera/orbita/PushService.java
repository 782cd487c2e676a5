/*
 * Turns a push into system notifications by fetching what is pending (a call, contact requests,
 * birthdays, chats) from the server, unless the app's window is visible on an unlocked, lit
 * screen. The push data only matters when that fetch fails three times: a "call" kind then still
 * rings with a generic notification. Keys in the "push" preferences remember what was already
 * shown, so repeated pushes do not notify again. Chat and request notifications the server no
 * longer lists are cancelled. Sealed chat previews pass through words(), which blocks for a hidden
 * page, and every outcome is posted back through report().
 */
package space.selnera.orbita;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Push from the server when the app is closed or in the background. The push carries
// no text; the pending calls, requests, birthdays and chats are fetched over HTTP
// with the session cookies of the WebView. Previews of encrypted chats are decrypted
// on the device in a hidden WebView through a JavaScript bridge.
public class PushService extends FirebaseMessagingService {

    /**
     * Used by http(), by the cookie lookup and by the page words() loads; Tones keeps its own copy
     * of this value, so both must change together.
     */
    static final String ORIGIN = "https://messenger.example";

    /**
     * channels() deletes the older ids "messages", "calls" and their "2" variants before creating
     * these.
     */
    static final String CH_MSG = "messages3";
    static final String CH_CALL = "calls3";
    static final String CH_FILE = "files";
    static final String CH_LIVE = "live";

    /**
     * Serves both as the call notification id and as the request code of its full-screen
     * PendingIntent, so a newer call replaces the older one.
     */
    static final int CALL_ID = 1;

    @Override
    public void onNewToken(String token) {
        // Stored before registering, so hasToken() is true even if the server call fails.
        prefs(this).edit().putString("token", token).apply();
        // Network work must stay off the calling thread; register() swallows errors and nothing
        // here retries it.
        new Thread(() -> register(this, token)).start();
    }

    /**
     * Firebase calls this on a worker thread, which is why the blocking HTTP calls, sleeps and the
     * latch wait in words() are allowed here.
     */
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Orbita is visible on an unlocked, lit screen - no notification needed.
        if (MainActivity.visible && screenOn()) {
            // Even a skipped push is reported, which costs one POST.
            report("skipped: Orbita is on the screen"); return;
        }
        Txt.use(this);
        // Null when the data has no "k" entry; it is only read on the fallback path below.
        String kind = msg.getData() != null ? msg.getData().get("k") : null;
        // The network may not be up yet when the message arrives - retry.
        JSONObject p = null;
        // At most three attempts with a 1.5 s pause after each failure; with the 10 s connect and
        // 15 s read timeouts, the worst case is well over a minute.
        for (int i = 0; i < 3 && p == null; i++) {
            try { p = new JSONObject(http("GET", "/api/push/pending", null)); }
            catch (Exception e) { try { Thread.sleep(1500); } catch (InterruptedException ie) {} }
        }
        // With "from" 0, showCall() uses the generic title and adds no decline action; any other
        // kind shows nothing.
        if (p == null) {
            if ("call".equals(kind))
                try { channels(this); showCall(new JSONObject().put("from", 0).put("nick", "Orbita")); }
                catch (Exception e) { }
            return;
        }
        try {
            // Channels are created on every push so they exist before notify(), and a missing
            // "call" entry makes showCall() cancel a call still ringing from an earlier push.
            channels(this);
            // The call goes through a full-screen notification, messages through a regular one.
            showCall(p.optJSONObject("call"));
            JSONArray reqs = p.optJSONArray("requests");
            for (int i = 0; reqs != null && i < reqs.length(); i++) {
                JSONObject r = reqs.getJSONObject(i);
                // Nothing here clears this flag, so each request id notifies at most once.
                String key = "req" + r.getInt("id");
                if (prefs(this).getBoolean(key, false)) continue;
                prefs(this).edit().putBoolean(key, true).apply();
                Notification.Builder b = new Notification.Builder(this, CH_MSG)
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle(Txt.contactRequest())
                    .setContentText(Txt.wantsToAdd(r.getString("nick")))
                    .setAutoCancel(true)
                    .setContentIntent(open(this, 0, 300 + i));
                // The "req" tag is what the cleanup below matches, so the notification disappears
                // once the server stops listing the request.
                getSystemService(NotificationManager.class).notify("req" + r.getInt("id"), 0, b.build());
            }
            JSONArray bds = p.optJSONArray("birthdays");
            for (int i = 0; bds != null && i < bds.length(); i++) {
                JSONObject b = bds.getJSONObject(i);
                // The stored value is the last "day" shown, so a new day string shows the birthday
                // again; an entry without "day" reads as "", which equals the default and is
                // skipped.
                String key = "bd" + b.getInt("id");
                String day = b.optString("day");
                if (day.equals(prefs(this).getString(key, ""))) continue;
                prefs(this).edit().putString(key, day).apply();
                Notification.Builder nb = new Notification.Builder(this, CH_MSG)
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle(b.getString("nick"))
                    .setContentText(Txt.birthdayToday())
                    .setAutoCancel(true)
                    .setContentIntent(open(this, b.getInt("id"), 700 + i));
                // The "bd" tag is not matched by the cleanup, so birthday notifications stay until
                // dismissed.
                getSystemService(NotificationManager.class).notify("bd" + b.getInt("id"), 0, nb.build());
            }
            JSONArray chs = p.optJSONArray("chats");
            // Sealed previews of unseen messages are decrypted in a hidden WebView;
            // a failure here only means the server-side text is shown.
            JSONObject decrypted;
            try {
                JSONArray toSeal = new JSONArray();
                // Only chats with a seal and a "last" newer than the stored "seen" value are sent
                // for decryption.
                for (int i = 0; chs != null && i < chs.length(); i++) {
                    JSONObject c = chs.getJSONObject(i);
                    JSONObject sl = c.optJSONObject("seal");
                    // The seal is copied through toString() so that adding "id" does not change
                    // the chat object.
                    if (sl != null && prefs(this).getLong("seen" + c.getInt("id"), 0) < c.getLong("last"))
                        toSeal.put(new JSONObject(sl.toString()).put("id", c.getInt("id")));
                }
                // words() returns an object mapping chat id strings to plain text, or null on any
                // failure or timeout.
                decrypted = toSeal.length() > 0 ? words(toSeal) : null;
            } catch (Exception sealError) { decrypted = null; }
            // Cancel chat and request notifications that are no longer pending on the server.
            // Errors here are swallowed: cleanup is not a reason to report a broken push.
            try {
                Set<String> alive = new HashSet<>();
                for (int i = 0; chs != null && i < chs.length(); i++)
                    alive.add("chat" + chs.getJSONObject(i).getInt("id"));
                for (int i = 0; reqs != null && i < reqs.length(); i++)
                    alive.add("req" + reqs.getJSONObject(i).getInt("id"));
                NotificationManager nm = getSystemService(NotificationManager.class);
                // Only this app's own notifications are returned, so foreign tags cannot be
                // cancelled here.
                for (StatusBarNotification sb : nm.getActiveNotifications()) {
                    String tag = sb.getTag();
                    if (tag == null) continue;
                    boolean mine = tag.startsWith("chat") || tag.startsWith("req");
                    if (mine && !alive.contains(tag)) nm.cancel(tag, sb.getId());
                }
            } catch (Exception cleanError) { }
            // shown counts chats notified by this push; already counts those whose "last" was
            // already reached.
            int shown = 0, already = 0;
            for (int i = 0; chs != null && i < chs.length(); i++) {
                JSONObject c = chs.getJSONObject(i);
                String key = "seen" + c.getInt("id");
                if (prefs(this).getLong(key, 0) >= c.getLong("last")) { already++; continue; }
                shown++;
                // Written before notify(), so a later push carrying the same "last" counts the
                // chat as already shown.
                prefs(this).edit().putLong(key, c.getLong("last")).apply();
                // The count is added only above one, e.g. unread 3 gives "Team (3)"; a missing
                // "unread" counts as 1.
                int unread = c.optInt("unread", 1);
                String title = c.getString("title") + (unread > 1 ? " (" + unread + ")" : "");
                String plain = "";
                // The sender prefix is only added to decrypted text; server text is used as it
                // arrives.
                String who = c.has("who") ? c.getString("who") + ": " : "";
                if (decrypted != null) {
                    plain = decrypted.optString(String.valueOf(c.getInt("id")), "");
                }
                if (!plain.isEmpty()) {
                    // Replacing "text" on the chat object makes both the short text and the
                    // expanded style use the decrypted preview.
                    c.put("text", who + plain);
                }
                // The read action carries the chat id and its "last" value, with request code
                // 500+i so it stays apart from the open intents.
                Notification.Action quick = new Notification.Action.Builder(null, Txt.read(),
                    ActionReceiver.intent(this, ActionReceiver.READ, c.getInt("id"), c.getLong("last"), 500 + i))
                    .build();
                Notification.Builder b = new Notification.Builder(this, CH_MSG)
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle(title)
                    .setContentText(c.getString("text"))
                    .setStyle(new Notification.BigTextStyle().bigText(c.getString("text")))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(open(this, c.getInt("id"), 100 + i))
                    .addAction(quick);
                // The same "chat<id>" tag replaces any earlier notification for that chat instead
                // of stacking.
                getSystemService(NotificationManager.class).notify("chat" + c.getInt("id"), 0, b.build());
                // Runs once per shown chat; after the first wake, the screen is interactive and
                // later calls return early.
                lightScreen();
            }
            report("shown " + shown + " of " + (chs == null ? 0 : chs.length())
                + (already > 0 ? " (" + already + " shown before)" : "")
                + "; words " + (decrypted != null ? "opened" : "not opened")
                + (MainActivity.visible ? "; the window counted as open, the screen off or locked" : ""));
        } catch (Exception e) { report("failed: " + e.getClass().getSimpleName()); }
    }

    // The honest counterpart of MainActivity.visible: is anyone even looking at the phone.
    private boolean screenOn() {
        // Both conditions are needed: a lit but locked screen still counts as nobody looking.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            return pm.isInteractive() && !km.isKeyguardLocked();
        } catch (Exception e) { return true; }
    }

    // Sends push delivery diagnostics to the server.
    private void report(String what) {
        try {
            // Appends whether notifications are allowed, the message channel's numeric importance
            // and the screen state, to tell a blocked channel apart from a missed push.
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = nm.getNotificationChannel(CH_MSG);
            String state = "; notifications " + (nm.areNotificationsEnabled() ? "allowed" : "NOT ALLOWED")
                + (ch != null ? ", channel " + ch.getImportance() : "")
                + "; screen " + (screenOn() ? "on" : "off or locked");
            http("POST", "/api/clientlog", new JSONObject().put("k", "push")
                .put("msg", Build.MANUFACTURER + " " + Build.MODEL + " Android "
                    + Build.VERSION.RELEASE + ": " + what + state).toString());
        } catch (Exception ignored) {}
    }

    // JavaScript bridge of the hidden WebView: the page reads the items and hands back the result.
    static class Bridge {
        /**
         * Handed to the page as a JSON string through items().
         */
        final String items;
        final CountDownLatch done;
        /**
         * Volatile because the page writes it on the WebView's bridge thread while the push thread
         * reads it after the latch.
         */
        volatile String out;
        Bridge(String items, CountDownLatch done) { this.items = items; this.done = done; }
        @JavascriptInterface public String items() { return items; }
        /**
         * Releases the latch once; a later call only overwrites out.
         */
        @JavascriptInterface public void done(String result) { out = result; done.countDown(); }
    }

    // Decrypts sealed previews in a hidden WebView; waits up to 8 seconds for the page.
    private JSONObject words(JSONArray items) {
        // Counted down either by the page through the bridge or right away if the WebView cannot
        // be created.
        CountDownLatch done = new CountDownLatch(1);
        Bridge bridge = new Bridge(items.toString(), done);
        // A one-slot array so the UI-thread lambdas can share the WebView created in the first
        // post.
        final WebView[] web = { null };
        Handler ui = new Handler(Looper.getMainLooper());
        ui.post(() -> {
            try {
                // A WebView must be created on the main thread, hence the post; the application
                // context is used because this is a service.
                WebView w = new WebView(getApplicationContext());
                web[0] = w;
                w.getSettings().setJavaScriptEnabled(true);
                w.getSettings().setDomStorageEnabled(true);
                w.addJavascriptInterface(bridge, "OrbitaPush");
                w.loadUrl(ORIGIN + "/notify.html");
            } catch (Exception e) { done.countDown(); }
        });
        // A timeout leaves out as null, which gives a null result and the server text.
        try { done.await(8, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        // Teardown is posted after the wait even on timeout, so the WebView is destroyed on the
        // main thread in every case.
        ui.post(() -> { try { if (web[0] != null) { web[0].removeJavascriptInterface("OrbitaPush"); web[0].destroy(); } } catch (Exception e) { } });
        // A non-JSON answer from the page also gives null.
        try { return bridge.out != null ? new JSONObject(bridge.out) : null; } catch (Exception e) { return null; }
    }

    // Opt-in and off by default: wakes the screen for a new message.
    private void lightScreen() {
        try {
            // Reads the "orbita" preference file, not the "push" file used elsewhere here.
            if (!getSharedPreferences("orbita", MODE_PRIVATE).getBoolean("wakeScreen", false)) return;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Does nothing when the screen is already interactive.
            if (pm.isInteractive()) return;
            // Acquired with a timeout, so it releases by itself.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "orbita:message").acquire(4000);
        } catch (Exception ignored) { }
    }

    private void showCall(JSONObject c) throws Exception {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A null call cancels only the untagged CALL_ID notification.
        if (c == null) { nm.cancel(CALL_ID); return; }
        // The activity receives the caller in "open" and "ring" set to true.
        Intent open = new Intent(this, MainActivity.class)
            .putExtra("open", c.getInt("from")).putExtra("ring", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent full = PendingIntent.getActivity(this, CALL_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request code 3 is needed because intent matching ignores extras: with CALL_ID again,
        // FLAG_UPDATE_CURRENT would return the full-screen intent with "answer" merged in.
        PendingIntent answer = PendingIntent.getActivity(this, 3, new Intent(open).putExtra("answer", true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A "from" of 0 is the fallback caller and gets the generic text.
        String t = c.getInt("from") == 0 ? Txt.incomingCall() + " \u2014 Orbita"
            : Txt.callsYou(c.getString("nick"), c.optBoolean("video"), c.optBoolean("group"));
        Notification.Builder b = new Notification.Builder(this, CH_CALL)
            .setSmallIcon(R.drawable.ic_note)
            .setContentTitle(Txt.incomingCall())
            .setContentText(t)
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentIntent(full)
            .setFullScreenIntent(full, true)
            .setTimeoutAfter(40000)
            .addAction(new Notification.Action.Builder(null, Txt.answer(), c.optBoolean("group") ? full : answer).build());
        // Decline goes to ActionReceiver with request code 2 and only for a real caller id.
        if (c.getInt("from") > 0)
            b.addAction(new Notification.Action.Builder(null, Txt.decline(),
                ActionReceiver.intent(this, ActionReceiver.DECLINE, c.getInt("from"), 0L, 2)).build());
        Notification notification = b.build();
        // Insistent makes the ringtone repeat until the notification is cancelled or the 40 s
        // timeout removes it.
        notification.flags |= Notification.FLAG_INSISTENT;
        nm.notify(CALL_ID, notification);
    }

    /**
     * The salt becomes both the request code and part of the data URI, so intents opening
     * different items stay distinct PendingIntents instead of updating each other.
     */
    static PendingIntent open(Context ctx, int from, int salt) {
        Intent i = new Intent(ctx, MainActivity.class).putExtra("open", from)
            .setData(Uri.parse("orbita://open/" + from + "/" + salt))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, salt, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each delete is guarded separately, so one failing old id does not stop the rest.
     */
    static void channels(Context ctx) {
        Txt.use(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (String old : new String[]{"messages", "messages2", "calls", "calls2"})
            try { nm.deleteNotificationChannel(old); } catch (Exception e) { }

        NotificationChannel msg = new NotificationChannel(CH_MSG, Txt.chMessages(), NotificationManager.IMPORTANCE_HIGH);
        msg.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/msg"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(msg);

        NotificationChannel call = new NotificationChannel(CH_CALL, Txt.chCalls(), NotificationManager.IMPORTANCE_HIGH);
        call.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/ring"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        call.enableVibration(true);
        nm.createNotificationChannel(call);

        NotificationChannel file = new NotificationChannel(CH_FILE, Txt.chFiles(), NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(file);

        NotificationChannel live = new NotificationChannel(CH_LIVE, Txt.chLive(), NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(live);
    }

    /**
     * Holds the token and the per-item "req", "bd" and "seen" keys used by onMessageReceived.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("push", MODE_PRIVATE);
    }

    // Fetches the current token, stores it and registers it with the server.
    static void ensureRegistered(Context ctx) {
        try {
            // The success listener runs on the main thread, so registration is moved to its own
            // thread.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                prefs(ctx).edit().putString("token", token).apply();
                new Thread(() -> register(ctx, token)).start();
            });
        } catch (Exception e) { }
    }

    // Whether a push token has been stored on this device.
    static boolean hasToken(Context ctx) {
        // Only tells whether a token was stored, not whether the server accepted it.
        return prefs(ctx).getString("token", null) != null;
    }

    private static void register(Context ctx, String token) {
        // Errors are swallowed; the next token or ensureRegistered() call tries again.
        try { http("POST", "/api/push/register", new JSONObject().put("token", token).toString()); }
        catch (Exception e) { }
    }

    // A request with the session cookies from the WebView - so no login is needed here.
    static String http(String method, String path, String body) throws Exception {
        // Requests take no login: the WebView's stored session cookies are sent as they are.
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        c.setRequestMethod(method);
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        // Without cookies the request goes out anonymously and the non-200 check below turns a
        // refusal into an exception.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("X-Orbita", "1");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // Any status other than 200 throws, so callers treat it like a network failure, e.g.
        // onMessageReceived retries.
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            // Copies in 8 KB blocks until read() returns -1 at the end of the stream.
            byte[] b = new byte[8192]; for (int r; (r = in.read(b)) > 0; ) bo.write(b, 0, r);
            // Decoded as UTF-8 whatever charset the response declares.
            return bo.toString("UTF-8");
        }
    }
}
