/*
 * Tests MainActivity's WebView shell: the loaded URL, link routing, the own-site check, media
 * permission, file picking, downloads, self-update, renderer loss, language, notifications, shared
 * and saved files, visibility and picture-in-picture. The static helpers launch, web, script and
 * call are shared with the call and push tests, and all read the static app that setUp fills. call
 * stands in for the page: it finds the bridge object registered as OrbitaAndroid, invokes a method
 * on it by name and argument count, and idles the main looper so any script the call posts is
 * visible through script. Pieces.Storage serves content URIs, and the Window and Installer shadows
 * stand in for platform parts.
 */
package space.selnera.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pieces.Window.class, Pieces.Installer.class})
public class WindowTest {
    // Static so the static helpers, and the other test classes that set it, all use the same
    // application.
    static Application app;
    ActivityController<MainActivity> window;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Pieces.Storage.class, "media");
        Robolectric.setupContentProvider(Pieces.Storage.class, "share");
    }

    static ActivityController<MainActivity> launch(Intent extra) {
        // The launcher intent for this package, with any test extras merged in; setup() then takes
        // the activity through create, start and resume.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) i.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(Activity a) {
        // The WebView is taken to be the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Only the last script evaluated is kept, so each assertion sees what the latest step ran.
    static String script(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** The page calling the bridge registered as OrbitaAndroid. */
    static Object call(Activity a, String name, Object... args) throws Exception {
        Object shell = shadowOf(web(a)).getJavascriptInterface("OrbitaAndroid");
        // Matching is by name and argument count only; boxed Integer and Boolean arguments are
        // unboxed by reflection, and a void method returns null.
        for (Method m : shell.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(shell, args);
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            }
        throw new NoSuchMethodException(name);
    }

    static boolean link(Activity a, String url) {
        Uri u = Uri.parse(url);
        // A main-frame GET with a user gesture; true means the shell handled or dropped the link,
        // false that the WebView loads it itself.
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    static String[] media(Activity a, String origin) {
        // Holds the granted resources joined by commas, or denied; it stays null while the
        // decision is still pending.
        String[] out = {null};
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] r) { out[0] = String.join(",", r); }
            public void deny() { out[0] = "denied"; }
        });
        return out;
    }

    static Intent chooser(Activity a, boolean multi, String... types) {
        // The picked files are ignored here; only the intent the shell launches for a result is
        // returned.
        ValueCallback<Uri[]> cb = v -> { };
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return multi ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void launchLoadsTheSiteAndMakesChannels() {
        MainActivity a = launch(null).get();
        assertEquals("https://app.example", shadowOf(web(a)).getLastLoadedUrl());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(PushService.CH_MSG));
        assertNotNull(nm.getNotificationChannel(PushService.CH_CALL));
        // Notification permission is the first one the window requests at launch.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void launchFromACallOpensTheChatAnswering() {
        Intent x = new Intent().putExtra("open", 7).putExtra("answer", true).putExtra("ring", true);
        MainActivity a = launch(x).get();
        assertEquals("https://app.example/?open=7&answer=1", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(shadowOf(a).getShowWhenLocked());
        // With the window already open, a new answer intent runs a script in the page instead of
        // reloading it.
        a.onNewIntent(new Intent(app, MainActivity.class).putExtra("open", 9).putExtra("answer", true));
        assertEquals("window.orbAnswerRing&&orbAnswerRing(9)", script(a));
    }

    @Test
    public void linksStayOrGoOutOrAreDropped() {
        MainActivity a = launch(null).get();
        shadowOf(app).clearNextStartedActivities();
        assertFalse(link(a, "https://app.example/chat/5"));
        assertTrue(link(a, "tel:123"));
        assertEquals(Uri.parse("tel:123"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(link(a, "intent://x"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ownSiteIsOursOnlyOverHttpsWithoutPortOrUser() {
        assertTrue(MainActivity.ours(Uri.parse("https://app.example/a")));
        // An explicit 443 still counts as the site, but plain http, a longer host, another port,
        // user info and null do not.
        assertTrue(MainActivity.ours(Uri.parse("https://app.example:443/")));
        assertFalse(MainActivity.ours(Uri.parse("http://app.example/")));
        assertFalse(MainActivity.ours(Uri.parse("https://app.example.evil/")));
        assertFalse(MainActivity.ours(Uri.parse("https://app.example:8443/")));
        assertFalse(MainActivity.ours(Uri.parse("https://u@app.example/")));
        assertFalse(MainActivity.ours(null));
    }

    @Test
    public void cameraFollowsTheUsersAnswerAndForeignOriginsAreDenied() {
        // Notification permission is granted here so it is not requested at launch.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = launch(null).get();
        // A foreign origin is denied outright, while the site's own request waits for the
        // permission answer.
        assertEquals("denied", media(a, "https://evil.example")[0]);
        String[] r = media(a, "https://app.example");
        assertNull(r[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result arrays are empty, and with only CAMERA held the page gets video capture
        // alone, without audio.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, r[0]);
    }

    @Test
    public void pickerFollowsTheAcceptedTypes() {
        MainActivity a = launch(null).get();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, chooser(a, true, "image/*").getAction());
        assertEquals("video/*", chooser(a, false, "video/mp4").getType());
        Intent any = chooser(a, true, "image/*", ".pdf");
        assertEquals(Intent.ACTION_CHOOSER, any.getAction());
        Intent inner = any.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", inner.getType());
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void pickedFilesOrNothingGoBackToThePage() {
        MainActivity a = launch(null).get();
        // Seeded with Uri.EMPTY, so a callback that never ran is told apart from one handing back
        // the picked file.
        Uri[][] got = {{Uri.EMPTY}};
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://share/x")));
        assertEquals(Uri.parse("content://share/x"), got[0][0]);
    }

    @Test
    public void ownPackageDownloadGoesToTheInstaller() {
        MainActivity a = launch(null).get();
        // An APK from the site's download path is queued in DownloadManager with the
        // package-archive MIME type.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://app.example/download/Orbita-1.2.3.apk",
            "ua", null, "application/octet-stream", 1);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        assertEquals("application/vnd.android.package-archive", shadowOf(shadowOf(dm).getRequest(0)).getMimeType());
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(app).clearNextStartedActivities();
        // Marking request 0 successful and broadcasting its completion must open a viewer for the
        // package.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", viewer.getType());
    }

    @Test
    public void versionIsTheInstalledVersionName() throws Exception {
        assertEquals("1.0.0", call(launch(null).get(), "version"));
    }

    /** The update flow against the stub server: the outcome the page hears for a given file. */
    static String update(MainActivity a, String version, byte[] file) throws Exception {
        // Serves a temporary directory holding Orbita-<version>.apk, unless file is null, through
        // a state file whose files entry names that directory.
        File dir = Files.createTempDirectory("files").toFile();
        if (file != null) Files.write(new File(dir, "Orbita-" + version + ".apk").toPath(), file);
        File state = new File(dir, "state.json");
        Files.write(state.toPath(), ("{\"files\":\"" + dir + "\"}").getBytes());
        StubServer server = new StubServer(state);
        System.setProperty("orbita.server", server.url());
        Pieces.pointOrigins();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            assertEquals(true, call(a, "update", version));
            // Polls up to 200 rounds of 20 ms, about 4 s, for the page to hear 100, -1 or -2 at
            // the end of its script.
            for (int i = 0; i < 200 && !script(a).matches(".*\\((100|-1|-2)\\)"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return script(a);
        } finally {
            server.stop();
            // the installer's final status frees the updater
            app.sendBroadcast(new Intent(app, Updater.class).setAction("space.selnera.orbita.UPDATE_DONE")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // A stored, uncompressed archive with one entry of size zero bytes, so the file is slightly
    // larger than size.
    static byte[] zip(int size) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.setLevel(0);
            z.putNextEntry(new ZipEntry("a"));
            z.write(new byte[size]);
        }
        return b.toByteArray();
    }

    @Test
    public void selfUpdateInstallsACheckedPackage() throws Exception {
        assertEquals("window.OrbitaUpdate&&OrbitaUpdate(100)", update(launch(null).get(), "1.2.3", zip(150000)));
    }

    @Test
    public void updateRejectsBadVersionsAndBadFiles() throws Exception {
        MainActivity a = launch(null).get();
        // A version without three parts, or one carrying a path, is refused at once without
        // starting a download.
        assertEquals(false, call(a, "update", "1.2"));
        assertEquals(false, call(a, "update", "1.2.3/../x"));
        byte[] notZip = new byte[150000];
        // Bytes that are not a zip, a zip of about 5 kB and a missing file all end in -1, while
        // the 150000-byte zip above installs.
        assertTrue(update(a, "1.0.1", notZip).endsWith("(-1)"));
        assertTrue(update(a, "1.0.2", zip(5000)).endsWith("(-1)"));
        assertTrue(update(a, "1.0.3", null).endsWith("(-1)"));
    }

    @Test
    public void lostRendererIsNotedAndRebuildsTheWindow() throws Exception {
        ActivityController<MainActivity> w = launch(null);
        // A crashed renderer must make the activity rebuild its window.
        shadowOf(web(w.get())).getWebViewClient().onRenderProcessGone(web(w.get()), new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = w.get();
        assertEquals(true, call(b, "restored"));
        // lastGone reports the loss once and is empty on the next call.
        assertTrue(((String) call(b, "lastGone")).contains("page lost: it crashed"));
        assertEquals("", call(b, "lastGone"));
    }

    @Test
    public void languageSwitchesNativeStrings() throws Exception {
        MainActivity a = launch(null).get();
        call(a, "lang", "de");
        assertEquals("Als gelesen markieren", Txt.read());
        // Asking the bridge for es leaves the German strings in place, while Txt.set with an
        // unknown code such as xx gives English.
        call(a, "lang", "es");
        assertEquals("Als gelesen markieren", Txt.read());
        String[] codes = {"ru", "en", "pt", "fr", "de", "zh", "xx"};
        String[] words = {"Прочитано", "Mark as read", "Marcar como lida", "Marquer comme lu", "Als gelesen markieren", "标为已读", "Mark as read"};
        for (int i = 0; i < codes.length; i++) {
            Txt.set(app, codes[i]);
            assertEquals(words[i], Txt.read());
        }
        // English is restored so later tests read English strings.
        Txt.set(app, "en");
    }

    @Test
    public void pageNotifiesOnlyOutOfSight() throws Exception {
        ActivityController<MainActivity> w = launch(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        call(w.get(), "notify", "Ann", "hi");
        // While the window is in sight the page's notification is suppressed; once stopped it
        // shows, with the id taken from the title's hash.
        assertEquals(0, nm.getActiveNotifications().length);
        w.pause().stop();
        call(w.get(), "notify", "Ann", "hi");
        assertEquals("Ann".hashCode(), nm.getActiveNotifications()[0].getId());
    }

    @Test
    public void sharedFilesReachThePageInChunks() throws Exception {
        File f = File.createTempFile("shared", ".txt");
        Files.write(f.toPath(), "hello".getBytes());
        ArrayList<Uri> l = new ArrayList<>();
        l.add(Uri.parse("content://share" + f.getAbsolutePath()));
        // The second URI points at no file, so only one item can be read.
        l.add(Uri.parse("content://share/no/such/file"));
        MainActivity a = launch(null).get();
        a.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, l)
            .putExtra(Intent.EXTRA_TEXT, "look"));
        // Files are read in the background; this polls up to 50 rounds of 20 ms for the file list
        // to reach the page.
        for (int i = 0; i < 50 && (script(a) == null || !script(a).contains("OrbitaShareFiles([")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(script(a).contains("\"name\":\"" + f.getName() + "\""));
        assertTrue(script(a).contains("\"look\",1)"));
        // Chunks come back as base64; an exhausted file then gives an empty string, while an
        // unreadable index, or any index once shareDone has run, gives !.
        assertEquals("aGVsbG8=", call(a, "shareNext", 0, 100));
        assertEquals("", call(a, "shareNext", 0, 100));
        assertEquals("!", call(a, "shareNext", 1, 100));
        call(a, "shareDone");
        assertEquals("!", call(a, "shareNext", 0, 100));
    }

    @Test
    public void savedFileLandsInDownloadsWithANotification() throws Exception {
        MainActivity a = launch(null).get();
        // A slash in the name becomes an underscore, so a/b.txt is saved as a_b.txt.
        int id = (Integer) call(a, "saveBegin", "a/b.txt", "text/plain");
        assertEquals(true, call(a, "saveChunk", id, "aGVsbG8="));
        // A chunk for an id that was never begun is refused.
        assertEquals(false, call(a, "saveChunk", 99, "aGVsbG8="));
        assertEquals(true, call(a, "saveEnd", id));
        assertEquals("hello", new String(Files.readAllBytes(new File(Pieces.Storage.downloads(), "a_b.txt").toPath())));
        assertEquals("file", app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getTag());
        int other = (Integer) call(a, "saveBegin", ".env", "");
        // A cancelled save leaves no file.env behind.
        call(a, "saveCancel", other);
        assertFalse(new File(Pieces.Storage.downloads(), "file.env").exists());
    }

    @Test
    public void pageHearsVisibility() {
        ActivityController<MainActivity> w = launch(null);
        w.pause();
        assertEquals("window.OrbitaHidden&&OrbitaHidden(true)", script(w.get()));
        w.resume();
        assertEquals("window.OrbitaHidden&&OrbitaHidden(false)", script(w.get()));
    }

    @Test
    public void callArmsPictureInPictureAndThePageHearsIt() throws Exception {
        MainActivity a = launch(null).get();
        call(a, "inCall", true);
        // Starting a call enables auto-enter in the picture-in-picture parameters the Window
        // shadow records, and ending it disables them.
        assertTrue(Pieces.Window.params.isAutoEnterEnabled());
        a.onPictureInPictureModeChanged(true, a.getResources().getConfiguration());
        assertEquals("window.OrbitaPip&&OrbitaPip(true)", script(a));
        call(a, "inCall", false);
        assertFalse(Pieces.Window.params.isAutoEnterEnabled());
    }
}
