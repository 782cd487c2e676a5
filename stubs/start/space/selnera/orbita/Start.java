/*
 * The start: runs Orbita under Robolectric as Android starts it, with the stub server from this
 * folder and the orbita.server setting pointing the app at it. It plays the system: it launches
 * MainActivity through the manifest's launcher intent, runs the services the app starts, sends
 * pending intents and broadcasts, and stands in for the user and the page through typed commands
 * on stdin (see the README). After each command it lets the app settle and prints what changed.
 */
package space.selnera.orbita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays Android's part around MainActivity inside one JVM under Robolectric. It reads typed
 * commands from stdin and turns each into what the system, the user or the page would do. It then
 * idles the main looper and runs the services the app started until the app goes quiet, and prints
 * what changed. Unlike on a phone, downloads, installer results, dialog answers and page script
 * results never arrive by themselves: each comes only when a command supplies it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
@Config(shadows = {Pieces.Page.class, Pieces.Window.class, Pieces.Installer.class, Pieces.Frame.class,
    Pieces.Lock.class})
public class Start {
    static final String HELP = "commands: call METHOD [ARGS] | answer N [VALUE] | intent [open=N] [answer] [ring]"
        + " | share [text=WORDS] [FILE...] | link URL | media ORIGIN video|audio... | chooser single|multiple [TYPES]"
        + " | download URL [MIME] | permission grant|deny | pick FILE...|cancel | consent yes|no | frame [RRGGBB]"
        + " | installperm yes|no | overlay yes|no | downloaded ID | installer success|pending|failure|aborted"
        + " | login COOKIE | words JSON | push [KEY=VALUE...] | token | server stop|start | notes | tap N [ACTION] | device wired|bluetooth|usb on|off"
        + " | bubble mic|hang|tap | home | back | lock | unlock | screenoff | rotate | rebuild | renderer crash|memory | quit | launch [open=N] [answer] [ring]"
        + " | wait SECONDS | quit-start";

