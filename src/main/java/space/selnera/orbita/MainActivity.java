/*
 * Hosts the program's site in a single full-window WebView and gives the page a JavaScript bridge,
 * Shell, registered as OrbitaAndroid. Through the bridge the page drives native features: call
 * audio routing, the proximity lock, showing over the lock screen, picture-in-picture,
 * notifications, installing its own update package, and streaming shared files into the page and
 * saved files out of it. In the other direction, the native side calls optional page functions
 * with evaluateJavascript, each guarded as "window.X&&X(...)" so that a page without them is left
 * alone. Bridge calls arrive off the main thread, so those that touch the window or audio post to
 * the UI thread, and the share and save tables are guarded by locks. Static fields (self, visible,
 * ran, exitChecked, lastConf) outlive a single window so that a rebuilt window and static helpers
 * can still reach the page.
 */
package space.selnera.orbita;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance is reachable through self at a time; a newer window overwrites it, and
 * onDestroy clears it only while it still points at the window being destroyed.
 */
public class MainActivity extends Activity {
    /**
     * The start page; onCreate may append "open" and "answer" query parameters taken from the
     * launching intent.
     */
    private static final String ORIGIN = "https://app.example";

    // The current window, so that static code can reach the page.
    private static volatile MainActivity self;

    // Runs a snippet in the page. Safe to call off the main thread and
    // before the window exists; without a window the callback gets null.
    static void js(String code, ValueCallback<String> cb) {
        // The volatile field is read once into a local, so the window cannot turn null between the
        // check and its use.
        MainActivity a = self;
        if (a == null) { if (cb != null) cb.onReceiveValue(null); return; }
        a.runOnUiThread(() -> {
            // evaluateJavascript can throw once the WebView is destroyed; in that case the
            // callback still gets null, so a caller waiting on it gets an answer.
            try { a.web.evaluateJavascript(code, cb); }
            catch (Exception e) { if (cb != null) cb.onReceiveValue(null); }
        });
    }

    // Runs code on the main thread of the current window, if there is one.
    static void ui(Runnable r) {
        MainActivity a = self;
        // Without a window the runnable is dropped, not queued for a later one.
        if (a != null) a.runOnUiThread(r);
    }
    /**
     * MIME type used both to tag the program's own package downloads and to hand the finished file
     * to the installer.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Channel id for the message notifications posted by notify().
     */
    private static final String CHANNEL = "messages3";

    // True only for the program's own site over https on the default port,
    // without user info.
    static boolean ours(Uri f) {
        // getPort() is -1 when the URI names no port, so both the bare host and an explicit :443
        // pass, while :8443, an http scheme or a "user@" prefix fail.
        if (f == null) return false;
        if (!"https".equals(f.getScheme())) return false;
        if (!"app.example".equals(f.getHost())) return false;
        return (f.getPort() == -1 || f.getPort() == 443)
                && f.getUserInfo() == null;
    }

    private WebView web;
    /**
     * -1 while no update download is outstanding; only one id is tracked, so a second package
     * download replaces the first id.
     */
    private long apkId = -1;
    private long apkReady = -1; // a finished update waiting for the window
                                // to be in sight
    private BroadcastReceiver apkDone;
    /**
     * The WebView's chooser callback; it must be answered exactly once, which is why a new chooser
     * first answers any older one with null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A page media request held while the runtime permission dialog (request code 1) is open.
     */
    private PermissionRequest pendingPermission;
    private PowerManager.WakeLock ear; // keeps the screen dark
                                       // while a call is at the ear

    private boolean inCallNow, loudNow;
    /**
     * Static so the download receiver and Shell.notify can read it; written only in onResume and
     * onPause.
     */
    static volatile boolean visible; // whether the window is in sight
    /**
     * Non-null exactly while the callback is registered.
     */
    private AudioDeviceCallback devWatch;

