/*
 * Downloads the update APK for a given version on a background thread, checks it, and hands it to
 * PackageInstaller on the UI thread, reporting to the web page through OrbitaUpdate. Static fields
 * link the steps: busy refuses a second start(), ready holds the checked file until it is
 * installed, askAllow records that the permission page was opened, and ask holds a confirmation
 * dialog until resume(). The flow runs start(), then install(), then either the permission page
 * with a retry from resume() or a committed session whose result returns to onReceive() as a DONE
 * broadcast. The page gets 0–99 for progress, 100 once committed, -1 on failure and -2 when
 * permission is refused.
 */
package space.selnera.orbita;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads an update APK and installs it through the PackageInstaller.
public class Updater extends BroadcastReceiver {

    /**
     * Action of the broadcast the install session reports to; onReceive() ignores any other
     * action.
     */
    private static final String DONE = "space.selnera.orbita.UPDATE_DONE";
    private static final String ORIGIN = "https://app.example";

    // Set while an update is under way.
    private static volatile boolean busy;
    // The downloaded APK waiting to be installed, and whether the install
    // permission page has already been opened once.
    private static volatile File ready;
    private static volatile boolean askAllow;
    // The system dialog asking for install confirmation, held until the app
    // is visible again.
    private static volatile Intent ask;

    /**
     * The guard in the script skips the call when the page has not defined OrbitaUpdate.
     */
    private static void say(int pct) {
        MainActivity.js("window.OrbitaUpdate&&OrbitaUpdate(" + pct + ")", null);
    }

    /** Starts downloading the APK for the given version. false means there is
     * already an update under way or the version is not valid. */
    static boolean start(Context ctx, String version) {
        // The version string goes into a URL; make sure it is nothing but a
        // version so the page cannot steer us to some other address.
        if (busy || version == null || !version.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            return false;
        }
        // Set before the thread starts, so a call made meanwhile is refused; failure paths clear
        // it again, while a committed install leaves it set until onReceive().
        busy = true;
        // The application context is kept because the thread can outlive the activity that called
        // start().
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            File apk = new File(new File(app.getCacheDir(), "update"), "Orbita.apk");
            try {
                File dir = new File(app.getCacheDir(), "update");
                if (dir.exists()) {
                    // Never leave an older download, or a half-finished one,
                    // lying around.
                    for (File old : dir.listFiles()) old.delete();
                } else {
                    dir.mkdirs();
                }
                HttpURLConnection c = (HttpURLConnection)
                        new URL(ORIGIN + "/download/Orbita-" + version + ".apk").openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setUseCaches(false);
                // Any status other than 200 goes to the catch below, which deletes the partial
                // file and reports -1.
                int code = c.getResponseCode();
                if (code != 200) { c.disconnect(); throw new Exception("status " + code); }
                // -1 when the server sends no length, which also turns off the length comparison
                // after the loop.
                long total = c.getContentLengthLong();
                // A file that is not an APK (say, an error page) would only
                // fail at install time otherwise - catch it here instead.
                final byte[] magic = new byte[2];
                long got = 0;
                int last = -1;
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (got < 2) {
                            // Collects the first two bytes even when they arrive in separate
                            // reads: with got at 1 and n at 10, only buf[0] goes into magic[1].
                            for (int i = 0; i < n && got + i < 2; i++) magic[(int) got + i] = buf[i];
                        }
                        out.write(buf, 0, n);
                        got += n;
                        // Hold on at 99 until the file is whole and checked;
                        // without a known length the progress stays at 0.
                        int pct = total > 0 ? (int) Math.min(99, got * 100 / total) : 0;
                        // Reports only when the percentage changes, so the page gets at most about
                        // a hundred calls however many chunks arrive.
                        if (pct != last) { last = pct; say(pct); }
                    }
                } finally {
                    c.disconnect();
                }
                // Reject a cut-off download, or one that is not a zip file.
                if (total > 0 && got != total || got < 100000 || magic[0] != 0x50 || magic[1] != 0x4b) {
                    throw new Exception("not the whole file");
                }
                ready = apk;
                // install() is posted to the UI thread, and busy stays true across the hand-off.
                MainActivity.ui(() -> install(app));
            } catch (Exception e) {
                apk.delete();
                busy = false;
                say(-1);
            }
        }).start();
        return true;
    }

    /**
     * A null ready means the file was already taken or given up, so the call does nothing.
     */
    private static void install(Context ctx) {
        File apk = ready;
        if (apk == null) return;
        // Without the install permission, open the system's page for it once.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            if (askAllow) {
                // Already asked once and still not allowed: give up and tell
                // the page.
                askAllow = false;
                ready = null;
                busy = false;
                say(-2);
                return;
            }
            // resume() checks this flag together with ready and calls install() again when the app
            // comes back.
            askAllow = true;
            try {
                ctx.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                // The settings page could not be opened.
                askAllow = false;
                ready = null;
                busy = false;
                say(-2);
            }
            // ready and busy stay set so that the retry from resume() can go on with the same
            // file.
            return;
        }
        askAllow = false;
        // Cleared before installing so that a later resume() cannot open a second session for the
        // same file.
        ready = null;
        try {
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int id = pi.createSession(p);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("orbita.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // fsync makes sure the written bytes are on disk before the session is
                    // committed.
                    s.fsync(out);
                }
                Intent done = new Intent(ctx, Updater.class).setAction(DONE);
                // Request code 90 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_MUTABLE
                // on API 31 and up lets the installer add its status extras to it.
                PendingIntent pend = PendingIntent.getBroadcast(ctx, 90, done,
                        PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                // From here on, the result arrives as a broadcast.
                s.commit(pend.getIntentSender());
            } catch (Exception e) {
                // An uncommitted session is abandoned, so it does not stay open in the installer.
                pi.abandonSession(id);
                throw e;
            }
            // 100 means the session was committed, not that the install finished; the outcome
            // comes through onReceive().
            say(100);
        } catch (Exception e) {
            busy = false;
            say(-1);
        } finally {
            // Deleted on success and failure alike, since after the write the session holds its
            // own copy of the bytes.
            apk.delete();
        }
    }

    /** Retries an install that waited for the permission page, and shows a
     * held confirmation dialog. */
    static void resume(Context ctx) {
        // Requiring askAllow keeps resume() from calling install() in the short window where
        // start() has set ready and already posted install() itself.
        if (ready != null && askAllow) {
            // The permission may have been granted meanwhile; try again.
            install(ctx);
        }
        Intent held = ask;
        // Cleared before the dialog is started, so a held dialog is shown at most once.
        ask = null;
        if (held != null) {
            try {
                ctx.startActivity(held);
            } catch (Exception e) {
                busy = false;
                say(-1);
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent r) {
        if (!DONE.equals(r.getAction())) return;
        // A missing status counts as STATUS_FAILURE, which is reported as -1.
        int status = r.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // This status does not end the update, so busy stays set while the dialog waits for the
        // user.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = r.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                busy = false;
                say(-1);
                return;
            }
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (MainActivity.visible) {
                try {
                    ctx.startActivity(confirm);
                } catch (Exception ignored) {
                    // If the dialog cannot be started now, it is kept for resume() instead of
                    // being dropped.
                    ask = confirm;
                }
            } else {
                // Nothing is on screen: keep the dialog for resume().
                ask = confirm;
            }
            return;
        }
        // Every final status frees the updater, so start() accepts a new version again.
        busy = false;
        // Success and a cancelled install are not reported as errors.
        if (status != PackageInstaller.STATUS_SUCCESS
                && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            say(-1);
        }
    }
}