    private Application app;
    private ActivityController<MainActivity> window;
    private StubServer server;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, Intent> forResult = new java.util.LinkedHashMap<>();
    private final Set<Thread> base = new HashSet<>();
    private final List<StatusBarNotification> shown = new ArrayList<>();
    private int startId, broadcasts;
    private Object lastAsk;
    private String lastState = "", lastUrl;
    private Map<String, Long> lastFiles = new TreeMap<>();
    private Pieces.Capture capture;
    private boolean stopped;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String state = System.getProperty("orbita.state", "");
        server = new StubServer(state.isEmpty() ? null : new File(state));
        System.setProperty("orbita.server", server.url());
        Pieces.pointOrigins();
        Robolectric.setupContentProvider(Pieces.Storage.class, "media");
        Robolectric.setupContentProvider(Pieces.Storage.class, "share");
        AudioManager am = app.getSystemService(AudioManager.class);
        for (int t : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER})
            shadowOf(am).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(t).build(), false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        ShadowMediaPlayer.setMediaInfoProvider(Start::sound);
        base.addAll(Thread.getAllStackTraces().keySet());
        Pieces.say("orbita: server " + server.url() + "; " + HELP);
        launch(System.getProperty("orbita.launch", "").split(" "));
        settle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Pieces.say("> " + line);
            if ("quit-start".equals(line)) break;
            try {
                settle(command(line));
            } catch (Exception e) {
                Pieces.say("error: " + e);
            }
        }
        server.stop();
    }

    private MainActivity activity() { return window == null ? null : window.get(); }

    private WebView web() throws Exception {
        Field f = MainActivity.class.getDeclaredField("web");
        f.setAccessible(true);
        return (WebView) f.get(activity());
    }

    private void launch(String[] extras) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        extras(i, extras);
        open(i);
    }

    private static void extras(Intent i, String[] words) {
        for (String w : words) {
            if (w.startsWith("open=")) i.putExtra("open", Integer.parseInt(w.substring(5)));
            else if (w.equals("answer") || w.equals("ring")) i.putExtra(w, true);
        }
    }

    /** Android's part in starting the window: a new one, or a new intent to the running one. */
    private void open(Intent i) {
        Activity a = activity();
        if (a != null && !a.isDestroyed()) {
            window.newIntent(i);
            if (stopped) window.restart();
            if (!Pieces.Window.inPip) window.resume();
            stopped = false;
        } else {
            window = Robolectric.buildActivity(MainActivity.class, i).setup();
            stopped = false;
        }
    }

    private int command(String line) throws Exception {
        String[] w = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        WebView web = activity() == null ? null : web();
        switch (w[0]) {
            case "call": bridge(w[1], rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : ""); return 300;
            case "answer": {
                ValueCallback<String> cb;
                synchronized (Pieces.Page.waiting) { cb = Pieces.Page.waiting.remove(Integer.parseInt(w[1])); }
                if (cb == null) { Pieces.say("no script #" + w[1] + " waits"); return 0; }
                // Unlike WebView, which hands the callback the script's result as JSON text, this
                // hands over the rest of the typed line exactly as written, or the text null when
                // no value is typed.
                String v = w.length > 2 ? rest.substring(rest.indexOf(' ') + 1) : "null";
                cb.onReceiveValue(v);
                return 300;
            }
            case "intent": {
                Intent i = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                extras(i, w);
                open(i);
                return 300;
            }
            case "share": {
                String text = null;
                ArrayList<Uri> files = new ArrayList<>();
                for (int k = 1; k < w.length; k++) {
                    if (w[k].startsWith("text=")) text = rest.substring(rest.indexOf("text=") + 5).split(" /")[0];
                    else if (w[k].startsWith("/")) files.add(Uri.parse("content://share" + new File(w[k]).getAbsolutePath()));
                }
                Intent i = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                    .setClass(app, MainActivity.class).setType("*/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (text != null) i.putExtra(Intent.EXTRA_TEXT, text);
                if (files.size() > 1) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                else if (files.size() == 1) i.putExtra(Intent.EXTRA_STREAM, files.get(0));
                open(i);
                return 1500;
            }
            case "link": {
                Uri u = Uri.parse(w[1]);
                boolean cancel = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(u));
                Pieces.say(cancel ? "link: not loaded in the page" : "link: loads in the page");
                if (!cancel) web.loadUrl(w[1]);
                return 100;
            }
            case "media": {
                List<String> res = new ArrayList<>();
                for (int k = 2; k < w.length; k++)
                    res.add(w[k].equals("video") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse(w[1]); }
                    @Override public String[] getResources() { return res.toArray(new String[0]); }
                    @Override public void grant(String[] r) { Pieces.say("media request: granted " + Arrays.toString(r)); }
                    @Override public void deny() { Pieces.say("media request: denied"); }
                });
                return 100;
            }
            case "chooser": {
                boolean multi = w.length > 1 && w[1].equals("multiple");
                String[] types = w.length > 2 ? Arrays.copyOfRange(w, 2, w.length) : new String[] {""};
                boolean taken = shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                    v -> Pieces.say("file input gets: " + Arrays.toString(v)),
                    new WebChromeClient.FileChooserParams() {
                        @Override public int getMode() { return multi ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                        @Override public String[] getAcceptTypes() { return types; }
                        @Override public boolean isCaptureEnabled() { return false; }
                        @Override public CharSequence getTitle() { return null; }
                        @Override public String getFilenameHint() { return null; }
                        @Override public Intent createIntent() { return null; }
                    });
                Pieces.say("file input: " + (taken ? "picker opened" : "not handled"));
                return 100;
            }
            case "download": {
                DownloadListener dl = shadowOf(web).getDownloadListener();
                dl.onDownloadStart(w[1], "Orbita", null, w.length > 2 ? w[2] : "application/octet-stream", -1);
                DownloadManager dm = app.getSystemService(DownloadManager.class);
                ShadowDownloadManager sdm = shadowOf(dm);
                long id = sdm.getRequestCount() - 1;
                Pieces.say("download manager: request " + id + " " + shadowOf(sdm.getRequest(id)).getUri() + " -> "
                    + shadowOf(sdm.getRequest(id)).getDestination() + " headers " + shadowOf(sdm.getRequest(id)).getRequestHeaders());
                return 100;
            }
            case "downloaded": {
                long id = Long.parseLong(w[1]);
                DownloadManager.Request r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
                File to = new File(shadowOf(r).getDestination().getPath());
                to.getParentFile().mkdirs();
                try (InputStream s = new URL(shadowOf(r).getUri().toString()).openStream()) {
                    Files.copy(s, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (Exception e) {
                    shadowOf(r).setStatus(DownloadManager.STATUS_FAILED);
                }
                // Unlike DownloadManager, which fetches in the background on its own, the file is
                // fetched only when this command runs. The fetch goes through the https routing
                // set up by Pieces.pointOrigins.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                return 600;
            }
            case "permission": {
                // the dialog on screen is the oldest one waiting
                int code = -1;
                for (Map.Entry<Integer, Intent> e : forResult.entrySet())
                    if (code < 0 && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(e.getValue().getAction())) code = e.getKey();
                if (code < 0) { Pieces.say("no permission dialog is open"); return 0; }
                String[] perms = forResult.get(code).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] res = new int[perms.length];
                if (w[1].equals("grant")) shadowOf(app).grantPermissions(perms);
                else shadowOf(app).denyPermissions(perms);
                Arrays.fill(res, w[1].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                result(code, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
                return 100;
            }
            case "pick": {
                Intent d = null;
                if (!w[1].equals("cancel")) {
                    d = new Intent();
                    List<Uri> l = new ArrayList<>();
                    for (int k = 1; k < w.length; k++) l.add(Uri.parse("content://share" + new File(w[k]).getAbsolutePath()));
                    if (l.size() == 1) d.setData(l.get(0));
                    else {
                        ClipData c = ClipData.newRawUri("", l.get(0));
                        for (int k = 1; k < l.size(); k++) c.addItem(new ClipData.Item(l.get(k)));
                        d.setClipData(c);
                    }
                }
                // The picker's result always goes to request code 2, whatever code the window
                // asked with and whatever intent waits under that code. Android would return it
                // under the code passed to startActivityForResult.
                result(2, d == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, d);
                return 100;
            }
            case "consent": {
                Intent d = null;
                if (w[1].equals("yes")) {
                    capture = new Pieces.Capture();
                    d = new Intent();
                    d.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, capture.asBinder());
                }
                // The consent result likewise always goes to request code 4 rather than to the
                // code the window asked with.
                result(4, d == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, d);
                return 600;
            }
            case "frame": frame(w.length > 1 ? 0xFF000000 | Integer.parseInt(w[1], 16) : 0xFF3EC4FF); return 300;
            case "bubble": {
                android.widget.LinearLayout b = (android.widget.LinearLayout) field(CallBubble.class, "root");
                if (b == null) { Pieces.say("no bubble is shown"); return 0; }
                if (w[1].equals("tap")) {
                    long t = android.os.SystemClock.uptimeMillis();
                    b.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
                    b.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
                } else b.getChildAt(w[1].equals("mic") ? 2 : 3).performClick();
                return 300;
            }
            case "installperm": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(w[1].equals("yes")); return 0;
            case "overlay": ShadowSettings.setCanDrawOverlays(w[1].equals("yes")); return 0;
            case "installer": {
                int st = w[1].equals("success") ? PackageInstaller.STATUS_SUCCESS
                    : w[1].equals("pending") ? PackageInstaller.STATUS_PENDING_USER_ACTION
                    : w[1].equals("aborted") ? PackageInstaller.STATUS_FAILURE_ABORTED : PackageInstaller.STATUS_FAILURE;
                // The real installer reports to the IntentSender given to commit, which
                // Pieces.Installer ignores. Here the status is sent instead to an existing
                // broadcast PendingIntent for Updater with request code 90 and the UPDATE_DONE
                // action. If the app made no such PendingIntent, nothing is sent.
                PendingIntent pi = PendingIntent.getBroadcast(app, 90,
                    new Intent(app, Updater.class).setAction("space.selnera.orbita.UPDATE_DONE"),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (pi == null) { Pieces.say("installer: no session was committed"); return 0; }
                Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, st);
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION)
                    fill.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
                pi.send(app, 0, fill);
                return 300;
            }
            case "login":
                // the page's login sets its session cookie for both origins
                for (String origin : new String[] {"https://app.example", "https://messenger.example"})
                    android.webkit.CookieManager.getInstance().setCookie(origin, rest);
                return 0;
            case "words": Pieces.Page.words = rest; return 0;
            case "push": {
                Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, PushService.class);
                for (int k = 1; k < w.length; k++)
                    i.putExtra(w[k].substring(0, w[k].indexOf('=')), w[k].substring(w[k].indexOf('=') + 1));
                app.startService(i);
                return 600;
            }
            case "token":
                app.getSharedPreferences("firebase", 0).edit().remove("token").commit();
                com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken();
                return 300;
            case "server":
                if (w[1].equals("stop")) server.stop();
                else {
                    String state = System.getProperty("orbita.state", "");
                    server = new StubServer(state.isEmpty() ? null : new File(state));
                    System.setProperty("orbita.server", server.url());
                }
                Pieces.say("server: " + (w[1].equals("stop") ? "stopped" : "started anew at " + server.url()));
                return 0;
            case "notes":
                for (int k = 0; k < shown.size(); k++) Pieces.say("  [" + k + "] " + describe(shown.get(k)));
                return 0;
            case "tap": {
                StatusBarNotification sb = shown.get(Integer.parseInt(w[1]));
                Notification n = sb.getNotification();
                PendingIntent pi = w.length > 2 ? null : n.contentIntent;
                String title = w.length > 2 ? rest.substring(rest.indexOf(' ') + 1) : "";
                for (int k = 0; w.length > 2 && n.actions != null && k < n.actions.length; k++)
                    if (n.actions[k].title.toString().equalsIgnoreCase(title)) pi = n.actions[k].actionIntent;
                if (pi == null) { Pieces.say("that notification has no " + (title.isEmpty() ? "tap" : title)); return 0; }
                pi.send();
                if (pi == n.contentIntent && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    app.getSystemService(NotificationManager.class).cancel(sb.getTag(), sb.getId());
                return 600;
            }
            case "device": {
                int type = w[1].equals("wired") ? AudioDeviceInfo.TYPE_WIRED_HEADSET
                    : w[1].equals("usb") ? AudioDeviceInfo.TYPE_USB_HEADSET : AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                AudioManager am = app.getSystemService(AudioManager.class);
                if (w[2].equals("on")) {
                    AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
                    shadowOf(am).addAvailableCommunicationDevice(d, false);
                    shadowOf(am).addOutputDevice(d, true);
                } else {
                    for (AudioDeviceInfo d : new ArrayList<>(am.getAvailableCommunicationDevices()))
                        if (d.getType() == type) {
                            shadowOf(am).removeAvailableCommunicationDevice(d, false);
                            shadowOf(am).removeOutputDevice(d, true);
                        }
                }
                return 300;
            }
            case "home":
                window.userLeaving();
                // the system enters picture-in-picture by itself when the window armed auto entry
                if (Pieces.Window.params != null && Pieces.Window.params.isAutoEnterEnabled()) {
                    Pieces.Window.inPip = true;
                    window.pause();
                    activity().onPictureInPictureModeChanged(true, activity().getResources().getConfiguration());
                } else { window.pause().stop(); stopped = true; }
                return 300;
            case "back":
                if (Pieces.Window.inPip) {
                    Pieces.Window.inPip = false;
                    activity().onPictureInPictureModeChanged(false, activity().getResources().getConfiguration());
                    window.resume();
                } else if (activity() == null || activity().isDestroyed()) launch(new String[0]);
                else { if (stopped) window.restart(); window.resume(); stopped = false; }
                return 300;
            case "lock":
                shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
                if (activity() != null && !activity().isDestroyed()) { window.pause().stop(); stopped = true; }
                return 300;
            case "unlock":
                shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
                if (activity() != null && !activity().isDestroyed()) { if (stopped) window.restart(); window.resume(); stopped = false; }
                return 300;
            case "screenoff":
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
                if (activity() != null && !activity().isDestroyed()) { window.pause().stop(); stopped = true; }
                return 300;
            case "rotate": {
                Configuration c = new Configuration(activity().getResources().getConfiguration());
                c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                int sw = c.screenWidthDp; c.screenWidthDp = c.screenHeightDp; c.screenHeightDp = sw;
                window.configurationChange(c);
                return 300;
            }
            case "rebuild": window.recreate(); return 300;
            case "renderer": {
                boolean crash = w[1].equals("crash");
                shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return crash; }
                    @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
                });
                return 300;
            }
            case "quit":
                window.pause().stop().destroy();
                return 300;
            case "launch": launch(w); return 300;
            case "wait":
                for (int s = 0; s < Integer.parseInt(w[1]) * 10; s++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    services();
                }
                return 300;
            default:
                Pieces.say(HELP);
                return 0;
        }
    }

    /** The phone's player: a sound plays 400 ms; one the server does not have ends in an error. */
    private static ShadowMediaPlayer.MediaInfo sound(org.robolectric.shadows.util.DataSource ds) {
        ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(400, 0);
        // Robolectric's player doubles a looping sound's rounds; this winds it back one at a time.
        m.scheduleEventAtOffset(399, (mp, smp) -> {
            if (!mp.isLooping()) return;
            boolean on = smp.getState() == ShadowMediaPlayer.State.STARTED;
            smp.doStop();
            smp.setCurrentPosition(0);
            if (on) smp.getHandler().post(smp::doStart);
        });
        String src;
        try {
            Field f = ds.getClass().getDeclaredField("dataSource");
            f.setAccessible(true);
            src = (String) f.get(ds);
        } catch (Exception e) { src = String.valueOf(ds); }
        // Unlike a real player, every sound lasts 400 ms whatever its file. Only sources
        // containing https are probed, and any status other than 200, or a failed connection (-1),
        // becomes a playback error at once.
        int status = 200;
        if (src.contains("https://")) {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(src.substring(src.indexOf("https://"))).openConnection();
                status = c.getResponseCode();
                c.disconnect();
            } catch (Exception e) { status = -1; }
            if (status != 200) m.scheduleErrorAtOffset(0, 1, status);
        }
        Pieces.say("sound: " + src + (status == 200 ? " plays" : " fails (" + status + ")"));
        return m;
    }

    private static WebResourceRequest request(Uri u) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private void result(int code, int res, Intent data) {
        Intent asked = forResult.remove(code);
        if (asked == null) { Pieces.say("nothing waits for result " + code); return; }
        shadowOf(activity()).receiveResult(asked, res, data);
    }

    /** The page calling the bridge object registered as OrbitaAndroid, on a bridge thread. */
    private void bridge(String name, String args) throws Exception {
        Object shell = shadowOf(web()).getJavascriptInterface("OrbitaAndroid");
        Method m = null;
        for (Method c : shell.getClass().getDeclaredMethods()) if (c.getName().equals(name)) m = c;
        if (m == null) { Pieces.say("the bridge has no " + name); return; }
        Class<?>[] types = m.getParameterTypes();
        List<String> words = new ArrayList<>();
        if (types.length == 1 && types[0] == String.class) words.add(unquote(args));
        else
            for (java.util.regex.Matcher x = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args); x.find(); )
                words.add(x.group(1) != null ? x.group(1) : x.group(2));
        Object[] v = new Object[types.length];
        for (int k = 0; k < types.length; k++) {
            String s = k < words.size() ? words.get(k) : null;
            v[k] = types[k] == int.class ? Integer.parseInt(s) : types[k] == long.class ? Long.parseLong(s)
                : types[k] == boolean.class ? Boolean.parseBoolean(s) : s;
        }
        Method call = m;
        call.setAccessible(true);
        Object[] out = new Object[1];
        // Unlike WebView, where the page blocks until a bridge method returns however long that
        // takes, this waits at most 20 seconds. A call still running after that keeps going while
        // later commands run, and a method with a result is then printed as returning null.
        Thread t = new Thread(() -> {
            try { out[0] = call.invoke(shell, v); } catch (Exception e) { out[0] = e.getCause(); }
        }, "JavaBridge");
        t.start();
        t.join(20000);
        if (m.getReturnType() != void.class || out[0] instanceof Throwable) Pieces.say("bridge " + name + " returns: " + out[0]);
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A screen frame stand-in: draws on the capture surface the app made, as the display would. */
    private void frame(int color) throws Exception {
        Object s = field(CallService.class, "runningService");
        Field r = CallService.class.getDeclaredField("reader");
        r.setAccessible(true);
        ImageReader reader = s == null ? null : (ImageReader) r.get(s);
        if (reader == null) { Pieces.say("frame: nothing captures the screen"); return; }
        android.view.Surface surface = reader.getSurface();
        android.graphics.Canvas c = surface.lockCanvas(null);
        c.drawColor(Pieces.Frame.color = color);
        surface.unlockCanvasAndPost(c);
    }

    /** Android's part in running services: starts what was started, ends what stopped itself. */
    private void services() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Pieces.say("service started: " + intent(i));
            try {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> s = services.get(c);
                if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
                // Flags are always 0, and start ids come from one counter shared by all services,
                // whereas Android numbers start ids separately for each service. A service's
                // stopSelf(startId) therefore sees these shared numbers.
                s.withIntent(i).startCommand(0, ++startId);
            } catch (Exception e) {
                Pieces.say("service failed: " + e);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) Pieces.say("service stopped: " + intent(i));
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            Service s = e.getValue().get();
            if (shadowOf(s).isStoppedBySelf()) {
                boolean busy = false;
                for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.getName().equals("firebase-messaging") && t.isAlive();
                if (busy && s instanceof PushService) continue;
                Pieces.say("service ended: " + e.getKey().getSimpleName());
                e.getValue().destroy();
                services.remove(e.getKey());
            }
        }
    }

    private boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // The window's share thread waits for the page's answer, which comes as a command.
            boolean share = false;
            for (StackTraceElement f : e.getValue()) share |= f.getClassName().equals(MainActivity.class.getName());
            if (!share && !base.contains(t) && t.isAlive() && !t.isDaemon() && !(t instanceof HandlerThread)
                    && !t.getName().startsWith("HTTP-Dispatcher") && !t.getName().startsWith("JavaBridge"))
                return true;
        }
        return false;
    }

    /** Lets the main looper, the app's threads and its services run, then prints what changed. */
    private void settle(int least) throws Exception {
        long start = System.nanoTime();
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            services();
            Thread.sleep(30);
            long ms = (System.nanoTime() - start) / 1_000_000;
            quiet = ms < least || working() && ms < 15000 ? 0 : quiet + 1;
        }
        report();
    }

    private void report() throws Exception {
        MainActivity a = activity();
        if (a != null && !a.isDestroyed()) {
            String url = shadowOf(web()).getLastLoadedUrl();
            if (url != null && !url.equals(lastUrl)) Pieces.say("window url: " + url);
            lastUrl = url;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            Pieces.say("activity started: " + intent(i));
            // Only intents aimed at MainActivity are acted on. Any other activity start is printed
            // and never launched, where Android would start it.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) open(i);
        }
        if (a != null) {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                // Android delivers a result for any request code of 0 or more. Here code 0 is
                // skipped along with negative codes, so a result asked for with code 0 can never
                // be answered by a command.
                if (r.requestCode < 1) continue;
                forResult.put(r.requestCode, r.intent);
                Pieces.say("  (the window waits for its result " + r.requestCode + ")");
            }
            Object ask = shadowOf(a).getLastRequestedPermission();
            if (ask != null && ask != lastAsk)
                Pieces.say("permission dialog (" + shadowOf(a).getLastRequestedPermission().requestCode + "): "
                    + Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
            lastAsk = ask;
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) Pieces.say("broadcast: " + intent(sent.get(broadcasts)));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<StatusBarNotification> now = Arrays.asList(nm.getActiveNotifications());
        Map<String, String> was = new HashMap<>();
        for (StatusBarNotification s : shown) was.put(s.getTag() + "/" + s.getId(), describe(s));
        Set<String> seen = new HashSet<>();
        for (StatusBarNotification s : now) {
            String k = s.getTag() + "/" + s.getId();
            seen.add(k);
            if (!describe(s).equals(was.get(k))) Pieces.say("notification posted: " + describe(s));
        }
        for (String k : was.keySet()) if (!seen.contains(k)) Pieces.say("notification cancelled: " + k);
        shown.clear();
        shown.addAll(now);
        String state = "";
        if (a != null && !a.isDestroyed()) {
            int flags = a.getWindow().getAttributes().flags;
            state = "window: " + (a.isDestroyed() ? "destroyed" : a.isFinishing() ? "finishing" : "resumed " + MainActivity.visible)
                + ", over lock screen " + shadowOf(a).getShowWhenLocked() + ", turn screen on " + shadowOf(a).getTurnScreenOn()
                + ", keep screen on " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", picture-in-picture " + Pieces.Window.inPip
                + (Pieces.Window.params != null ? " (auto " + Pieces.Window.params.isAutoEnterEnabled() + ")" : "");
        } else state = "window: none";
        android.widget.LinearLayout bubble = (android.widget.LinearLayout) field(CallBubble.class, "root");
        if (bubble != null) {
            android.widget.ImageView pic = (android.widget.ImageView) bubble.getChildAt(0);
            state += "; bubble \"" + ((android.widget.TextView) field(CallBubble.class, "name")).getText() + "\" \""
                + ((android.widget.TextView) field(CallBubble.class, "time")).getText() + "\" mic "
                + ((android.widget.TextView) field(CallBubble.class, "micBtn")).getText() + " avatar " + (pic.getDrawable() != null);
        }
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo dev = am.getCommunicationDevice();
        state += "; audio mode " + am.getMode() + ", speakerphone " + am.isSpeakerphoneOn()
            + ", device " + (dev == null ? "none" : dev.getType())
            + "; call service " + (services.containsKey(CallService.class) ? "running" : "off")
            + (services.containsKey(CallService.class) && shadowOf(services.get(CallService.class).get()).getLastForegroundNotification() != null
                && !shadowOf(services.get(CallService.class).get()).isForegroundStopped() ? " in foreground" : "")
            + "; wake locks: " + Pieces.Lock.held()
            + "; wi-fi locks " + shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).getActiveLockCount();
        if (!state.equals(lastState)) Pieces.say(state);
        lastState = state;
        Map<String, Long> files = new TreeMap<>();
        for (File d : new File[] {Pieces.Storage.downloads(), new File(app.getCacheDir(), "update")})
            for (File f : d.listFiles() == null ? new File[0] : d.listFiles()) files.put(f.getPath(), f.length());
        for (Map.Entry<String, Long> e : files.entrySet())
            if (!e.getValue().equals(lastFiles.get(e.getKey()))) Pieces.say("file: " + e.getKey() + " (" + e.getValue() + " bytes)");
        for (String k : lastFiles.keySet()) if (!files.containsKey(k)) Pieces.say("file gone: " + k);
        lastFiles = files;
        synchronized (server.log) {
            for (String l : server.log) Pieces.say("server log: " + l);
            server.log.clear();
        }
    }

    private static String describe(StatusBarNotification s) {
        Notification n = s.getNotification();
        StringBuilder b = new StringBuilder("tag " + s.getTag() + " id " + s.getId() + " channel " + n.getChannelId()
            + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        if (n.fullScreenIntent != null) b.append(" full-screen");
        if (n.actions != null) for (Notification.Action x : n.actions) b.append(" [").append(x.title).append("]");
        return b.toString();
    }

    private static String intent(Intent i) {
        StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) b.append(" ").append(i.getData());
        if (i.getType() != null) b.append(" type ").append(i.getType());
        if (i.getComponent() != null) b.append(" to ").append(i.getComponent().getShortClassName());
        Bundle x = i.getExtras();
        if (x != null)
            for (String k : new java.util.TreeSet<>(x.keySet())) {
                Object v = x.get(k);
                b.append(" ").append(k).append("=").append(v instanceof Intent ? "{" + intent((Intent) v) + "}"
                    : v instanceof String[] ? Arrays.toString((String[]) v) : v);
            }
        return b.toString();
    }
}