    /**
     * Moves the audio into or out of call mode. inCall sets inCallNow before calling this, so
     * loud(false) here takes the proximity lock and starts device watching when a call starts, and
     * releases the lock and stops watching when it ends. media() also calls this with false to
     * reset the audio outside a call.
     */
    private void sound(boolean live) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (live) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                loud(false); // a call starts at the ear
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } else {
                loud(false); // speaker off + ear releases
                try {
                    // Any Bluetooth SCO link still on is stopped before the mode returns to
                    // normal.
                    if (am.isBluetoothScoOn()) {
                        am.setBluetoothScoOn(false);
                        am.stopBluetoothSco();
                    }
                } catch (Exception ignored) {}
                am.setMode(AudioManager.MODE_NORMAL);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception ignored) {}
    }

    // Holds a proximity wake lock exactly while a call is at the ear, if the
    // phone supports that level.
    private void earLock() {
        // The lock is wanted only in a call with the speaker off; it is created only when none is
        // held, so repeated calls do not stack locks.
        try {
            boolean on = inCallNow && !loudNow;
            if (on && ear == null) {
                PowerManager pm =
                    (PowerManager) getSystemService(POWER_SERVICE);
                if (pm.isWakeLockLevelSupported(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    ear = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "orbita:ear");
                    // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses after six hours even
                    // if it is never released.
                    ear.acquire(6 * 60 * 60 * 1000L);
                }
            } else if (!on && ear != null) {
                // The field is cleared even when the lock already lapsed, so the next call makes a
                // fresh one.
                if (ear.isHeld()) ear.release(1); // wait for the sensor to clear
                                                  // before the screen comes on
                ear = null;
            }
        } catch (Exception ignored) {}
    }

    // Re-routes the sound when a headset comes or goes during a call.
    private void watchDevices(boolean on) {
        // Registration and removal are paired through devWatch, so calling this again with the
        // same flag does nothing.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (on && devWatch == null) {
                devWatch = new AudioDeviceCallback() {
                    // Both a new and a lost device reroute with the current speaker choice;
                    // outside a call the callbacks do nothing.
                    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) {
                        if (inCallNow) route(loudNow);
                    }
                    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] a) {
                        if (inCallNow) route(loudNow);
                    }
                };
                // The callbacks run on the main looper, the same thread that changes inCallNow and
                // loudNow.
                am.registerAudioDeviceCallback(devWatch,
                    new android.os.Handler(getMainLooper()));
            } else if (!on && devWatch != null) {
                am.unregisterAudioDeviceCallback(devWatch);
                devWatch = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Records the choice first because earLock and route read loudNow; watchDevices then follows
     * the call state, not the speaker state.
     */
    private void loud(boolean on) {
        loudNow = on;
        earLock();
        watchDevices(inCallNow);
        route(on);
        // The route is set again twice a little later, unless the state has
        // changed by then.
        android.os.Handler h =
            new android.os.Handler(getMainLooper());
        // Example: speaker(true) at 0 ms, then speaker(false) at 1000 ms: the first call's retry
        // at 2000 ms sees loudNow != want and skips, while the second call retries at 1600 and
        // 3000 ms with the earpiece. The posted runnables are never removed; they only check the
        // state.
        for (long t : new long[] {600, 2000}) {
            h.postDelayed(() -> {
                if (loudNow == on && inCallNow) route(on);
            }, t);
        }
    }

    /**
     * Sets the output for call audio and the speakerphone flag. Only during a call is
     * communication mode forced back; outside a call the mode is left as it is.
     */
    private void route(boolean on) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (inCallNow && am.getMode() != AudioManager.MODE_IN_COMMUNICATION)
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // On version 31 and later a device is chosen from the available communication devices;
            // older versions can only switch Bluetooth SCO and the speakerphone.
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo target = null;
                AudioDeviceInfo headset = null;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    // a headset is preferred to the earpiece, never to the
                    // loud speaker
                    int t = d.getType();
                    // If several headsets are listed, the last one in the list wins.
                    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || t == AudioDeviceInfo.TYPE_USB_HEADSET
                            || t == AudioDeviceInfo.TYPE_BLE_HEADSET)
                        headset = d;
                    if (t == (on ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                                 : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
                        target = d;
                }
                // Example: speaker off with a Bluetooth SCO headset and the earpiece present picks
                // the headset; speaker on with a wired headset picks the built-in speaker. Speaker
                // off with neither found clears the choice, and speaker on with no speaker found
                // leaves it unchanged.
                if (on || headset == null) headset = target;
                if (headset != null) am.setCommunicationDevice(headset);
                else if (!on) am.clearCommunicationDevice();
            } else {
                boolean sco = false;
                for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) sco = true;
                // SCO is started only in a call with the speaker off and an SCO output present; in
                // every other case a running SCO link is stopped.
                if (!on && sco && inCallNow) {
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                } else if (am.isBluetoothScoOn()) {
                    am.setBluetoothScoOn(false);
                    am.stopBluetoothSco();
                }
            }
            // Set on every version, after the device choice.
            am.setSpeakerphoneOn(on);
        } catch (Exception ignored) {}
    }

    // Describes the current sound route, for diagnostics.
    String routeNow() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            String d = "phone";
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo c = am.getCommunicationDevice();
                d = c == null ? "none"
                    : c.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "loud speaker"
                    : c.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "earpiece"
                    : c.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || c.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                        ? "bluetooth"
                    : c.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || c.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        ? "wired headphones"
                    : "type " + c.getType();
            } else if (am.isBluetoothScoOn()) {
                d = "bluetooth (sco)";
            } else if (am.isWiredHeadsetOn()) {
                d = "wired headphones";
            }
            return "mode " + am.getMode()
                + ", device " + d
                + ", speakerphone " + am.isSpeakerphoneOn();
        } catch (Exception e) { return "?"; }
    }

    // When the window was put over the lock screen, 0 when it is not.
    private long lockSince;

    // Whether this window follows an earlier one in the same run.
    private boolean again;

    // While the window is over the lock screen, checks from time to time
    // whether a call still rings or runs, and takes it off the lock screen
    // once none does.
    private final android.os.Handler lockH = new android.os.Handler(
        android.os.Looper.getMainLooper());
    /**
     * The first check runs 12 s after overLock(true) and later ones every 4 s. While CallService
     * reports a call, the page is not asked at all. Otherwise the page's answer arrives as the
     * string "true", "false" or "null". "true" keeps the window, "false" takes it off at once, and
     * "null" keeps it until 30 s after lockSince. Example: on at 0 s, with null at 12, 16, 20, 24
     * and 28 s, then at 32 s 32,000 >= 30,000, so overLock(false) runs.
     */
    private final Runnable lockCheck = new Runnable() {
        public void run() {
            // 0 means overLock(false) has already run, which ends the chain without removing the
            // callback.
            if (lockSince == 0) return;
            if (CallService.busy()) {
                lockH.postDelayed(this, 4000);
                return;
            }
            try {
                web.evaluateJavascript(
                  "window.Calls && window.Calls.ringing"
                  + " ? !!(Calls.ringing() || Calls.now()) : null",
                  r -> {
                    // Checked again because the window may have left the lock screen while the
                    // script ran.
                    if (lockSince == 0) return;
                    // null means the page cannot tell yet: it is given
                    // 30 seconds before the window leaves the lock screen
                    boolean none = "null".equals(r) || r == null;
                    if (!"true".equals(r) && (!none
                            || System.currentTimeMillis() - lockSince >= 30_000)) {
                        overLock(false);
                    } else {
                        lockH.postDelayed(lockCheck, 4000);
                    }
                  });
            } catch (Exception e) { overLock(false); }
        }
    };
    /**
     * The files of the latest share; a file's position is the id the page passes to shareNext.
     * Both this list and sharedIn are guarded by synchronizing on this list.
     */
    private final List<Uri> shared = new ArrayList<>();
    // streams of the shared files opened so far, by index
    private final HashMap<Integer, InputStream> sharedIn = new HashMap<>();

    // A file from the page being written into the Downloads folder chunk by
    // chunk.
    private static class Save {
        OutputStream out;
        java.io.File file; // below version 29 only
        Uri uri; // since version 29: the media store row
        String type, name;
        long size;
    }
    /**
     * Guarded by synchronizing on the map itself. saveSeq is pre-incremented, so the first id is 1
     * and 0 is free to mean failure in saveBegin.
     */
    private final HashMap<Integer, Save> saves = new HashMap<>();
    private int saveSeq;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Txt.use(this);
        // ran is static and outlives windows in the same process, so a second window, or one
        // rebuilt from saved state, reports itself as restored.
        again = ran || saved != null;
        ran = true;
        // A copy of the current configuration, compared with the one from the previous window;
        // Configuration.diff gives a bit mask of the fields that differ, shown in hex.
        Configuration conf = new Configuration(getResources().getConfiguration());
        String changed = lastConf == null ? ""
            : " (changed: 0x" + Integer.toHexString(lastConf.diff(conf)) + ")";
        lastConf = conf;
        // ran is already true at this point, so exitChecked marks whether the previous process's
        // exit reason has had its one check in this process.
        if (saved != null)
            note("window built anew by Android" + changed
                + (CallService.busy() ? " during a call" : ""));
        else if (!exitChecked)
            exitReason();
        exitChecked = true;
        web = new WebView(this);
        // self is set only after the WebView exists, so js() never sees a window whose web is
        // null.
        self = this;
        setContentView(web);
        try {
            // The second argument keeps the important priority even while the window is not
            // visible, for example during a call in the background.
            web.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, false);
        } catch (Exception ignored) {}

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // let a call's ringing start
        s.setUseWideViewPort(true);
        // The page gets no file or content access, no extra windows, and no plain-http content
        // inside an https page.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Cookies keep the login and are copied into download requests below.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        // The page reaches the bridge as window.OrbitaAndroid; its methods are called on a WebView
        // background thread, not the main thread.
        web.addJavascriptInterface(new Shell(), "OrbitaAndroid");

        web.setWebViewClient(new WebViewClient() {
            // Returning false keeps the program's own pages in the WebView. http, https, mailto
            // and tel links go to an outside app, and returning true cancels every other
            // navigation, so other schemes are dropped. A link that no app can open is ignored.
            public boolean shouldOverrideUrlLoading(WebView v,
                                                    WebResourceRequest req) {
                Uri u = req.getUrl();
                if (ours(u)) return false;
                String sch = u.getScheme();
                if ("https".equals(sch) || "http".equals(sch)
                        || "mailto".equals(sch) || "tel".equals(sch)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                    } catch (Exception ignored) {}
                }
                return true;
            }
            // The old renderer cannot be reused, so the reason is noted, any call service is ended
            // and the whole window is rebuilt; returning true tells the WebView that the loss was
            // handled.
            public boolean onRenderProcessGone(WebView v,
                                               RenderProcessGoneDetail d) {
                note("page lost: " + (d.didCrash() ? "it crashed"
                    : "the phone took its memory (priority "
                      + d.rendererPriorityAtExit() + ")")
                    + (CallService.busy() ? " during a call" : ""));
                try { CallService.kill(); } catch (Exception ignored) {}
                recreate();
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest req) {
                // Requests from any other origin are denied outright.
                if (!ours(req.getOrigin())) {
                    req.deny();
                    return;
                }
                List<String> need = new ArrayList<>();
                // Camera and microphone requests are mapped to runtime permissions; when all are
                // already held, everything requested is granted at once.
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                            && !has(Manifest.permission.CAMERA))
                        need.add(Manifest.permission.CAMERA);
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                            && !has(Manifest.permission.RECORD_AUDIO))
                        need.add(Manifest.permission.RECORD_AUDIO);
                }
                if (need.isEmpty()) {
                    req.grant(req.getResources());
                } else {
                    // The answer comes back in onRequestPermissionsResult, where only video and
                    // audio capture can be granted.
                    pendingPermission = req;
                    requestPermissions(need.toArray(new String[0]), 1);
                }
            }

            public boolean onShowFileChooser(WebView v,
                    ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser still waiting is answered with null, since each WebView
                // callback expects a reply.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                boolean multi = p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                // Which kinds of file the page asked for.
                boolean img = false, vid = false, other = false;
                for (String s : p.getAcceptTypes())
                    for (String t : String.valueOf(s).split(",")) {
                        t = t.trim();
                        if (t.isEmpty() || "null".equals(t)) continue;
                        if (t.startsWith("image/")) img = true;
                        else if (t.startsWith("video/")) vid = true;
                        else other = true;
                    }
                // Photos and videos only go to the photo picker; anything
                // wider takes the general system picker.
                if ((img || vid) && !other && Build.VERSION.SDK_INT >= 33) {
                    Intent pick = new Intent(
                        MediaStore.ACTION_PICK_IMAGES);
                    if (img && !vid) pick.setType("image/*");
                    else if (vid && !img) pick.setType("video/*");
                    // For several files the platform's own limit is used as the maximum.
                    if (multi) pick.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        MediaStore.getPickImagesMaxLimit());
                    try {
                        startActivityForResult(pick, 2);
                        return true;
                    } catch (Exception e) { /* fall through to the general one */ }
                }
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (!(img || vid) || other) {
                    i.setType("*/*");
                } else {
                    i.setType(img && !vid ? "image/*"
                        : vid && !img ? "video/*" : "*/*");
                    if (img && vid)
                        i.putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[] {"image/*", "video/*"});
                }
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
                try {
                    // Both pickers use request code 2, so onActivityResult answers them the same
                    // way.
                    startActivityForResult(Intent.createChooser(i, Txt.pickFile()), 2);
                } catch (Exception e) {
                    // Returning false tells the WebView that the callback will not be called, so
                    // the field is cleared too.
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });

        // Downloads go to the system download manager; the program's own
        // package is remembered so that it can be installed when done.
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            try {
                Uri u = Uri.parse(url);
                // Only a path under the program's download folder ending in .apk counts as its own
                // package. That file keeps its URL name and the package MIME type, while any other
                // file gets a name guessed from the URL, the content disposition and the MIME
                // type.
                String name = u.getLastPathSegment();
                boolean own = url.startsWith(
                    "https://app.example/download/")
                    && name != null && name.endsWith(".apk");
                if (!own) name = URLUtil.guessFileName(url, cd, mime);
                DownloadManager.Request r = new DownloadManager.Request(u);
                String c = android.webkit.CookieManager.getInstance().getCookie(url);
                // The download manager does not share the WebView's cookies, so the login cookie
                // is passed by hand.
                if (c != null) r.addRequestHeader("Cookie", c);
                r.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (own) r.setMimeType(APK);
                // From version 29 the file goes to the public Downloads folder; before that it
                // goes to the program's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= 29)
                    r.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, name);
                else
                    r.setDestinationInExternalFilesDir(this,
                        Environment.DIRECTORY_DOWNLOADS, name);
                DownloadManager dm =
                    (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                long id = dm.enqueue(r);
                // Only the package download's id is kept, for the completion receiver.
                if (own) apkId = id;
            } catch (Exception ignored) {}
        });

        // Receives every download completion on the device and ignores any id but apkId. apkId is
        // reset so that the package is installed once. When the window is out of sight, the id
        // waits in apkReady for onResume.
        apkDone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                long id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1 || id != apkId) return;
                apkId = -1;
                if (visible) install(id);
                else apkReady = id; // the window was not in sight
            }
        };
        try {
            IntentFilter f =
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From version 33 a receiver registered at run time must state its export flag; a
            // failed registration leaves apkDone null.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(apkDone, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(apkDone, f);
        } catch (Exception e) { apkDone = null; }

        PushService.channels(this);
        // Request code 3 has no handler; onRequestPermissionsResult returns at once for it.
        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS))
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 3);
        if (getIntent().getBooleanExtra("ring", false)) overLock(true); // opened by a ringing call
        // Each of the three settings prompts is shown at most once in the program's life, flagged
        // in preferences before it starts.
        askFullScreen();
        askOverlay();
        askBattery();

        // outside calls the volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Example: open=42 with answer=true loads the origin plus "/?open=42&answer=1". When
        // rebuilt from saved state, the WebView restores its history instead, and the open extra
        // is not applied.
        int openId = getIntent().getIntExtra("open", 0);
        if (saved != null) {
            web.restoreState(saved);
        } else {
            web.loadUrl(ORIGIN
                + (openId == 0 ? ""
                   : "/?open=" + openId
                     + (getIntent().getBooleanExtra("answer", false)
                        ? "&answer=1" : "")));
        }
        if (getIntent().getBooleanExtra("answer", false)) cancelCallNote();
        handleShare(getIntent());
    }

    // Removes the notification of the incoming call.
    private void cancelCallNote() {
        // Cancels notification id CALL_ID only; the message notifications use other ids.
        try { getSystemService(NotificationManager.class).cancel(PushService.CALL_ID); }
        catch (Exception ignored) {}
    }

    private boolean has(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        if (code != 1 || pendingPermission == null) return;
        List<String> ok = new ArrayList<>();
        for (String res : pendingPermission.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
                    && has(Manifest.permission.CAMERA)) ok.add(res);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
                    && has(Manifest.permission.RECORD_AUDIO)) ok.add(res);
        }
        if (ok.isEmpty()) pendingPermission.deny();
        else pendingPermission.grant(ok.toArray(new String[0]));
        // Cleared so that a later result with the same code finds nothing pending.
        pendingPermission = null;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent d) {
        // Several picked files arrive in ClipData and a single one in getData; a cancelled pick
        // passes null, which the WebView treats as no files.
        if (req == 2 && fileCallback != null) {
            Uri[] out = null;
            if (res == RESULT_OK && d != null) {
                if (d.getClipData() != null) {
                    out = new Uri[d.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++)
                        out[i] = d.getClipData().getItemAt(i).getUri();
                } else if (d.getData() != null) {
                    out = new Uri[] { d.getData() };
                }
            }
            fileCallback.onReceiveValue(out);
            fileCallback = null;
        }
        // Code 4 is the screen capture consent started by Shell.screen. A granted result goes to
        // CallService after 150 ms, and the page is told state 0 if CallService.screen returns
        // false.
        if (req == 4) {
            // A refusal must still be told to the page, or it keeps waiting.
            if (res == RESULT_OK && d != null) {
                web.postDelayed(() -> {
                    if (!CallService.screen(this, res, d))
                        js("window.OrbitaScreenState&&OrbitaScreenState(0)", null);
                }, 150);
            } else {
                js("window.OrbitaScreenState&&OrbitaScreenState(0)",
                   null);
            }
        }
    }

    /**
     * Opens the finished package with the system installer; the read grant lets the installer read
     * the download's URI. A download that did not produce a file gives a null URI, and nothing
     * happens.
     */
    private void install(long id) {
        try {
            DownloadManager dm =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri file = dm.getUriForDownloadedFile(id);
            if (file == null) return;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(file, APK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                     | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // The last configuration is kept so that a rebuilt window can note what
    // changed.
    @Override
    public void onConfigurationChanged(Configuration c) {
        // This runs only for changes the window handles without being rebuilt, and it keeps
        // lastConf current so the next rebuild's diff shows only later changes.
        super.onConfigurationChanged(c);
        lastConf = new Configuration(c);
    }

    /**
     * Both are static, so they reset only when the process starts anew.
     */
    private static boolean ran, exitChecked;

    // Notes why the previous process ended, if that was recent.
    private void exitReason() {
        // Needs version 30 and looks only at the newest exit record.
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ApplicationExitInfo> l =
                am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            if (l.isEmpty()) return;
            ApplicationExitInfo x = l.get(0);
            // each exit is reported only once
            SharedPreferences f =
                getSharedPreferences("orbita", MODE_PRIVATE);
            if (f.getLong("exitSeen", 0) >= x.getTimestamp()) return;
            // The timestamp is stored before the age check, so an exit older than six hours is
            // also consumed and never reported later.
            f.edit().putLong("exitSeen", x.getTimestamp()).apply();
            if (System.currentTimeMillis() - x.getTimestamp() > 6 * 60 * 60 * 1000L)
                return;
            // Characters other than word characters, spaces and .:=()- are removed from the
            // description, and the result is cut to 80 characters.
            note("the program ended "
                + (System.currentTimeMillis() - x.getTimestamp()) / 1000 + " s ago"
                + ": reason " + x.getReason()
                + " importance " + x.getImportance()
                + " " + String.valueOf(x.getDescription()).replaceAll("[^\\w .:=()-]", "")
                    .substring(0, Math.min(80, String.valueOf(x.getDescription())
                        .replaceAll("[^\\w .:=()-]", "").length())));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Nothing is noted when the user closes the window outside a call. Example: a rebuild by
        // the system for a rotation notes "window closed by Android (configuration)".
        if (!isFinishing() || CallService.busy()) {
            note("window closed" + (isFinishing() ? "" : " by Android")
                + (isChangingConfigurations()
                    ? " (configuration)" : "")
                + (CallService.busy() ? " during a call" : ""));
        }
        try { if (apkDone != null) unregisterReceiver(apkDone); }
        catch (Exception ignored) {}
        // The call service is ended before inCallNow is cleared, and earLock then releases any
        // proximity lock.
        try { CallService.kill(); } catch (Exception ignored) {}
        inCallNow = false;
        earLock();
        watchDevices(false);
        // A newer window may already have replaced self, and it must not be cleared.
        if (self == this) self = null;
        try { web.destroy(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    // Appends a timed line to the log the page reads with lastGone().
    private void note(String text) {
        // Each entry is "HH:mm:ss text", joined with "; ". Locale.ROOT keeps the digits ASCII.
        // commit() writes at once, so the entry survives even if the process dies right after. The
        // log grows until lastGone clears it.
        try {
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            String log = p.getString("gone", "");
            log = (log.isEmpty() ? "" : log + "; ")
                + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT)
                    .format(new java.util.Date())
                + " " + text;
            p.edit().putString("gone", log).commit();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible is set before the deferred install, so a download finishing from now on installs
        // directly.
        visible = true;
        web.onResume();
        Updater.resume(this);
        // A package that finished while the window was out of sight is installed 300 ms after the
        // window returns.
        if (apkReady != -1) {
            long id = apkReady;
            apkReady = -1;
            web.postDelayed(() -> install(id), 300);
        }
        web.evaluateJavascript("window.OrbitaHidden&&OrbitaHidden(false)", null);
        // Clears all of the program's notifications, the call and saved-file ones included.
        getSystemService(NotificationManager.class).cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        // Writes cookies to storage so the login survives if the process is killed in the
        // background.
        android.webkit.CookieManager.getInstance().flush();
        web.evaluateJavascript("window.OrbitaHidden&&OrbitaHidden(true)", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() then returns this intent, for example for the ring flag.
        setIntent(intent);
        if (intent.getBooleanExtra("ring", false)) overLock(true);
        int openId = intent.getIntExtra("open", 0);
        // openId is an int, so it is placed into the script as a plain number.
        if (openId != 0)
            web.evaluateJavascript("window.openChat&&openChat(" + openId + ")", null);
        if (openId != 0 && intent.getBooleanExtra("answer", false)) {
            cancelCallNote();
            web.evaluateJavascript(
                "window.orbAnswerRing&&orbAnswerRing(" + openId + ")", null);
        }
        handleShare(intent);
    }

    private static Configuration lastConf;

    // Whether the window is shown over a locked screen right now.
    boolean lockedNow() {
        // Without overLock(true) this is false whatever the keyguard state is.
        if (lockSince == 0) return false;
        try {
            return ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                .isKeyguardLocked();
        } catch (Exception e) { return false; }
    }

    private void overLock(boolean on) {
        try {
            // Version 27 and later use the window's own methods; older versions use the matching
            // window flags. Keeping the screen on follows the same switch.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(on);
                setTurnScreenOn(on);
            } else if (on) {
                getWindow().addFlags(
                     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                   | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(
                     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                   | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            if (on) getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {}
        // lockSince is set after the flags, and the page is then told whether the phone is
        // actually locked.
        lockSince = on ? System.currentTimeMillis() : 0;
        try {
            web.evaluateJavascript(
                "window.orbLock&&orbLock(" + lockedNow() + ")", null);
        } catch (Exception ignored) {}
        // Any older check chain is removed first, so only one chain runs.
        if (on) { lockH.removeCallbacks(lockCheck);
                  lockH.postDelayed(lockCheck, 12000); }
    }

    // Asks once for the right to show full screen call notifications.
    private void askFullScreen() {
        // Needs version 34; the flag is stored before the settings screen opens, so a failed start
        // still counts as asked.
        if (Build.VERSION.SDK_INT < 34) return;
        try {
            NotificationManager nm =
                getSystemService(NotificationManager.class);
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            if (nm.canUseFullScreenIntent()
                    || p.getBoolean("askedFullScreen", false)) return;
            p.edit().putBoolean("askedFullScreen", true).apply();
            startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    // Asks once to be left out of battery optimizations.
    private void askBattery() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            // Skipped when the program is already exempt or has asked before.
            if (pm.isIgnoringBatteryOptimizations(getPackageName())
                    || p.getBoolean("askedBattery", false)) return;
            p.edit().putBoolean("askedBattery", true).apply();
            startActivity(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    // Asks once for the right to draw over other apps, used by the call
    // bubble.
    private void askOverlay() {
        try {
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            // Skipped when the right is already held or has been asked for before.
            if (Settings.canDrawOverlays(this)
                    || p.getBoolean("askedOverlay", false)) return;
            p.edit().putBoolean("askedOverlay", true).apply();
            startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    // A call goes on in the bubble while the window is out of sight.
    @Override
    protected void onStop() {
        super.onStop();
        // The bubble replaces the window only while CallService reports a call; onStart hides it
        // again.
        if (CallService.busy()) CallBubble.show(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CallBubble.hide();
    }

    private PictureInPictureParams pipParams(boolean auto) {
        // A 3:4 portrait frame; on version 31 and later auto entry follows the argument and
        // seamless resizing is turned off.
        PictureInPictureParams.Builder b =
            new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(3, 4));
        if (Build.VERSION.SDK_INT >= 31)
            b.setAutoEnterEnabled(auto)
             .setSeamlessResizeEnabled(false);
        return b.build();
    }

    private void pip(boolean on) {
        try {
            // On version 31 and later, auto entry is armed or disarmed; before that,
            // onUserLeaveHint enters the mode by hand.
            if (Build.VERSION.SDK_INT >= 31)
                setPictureInPictureParams(pipParams(on));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before version 12 picture-in-picture has no automatic entry, so it
        // is entered here during a call when the bubble is not allowed.
        if (Build.VERSION.SDK_INT < 31 && CallService.busy()
                && !CallBubble.allowed(this)) {
            try { enterPictureInPictureMode(pipParams(true)); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        // Tells the page whether the window is now in picture-in-picture.
        web.evaluateJavascript(
            "window.OrbitaPip&&OrbitaPip(" + inPip + ")", null);
    }

    private void handleShare(Intent i) {
        // Only SEND and SEND_MULTIPLE intents are handled; other actions return at once.
        if (i == null) return;
        String a = i.getAction();
        if (!Intent.ACTION_SEND.equals(a)
                && !Intent.ACTION_SEND_MULTIPLE.equals(a)) return;
        // so that the share is not handled again for the same intent
        setIntent(new Intent(this, MainActivity.class));
        List<Uri> got = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(a)) {
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) got.add(u);
        } else {
            ArrayList<Uri> u =
                i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (u != null) got.addAll(u);
        }
        // only content uris are taken
        for (int g = got.size() - 1; g >= 0; g--) {
            Uri uu = got.get(g);
            if (uu == null || !"content".equals(uu.getScheme()))
                got.remove(g);
        }
        String text = i.getStringExtra(Intent.EXTRA_TEXT);

        JSONArray meta = new JSONArray();
        synchronized (shared) {
            // A new share replaces the previous one, closing its streams.
            dropShared();
            for (Uri u : got) {
                try {
                    // describe runs before the add, so a file that fails is not added and the ids
                    // stay dense. Example: three files with the second unreadable give entries
                    // with i 0 and 1, and a count of 1 unreadable.
                    meta.put(describe(u, shared.size()));
                    shared.add(u); // the index is the file's id for the page
                } catch (Exception ignored) {} // unreadable files are counted below
            }
        }
        // The text is JSON-quoted so that it is a valid script string; a share with only text
        // still calls the page, with an empty list.
        String call = "OrbitaShareFiles(" + meta + "," + JSONObject.quote(
                text == null ? "" : text) + "," + (got.size() - meta.length()) + ")";
        // the page may not be ready yet: try again for a while
        new Thread(() -> {
            // Up to 20 tries, 700 ms or more apart, within about 14 s; the script calls the page
            // only once OrbitaShareFiles, Orbita and Orbita.state.me exist, and then returns 1.
            final java.util.concurrent.atomic.AtomicReference<String> ok =
                new java.util.concurrent.atomic.AtomicReference<>("0");
            for (int tries = 0; tries < 20; tries++) {
                // A try is only made once the previous one has answered, so a late answer is not
                // missed and the page gets the share once.
                String was = ok.getAndSet(null);
                if ("1".equals(was)) return;
                if (was != null) runOnUiThread(() -> web.evaluateJavascript(
                    "(function(){if(window.OrbitaShareFiles&&window.Orbita&&Orbita.state.me)"
                    + "{" + call + ";return 1}return 0})()",
                    ok::set));
                try { Thread.sleep(700); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    // Name, type and size of a shared file; throws if it cannot be read.
    private JSONObject describe(Uri u, int i) throws Exception {
        // The type comes from the resolver and the name and size from the OpenableColumns query; a
        // failed query only leaves the fallbacks in place.
        String type = getContentResolver().getType(u);
        String name = null;
        long size = -1;
        try (Cursor c = getContentResolver().query(u,
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
                if (!c.isNull(1)) size = c.getLong(1);
            }
        } catch (Exception ignored) {}
        // The name falls back to the URI's last segment, then to "file"; the size stays -1 when
        // unknown.
        if (name == null || name.isEmpty()) name = u.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "file";
        // The stream is opened only to prove the file can be read, and it is closed at once.
        try (InputStream probe = getContentResolver().openInputStream(u)) {
            if (probe == null) throw new Exception("unreadable");
        }
        return new JSONObject()
            .put("i", i).put("name", name)
            .put("type", type == null ? "application/octet-stream" : type)
            .put("size", size);
    }

    // Closes the open streams and forgets the shared files.
    private void dropShared() {
        // Callers must hold the lock on shared; handleShare and shareDone both do.
        for (InputStream s : sharedIn.values()) {
            try { s.close(); } catch (Exception ignored) {}
        }
        sharedIn.clear();
        shared.clear();
    }

    private void savedNote(Save sa, int id) {
        try {
            // Request code id + 3000 gives each saved file its own PendingIntent instead of
            // updating another's.
            PendingIntent pi = PendingIntent.getActivity(this, id + 3000,
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(sa.uri, sa.type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n =
                new Notification.Builder(this, PushService.CH_FILE)
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle(sa.name)
                    .setContentText(Txt.saved())
                    .setContentIntent(pi).setAutoCancel(true).build();
            // The tag "file" keeps these ids apart from the untagged notifications that use the
            // same numbers, such as id 1.
            getSystemService(NotificationManager.class)
                .notify("file", id, n);
        } catch (Exception ignored) {}
    }

    /**
     * The page's bridge. Its methods run on a WebView background thread; those that touch the
     * window, audio or lock state post to the UI thread.
     */
    private class Shell {
        @JavascriptInterface
        public String version() {
            try {
                return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public boolean update(String url) {
            return Updater.start(MainActivity.this, url);
        }

        @JavascriptInterface
        public boolean restored() { return again; }

        @JavascriptInterface
        public boolean locked() { return lockedNow(); }

        @JavascriptInterface
        public void inCall(boolean on) {
            // inCallNow is set before sound, because loud, earLock and route read it.
            // Picture-in-picture auto entry is armed only when the bubble is not allowed. When the
            // call ends, the window leaves the lock screen and the bubble is hidden.
            runOnUiThread(() -> {
                try { CallService.call(MainActivity.this, on); } catch (Exception ignored) {}
                pip(on && !CallBubble.allowed(MainActivity.this));
                inCallNow = on;
                sound(on);
                if (!on) {
                    overLock(false);
                    CallBubble.hide();
                }
            });
        }

        @JavascriptInterface
        public void speaker(boolean on) {
            runOnUiThread(() -> loud(on));
        }

        @JavascriptInterface
        public String route() { return routeNow(); }

        @JavascriptInterface
        public int tone(String kind, boolean ringer) {
            return Tones.play(MainActivity.this, kind, ringer);
        }

        @JavascriptInterface
        public void toneStop(int id) { Tones.stop(id); }

        // Sets the wake-screen option when mode is 0 or 1 and returns it.
        @JavascriptInterface
        public boolean wakeScreen(int mode) {
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            // Any mode of 0 or more is stored, as true only for 1; a negative mode only reads.
            // Example: wakeScreen(-1) returns the stored value, false by default.
            if (mode >= 0) p.edit().putBoolean("wakeScreen", mode == 1).apply();
            return p.getBoolean("wakeScreen", false);
        }

        @JavascriptInterface
        public void keepOn(boolean on) {
            runOnUiThread(() -> {
                if (on) overLock(true);
                else {
                    try { getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
                    catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void callInfo(String line) {
            runOnUiThread(() -> CallBubble.update(MainActivity.this, line));
        }

        // Asks the user to unlock the phone when the window is over the lock
        // screen.
        @JavascriptInterface
        public void voiceUp() {
            runOnUiThread(() -> {
                try {
                    KeyguardManager km =
                        (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    // overLock(false) also clears keep-screen-on, so that flag is added again
                    // before the keyguard is asked to go.
                    if (km.isKeyguardLocked()) {
                        overLock(false);
                        getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        km.requestDismissKeyguard(MainActivity.this, null);
                    }
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void ringing(boolean on) {
            runOnUiThread(() -> {
                if (!on) cancelCallNote();
                // The window stays over the lock screen while a call still runs.
                if (!on && !CallService.busy()) overLock(false);
            });
        }

        @JavascriptInterface
        public void screen(boolean on) {
            // Turning off goes straight to CallService; turning on asks for capture consent, on
            // version 34 and later for the default display, and the answer comes to
            // onActivityResult with code 4.
            runOnUiThread(() -> {
                if (!on) {
                    CallService.screenOff();
                    return;
                }
                try {
                    MediaProjectionManager mpm =
                        (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    Intent it = Build.VERSION.SDK_INT >= 34
                        ? mpm.createScreenCaptureIntent(
                            android.media.projection.MediaProjectionConfig
                                .createConfigForDefaultDisplay())
                        : mpm.createScreenCaptureIntent();
                    startActivityForResult(it, 4);
                } catch (Exception e) {
                    // If the consent screen cannot start, the page is told state 0 at once.
                    MainActivity.js("window.OrbitaScreenState&&OrbitaScreenState(0)",
                        null);
                }
            });
        }

        // Shows a message notification while the window is out of sight.
        @JavascriptInterface
        public void notify(String title, String body) {
            if (visible) return;
            // SINGLE_TOP brings back an existing window. The id is the title's hash, so a later
            // message with the same title replaces the earlier one.
            Intent i = new Intent(MainActivity.this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b =
                new Notification.Builder(MainActivity.this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_note)
                    .setContentTitle(title).setContentText(body)
                    .setAutoCancel(true).setContentIntent(pi)
                    .setStyle(new Notification.BigTextStyle().bigText(body));
            try {
                getSystemService(NotificationManager.class)
                    .notify(title.hashCode(), b.build());
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public boolean hasPush() {
            return PushService.hasToken(MainActivity.this);
        }

        @JavascriptInterface
        public void lang(String lang) {
            // Only the six listed codes are taken; any other value is ignored.
            if (lang != null && lang.matches("ru|en|pt|fr|de|zh")) {
                Txt.set(MainActivity.this, lang);
                // channel names follow the language
                try { PushService.channels(MainActivity.this); }
                catch (Exception ignored) {}
            }
        }

        // Returns the log of closed windows and lost pages once, then clears it.
        @JavascriptInterface
        public String lastGone() {
            SharedPreferences p =
                getSharedPreferences("orbita", MODE_PRIVATE);
            // The log is read and removed, so each entry reaches the page once; a non-empty log is
            // prefixed with the phone's maker and model.
            String s = p.getString("gone", "");
            p.edit().remove("gone").apply();
            return s.isEmpty() ? "" : Build.MANUFACTURER + " "
                + Build.MODEL + ": " + s;
        }

        @JavascriptInterface
        public void registerPush() {
            PushService.ensureRegistered(MainActivity.this);
        }

        // Closes the stream of a shared file so it is read from the start
        // again.
        @JavascriptInterface
        public void shareOpen(int id) {
            synchronized (shared) {
                InputStream old = sharedIn.remove(id);
                if (old != null) try { old.close(); } catch (Exception ignored) {}
            }
        }

        // The next chunk of a shared file in base64: "" at the end, "!" on
        // an error.
        @JavascriptInterface
        public String shareNext(int id, int max) {
            synchronized (shared) {
                try {
                    // Ids outside the current share give "!", for example after shareDone or a new
                    // share.
                    if (id < 0 || id >= shared.size()) return "!";
                    InputStream in = sharedIn.get(id);
                    if (in == null) {
                        in = getContentResolver().openInputStream(shared.get(id));
                        if (in == null) return "!";
                        sharedIn.put(id, in);
                    }
                    // The chunk size is clamped between 3 and 786,432 bytes. Example: a max of one
                    // million gives 786,432, and 0 gives 3.
                    int size = Math.max(3, Math.min(max, 768 * 1024));
                    byte[] buf = new byte[size];
                    int n = 0, r;
                    // The loop fills the buffer unless the stream ends, so every chunk but the
                    // last is full; with a size that is a multiple of 3, as 786,432 is, no padding
                    // appears before the end.
                    while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0)
                        n += r;
                    // At the end the stream is closed and forgotten, so a later call starts from
                    // the beginning again.
                    if (n == 0) { in.close(); sharedIn.remove(id); return ""; }
                    return Base64.encodeToString(buf, 0, n, Base64.NO_WRAP);
                } catch (Exception e) {
                    return "!";
                }
            }
        }

        @JavascriptInterface
        public void shareDone() { synchronized (shared) { dropShared(); } }

        // Starts saving a file into Downloads; returns its id, or 0.
        @JavascriptInterface
        public int saveBegin(String name, String type) {
            try {
                Save sa = new Save();
                // Backslash, slash, colon, *, ?, quote, <, >, | and control characters become "_".
                // Example: "a/b.txt" becomes "a_b.txt", ".env" becomes "file.env", and an empty
                // name becomes "file".
                sa.name = name == null ? "" : name.replaceAll(
                    "[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
                // no empty or hidden names
                if (sa.name.isEmpty() || sa.name.startsWith("."))
                    sa.name = "file" + sa.name;
                // long names keep their start and their end
                if (sa.name.length() > 120)
                    sa.name = sa.name.substring(0, 100)
                        + sa.name.substring(sa.name.length() - 20);
                sa.type = type == null || type.isEmpty()
                    ? "application/octet-stream" : type;
                // On version 29 and later the file is a pending Downloads row in the media store,
                // hidden from others until saveEnd clears IS_PENDING.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, sa.name);
                    // the type is given only when the name has no extension
                    if (sa.name.lastIndexOf('.') < 1)
                        cv.put(MediaStore.Downloads.MIME_TYPE, sa.type);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                    cv.put(MediaStore.Downloads.IS_PENDING, 1);
                    sa.uri = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    sa.out = getContentResolver().openOutputStream(sa.uri);
                } else {
                    java.io.File dir =
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    sa.file = new java.io.File(dir, sa.name);
                    // Before version 29, an existing name gets a "(1) ", "(2) " ... prefix, up to
                    // 999 tries.
                    for (int i = 1; sa.file.exists() && i < 1000; i++)
                        sa.file = new java.io.File(dir,
                            "(" + i + ") " + sa.name);
                    sa.out = new java.io.FileOutputStream(sa.file);
                }
                if (sa.out == null) return 0;
                synchronized (saves) {
                    // The id is handed out under the lock, so two saves started at once get
                    // different ids.
                    saves.put(++saveSeq, sa);
                    return saveSeq;
                }
            } catch (Exception e) {
                return 0;
            }
        }

        @JavascriptInterface
        public boolean saveChunk(int id, String b64) {
            Save sa;
            // The lock covers only the lookup; the write happens outside it.
            synchronized (saves) { sa = saves.get(id); }
            if (sa == null) return false;
            try {
                byte[] b = Base64.decode(b64, Base64.DEFAULT);
                sa.out.write(b);
                sa.size += b.length;
                return true;
            } catch (Exception e) {
                // A failed chunk cancels the whole save and deletes the partial file, so later
                // chunks for this id return false.
                saveCancel(id);
                return false;
            }
        }

        @JavascriptInterface
        public boolean saveEnd(int id) {
            Save sa;
            // The entry is removed first, so a repeated saveEnd returns false.
            synchronized (saves) { sa = saves.remove(id); }
            if (sa == null) return false;
            try {
                sa.out.close();
                if (sa.uri != null) {
                    ContentValues cv = new ContentValues();
                    // Clearing IS_PENDING publishes the row; only this path shows a notification,
                    // because it has a URI to open.
                    cv.put(MediaStore.Downloads.IS_PENDING, 0);
                    getContentResolver().update(sa.uri, cv, null, null);
                    savedNote(sa, id);
                } else {
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                        .addCompletedDownload(sa.name, Txt.saved(), true,
                            sa.type, sa.file.getAbsolutePath(),
                            Math.max(1, sa.size), true);
                }
                return true;
            } catch (Exception e) {
                // On failure the row or file is deleted, so no partial file is left.
                try {
                    if (sa.uri != null) getContentResolver().delete(sa.uri, null, null);
                    else sa.file.delete();
                } catch (Exception ignored) {}
                return false;
            }
        }

        @JavascriptInterface
        public void saveCancel(int id) {
            Save sa;
            synchronized (saves) { sa = saves.remove(id); }
            // An unknown or already finished id is ignored.
            if (sa == null) return;
            try { sa.out.close(); } catch (Exception ignored) {}
            try {
                if (sa.uri != null) getContentResolver().delete(sa.uri, null, null);
                else if (sa.file != null) sa.file.delete();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void badge(int n) {
        }

        @JavascriptInterface
        public void media() {
            runOnUiThread(() -> {
                // Resets the audio to normal mode only when no call runs.
                if (!CallService.busy()) sound(false);
            });
        }
    }
}
