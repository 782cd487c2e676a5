/*
 * Stand-ins for the device parts Robolectric does not give the start: the WebView's page (every
 * script and load is printed, and a script's callback waits for the typed answer), the system's
 * picture-in-picture entry, the phone's storage (the media store's Downloads and the files another
 * app shares), the screen-capture token and its frames' pixels, the wake locks the app holds, and
 * the setting that points the app's origins at the stub server. The hidden page of sealed previews
 * answers with the words the start was given.
 */
package space.selnera.orbita;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

final class Pieces {
    private Pieces() {}

    static void say(String line) { System.out.println(line); }

    /**
     * The page: prints what the app loads and evaluates; callbacks wait for answer N VALUE. The
     * next load of notify.html after `words JSON` reads OrbitaPush.items() and hands JSON to done().
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final Map<Integer, ValueCallback<String>> waiting = new TreeMap<>();
        static int seq;
        static String words;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            say("page load: " + url);
            Object push = getJavascriptInterface("OrbitaPush");
            if (words == null || push == null || !url.endsWith("/notify.html")) return;
            try {
                Method items = push.getClass().getDeclaredMethod("items");
                Method done = push.getClass().getDeclaredMethod("done", String.class);
                items.setAccessible(true);
                done.setAccessible(true);
                say("notify page: items() returns " + items.invoke(push) + "; done(" + words + ")");
                done.invoke(push, words);
            } catch (Exception e) {
                say("notify page: " + e);
            }
            words = null;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            super.evaluateJavascript(script, cb);
            String s = script.length() > 160 ? script.substring(0, 160) + "..." + script.substring(script.length() - 24)
                + " (" + script.length() + " chars)" : script;
            synchronized (waiting) {
                int n = ++seq;
                if (cb != null) waiting.put(n, cb);
                say("page script #" + n + (cb != null ? " (waits for answer " + n + ")" : "") + ": " + s);
            }
        }
    }

    /** The system's side of picture-in-picture: remembers the window's auto-entry wish. */
    @Implements(Activity.class)
    public static class Window extends ShadowActivity {
        static PictureInPictureParams params;
        static boolean inPip;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) { params = p; }

        @Implementation
        protected boolean isInPictureInPictureMode() { return inPip; }
    }

    /**
     * The wake locks the app acquires, so that the start can print those still held by tag. The
     * push worker takes locks while the main thread prints, so the set copies on write.
     */
    @Implements(PowerManager.WakeLock.class)
    public static class Lock extends ShadowPowerManager.ShadowWakeLock {
        static final Set<Lock> taken = new CopyOnWriteArraySet<>();

        @Implementation
        protected void acquire() { super.acquire(); taken.add(this); }

        @Implementation
        protected synchronized void acquire(long timeout) { super.acquire(timeout); taken.add(this); }

        /** The tags of the wake locks held now, in the order they were first taken. */
        static String held() {
            List<String> tags = new ArrayList<>();
            for (Lock l : taken) if (l.isHeld()) tags.add(l.getTag());
            return tags.isEmpty() ? "none" : String.join(", ", tags);
        }
    }

    /** The system installer: a committed session waits for the typed installer status. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        protected void commit(IntentSender status) { say("installer: session committed"); }
    }

    /** A captured screen image: Robolectric's has no pixels; these are all the colour last drawn. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        static int color;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int w = getWidth(), h = getHeight();
            ByteBuffer b = ByteBuffer.allocate(w * h * 4);
            byte[] rgba = {(byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >>> 24)};
            while (b.hasRemaining()) b.put(rgba);
            b.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return w * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    /** The phone's storage: media store Downloads rows (authority media) and shared files (share). */
    public static class Storage extends ContentProvider {
        private final Map<Long, File> rows = new HashMap<>();
        private long next = 1;

        static File downloads() {
            File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            d.mkdirs();
            return d;
        }

        private File file(Uri u) {
            if ("share".equals(u.getAuthority())) return new File(u.getPath());
            try { return rows.get(Long.parseLong(u.getLastPathSegment())); }
            catch (Exception e) { return null; }
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues v) {
            String name = v.getAsString("_display_name");
            File f = new File(downloads(), name);
            for (int i = 1; f.exists(); i++) f = new File(downloads(), name.replaceFirst("(\\.[^.]*)?$", " (" + i + ")$1"));
            long id = next++;
            rows.put(id, f);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = file(uri);
            if (f == null || mode.contains("r") && !mode.contains("w") && !f.isFile())
                throw new java.io.FileNotFoundException(String.valueOf(uri));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            File f = file(uri);
            if (f == null) return null;
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {f.getName(), f.length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            File f = file(uri);
            return f == null ? null : URLConnection.guessContentTypeFromName(f.getName());
        }

        @Override
        public synchronized int update(Uri uri, ContentValues v, String sel, String[] args) {
            return file(uri) == null ? 0 : 1;
        }

        @Override
        public synchronized int delete(Uri uri, String sel, String[] args) {
            File f = file(uri);
            return f != null && f.delete() ? 1 : 0;
        }
    }

    /** The screen-capture token the consent dialog hands over; stop() ends it as the system does. */
    static final class Capture implements IMediaProjection {
        final Binder binder = new Binder();
        IMediaProjectionCallback callback;

        Capture() { binder.attachInterface(this, IMediaProjection.class.getName()); }

        @Override public IBinder asBinder() { return binder; }
        @Override public void start(IMediaProjectionCallback cb) { callback = cb; }
        @Override public void stop() {
            try { if (callback != null) callback.onStop(); } catch (Exception ignored) {}
            callback = null;
        }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback cb) { callback = cb; }
        @Override public void unregisterCallback(IMediaProjectionCallback cb) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie c) {}
        @Override public void setTaskId(int id) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }

    /**
     * The orbita.server setting: https://app.example and https://messenger.example go to the stub
     * server on this machine; no other https address is reached from here.
     */
    static void pointOrigins() {
        if (System.getProperty("orbita.server") == null) return;
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String server = System.getProperty("orbita.server");
                    if (!"app.example".equals(u.getHost()) && !"messenger.example".equals(u.getHost()))
                        throw new IOException("no route to " + u.getHost() + " from this machine");
                    return new URL(server + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // one JVM takes one factory; the one set reads the setting on each call
        }
    }
}
