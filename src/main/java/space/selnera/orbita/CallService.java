/*
 * Keeps a call alive in a foreground service and, when asked, mirrors the screen into a virtual
 * display whose ImageReader frames are scaled, JPEG-encoded and pushed as Base64 strings through
 * MainActivity.js. Static entry points (call, screen, screenOff, kill) either poke the running
 * instance held in runningService or start the service with an action that onStartCommand
 * dispatches. Capture work runs on its own HandlerThread: picture throttles and encodes frames,
 * still resends the last one each second, and quiet tears everything down. settle stops the
 * service once neither a call (want) nor a screen share (showing) remains.
 */
package space.selnera.orbita;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Держит вызов и демонстрацию экрана, когда Orbita свёрнута. Экран передаётся в WebView
 * кадрами JPEG.
 */
public class CallService extends Service {

    /**
     * Intent actions handled by onStartCommand; any action other than SCREEN or SCREEN_OFF,
     * including CALL, only refreshes the foreground notification.
     */
    static final String CALL = "call", SCREEN = "screen", SCREEN_OFF = "screen-off";

    // Длинная сторона кадра не больше этого числа пикселей.
    private static final int LONG_SIDE = 1280;

    /**
     * Live frames go out at least GAP_MS apart, so at most about seven per second. A static screen
     * is resent every STILL_MS. A frame whose JavaScript callback has not returned after DEAF_MS
     * no longer blocks new frames.
     */
    private static final int GAP_MS = 140, STILL_MS = 1000, DEAF_MS = 3000;
    /**
     * Notification id shared by every startForeground call, so each call replaces the same
     * notification.
     */
    private static final int NOTE = 7;
    /**
     * Static call flag, readable before any instance exists; settle keeps the service running
     * while it is true.
     */
    private static volatile boolean want;
    /**
     * Instance set in onCreate and cleared in onDestroy; static calls act on it directly instead
     * of sending a new intent.
     */
    private static CallService runningService;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler work;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    /**
     * busy is true from send until the JavaScript callback runs; showing is true while capture is
     * set up.
     */
    private volatile boolean showing, busy;
    private volatile long sentAt, busyAt;
    /**
     * Latest encoded frame as Base64. It is set to null whenever capture stops or the frame size
     * changes, so still never resends a stale image.
     */
    private volatile String last;
    private int screenWidth, screenHeight;

    static boolean busy() {
        return want;
    }

    /**
     * With on true and no running instance, the service is started with CALL. On Android 14+
     * without microphone or camera permission, front would find no foreground type and fail, so
     * the start is skipped and want alone records the call.
     */
    static void call(Context c, boolean on) {
        want = on;
        if (!on) {
            CallService service = runningService;
            if (service != null) {
                service.settle();
            }
            return;
        }
        CallService service = runningService;
        if (service != null) {
            service.front();
            service.awake(true);
            return;
        }
        // На Android 14+ сервис не запустить без разрешения на микрофон или камеру.
        if (Build.VERSION.SDK_INT >= 34 && !has(c, Manifest.permission.RECORD_AUDIO)
                && !has(c, Manifest.permission.CAMERA)) {
            return;
        }
        begin(c, new Intent(c, CallService.class).setAction(CALL));
    }

    /**
     * Returns false only when startService throws; capture failures later are reported through
     * said(0).
     */
    static boolean screen(Context c, int code, Intent data) {
        return begin(c, new Intent(c, CallService.class).setAction(SCREEN)
                .putExtra("code", code).putExtra("data", data));
    }

    static void screenOff() {
        CallService service = runningService;
        if (service != null) {
            service.stopScreen();
        }
    }

    /** Останавливает звонок и демонстрацию экрана. */
    static void kill() {
        want = false;
        CallService service = runningService;
        if (service != null) {
            service.stopScreen();
            service.settle();
        }
    }

    private static boolean begin(Context c, Intent i) {
        try {
            c.startService(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean has(Context c, String permission) {
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    /**
     * Both locks are not reference-counted, so repeated acquires from call and onStartCommand are
     * undone by one release. The CPU lock has a six-hour timeout. Failures are swallowed so a
     * missing lock never stops the call.
     */
    private void awake(boolean on) {
        try {
            if (on) {
                if (cpu == null) {
                    cpu = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orbita:call");
                    cpu.setReferenceCounted(false);
                }
                if (!cpu.isHeld()) {
                    cpu.acquire(6 * 60 * 60 * 1000L);
                }
                if (wifi == null) {
                    wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                            .createWifiLock(Build.VERSION.SDK_INT >= 29
                                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "orbita:call");
                    wifi.setReferenceCounted(false);
                }
                if (!wifi.isHeld()) {
                    wifi.acquire();
                }
            } else {
                if (cpu != null && cpu.isHeld()) {
                    cpu.release();
                }
                if (wifi != null && wifi.isHeld()) {
                    wifi.release();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        try {
            if (SCREEN.equals(action)) {
                // The service must already be in the foreground with the media-projection type
                // before getMediaProjection runs. If that fails, the page is told sharing is off
                // and the service stops unless a call holds it.
                if (!front(true)) {
                    said(0);
                    settle();
                    return START_NOT_STICKY;
                }
                startScreen(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            } else if (SCREEN_OFF.equals(action)) {
                stopScreen();
            } else {
                front();
            }
            if (want) {
                awake(true);
            }
        } catch (Throwable ignored) {
            if (SCREEN.equals(action)) {
                quiet();
                said(0);
            }
        }
        // Runs after every command, so a start that leaves neither a call nor a share stops the
        // service at once.
        settle();
        return START_NOT_STICKY;
    }

    private void settle() {
        if (!want && !showing) {
            awake(false);
            try {
                stopForeground(true);
            } catch (Exception ignored) {
            }
            stopSelf();
        }
    }

    private void front() {
        try {
            front(showing);
        } catch (Throwable ignored) {
        }
    }

    /**
     * On Android 11+ the type mask is built from granted permissions plus projection. On 14+ an
     * empty mask returns false instead of starting, which callers treat as failure. Any exception
     * also returns false.
     */
    private boolean front(boolean wantScreen) {
        try {
            Notification note = note(wantScreen);
            if (Build.VERSION.SDK_INT >= 30) {
                int types = 0;
                if (has(this, Manifest.permission.RECORD_AUDIO)) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                if (has(this, Manifest.permission.CAMERA)) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                if (wantScreen) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                }
                if (types != 0) {
                    startForeground(NOTE, note, types);
                } else if (Build.VERSION.SDK_INT < 34) {
                    startForeground(NOTE, note);
                } else {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT == 29 && wantScreen) {
                startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTE, note);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Notification note(boolean wantScreen) {
        // Recreating the channel with the same id on each call only updates it, so note can be
        // rebuilt freely for every startForeground.
        Txt.use(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(PushService.CH_LIVE, Txt.chLive(), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder n = new Notification.Builder(this, PushService.CH_LIVE)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle("Orbita")
                .setContentText(wantScreen ? Txt.screenShown() : Txt.callOn())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(PendingIntent.getActivity(this, 70, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (wantScreen) {
            PendingIntent off = PendingIntent.getService(this, 71,
                    new Intent(this, CallService.class).setAction(SCREEN_OFF),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            n.addAction(new Notification.Action.Builder(null, Txt.screenStop(), off).build());
        }
        return n.build();
    }

    /**
     * Reports capture state to the page: 1 after capture starts, 0 when it stops or fails to
     * start.
     */
    private static void said(int state) {
        MainActivity.js("window.OrbitaScreenState&&OrbitaScreenState(" + state + ")", null);
    }

    private void startScreen(int code, Intent data) {
        // Releases any earlier projection first, so a second share request replaces the first
        // instead of leaking it.
        quiet();
        if (data == null) {
            said(0);
            return;
        }
        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(code, data);
        if (projection == null) {
            said(0);
            return;
        }

        thread = new HandlerThread("orbita-screen");
        thread.start();
        work = new Handler(thread.getLooper());
        // The stop callback runs on the main looper, while frames arrive on the capture thread.
        projection.registerCallback(gone, new Handler(getMainLooper()));

        DisplayMetrics metrics = size();
        reader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::picture, work);
        display = projection.createVirtualDisplay("Orbita", screenWidth, screenHeight,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, work);
        showing = true;
        busy = false;
        sentAt = 0;
        last = null;
        // Starts the one-second resend loop. quiet removes it from the handler before the thread
        // quits.
        work.postDelayed(still, STILL_MS);
        // Rebuilds the notification so it shows the screen text and the stop-sharing action.
        front(true);
        said(1);
    }

    private DisplayMetrics size() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        // Scales so the long side is at most LONG_SIDE, never upscaling, and clears the low bit to
        // keep sizes even. For 1440×3120 the scale is 1280/3120 ≈ 0.410, giving 591→590 by 1280.
        float scale = Math.min(1f, LONG_SIDE / (float) Math.max(metrics.widthPixels, metrics.heightPixels));
        screenWidth = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
        screenHeight = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
        return metrics;
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        Handler handler = work;
        if (!showing || handler == null) {
            return;
        }
        // Runs on the capture thread so swapping the reader cannot overlap picture. The surface
        // switches to the new reader before the old one is closed.
        handler.post(() -> {
            try {
                if (!showing || display == null) {
                    return;
                }
                int oldWidth = screenWidth, oldHeight = screenHeight;
                DisplayMetrics metrics = size();
                // Rotating swaps width and height, so a turn from portrait to landscape always
                // differs and rebuilds the reader; other changes keep it.
                if (oldWidth == screenWidth && oldHeight == screenHeight) {
                    return;
                }
                ImageReader old = reader;
                reader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
                reader.setOnImageAvailableListener(this::picture, handler);
                display.resize(screenWidth, screenHeight, metrics.densityDpi);
                display.setSurface(reader.getSurface());
                if (old != null) {
                    old.close();
                }
                last = null;
            } catch (Throwable ignored) {
            }
        });
    }

    private final Runnable still = new Runnable() {
        @Override
        public void run() {
            Handler handler = work;
            if (!showing || handler == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Resends the last frame when nothing has gone out for a second. A pending callback is
            // ignored once it is older than DEAF_MS.
            if (now - sentAt >= STILL_MS && (!busy || now - busyAt >= DEAF_MS)) {
                send(now);
            }
            handler.postDelayed(this, STILL_MS);
        }
    };

    private void picture(ImageReader source) {
        Image image = null;
        try {
            // Takes only the newest image and drops older queued ones. The finally block must
            // close it, or the two-image reader stalls.
            image = source.acquireLatestImage();
            if (image == null || !showing) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A held image is still kept in last, so still later sends the newest screen.
            boolean hold = now - sentAt < GAP_MS || busy && now - busyAt < DEAF_MS;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer data = plane.getBuffer();
            int width = image.getWidth(), height = image.getHeight();
            // Row stride in pixels. For example, 4352 bytes per row at 4 bytes per pixel gives
            // 1088, so a 1080-wide frame gets a 1088-wide bitmap that is later cropped.
            int stride = plane.getRowStride() / plane.getPixelStride();
            if (plane.getPixelStride() != 4 || stride < width) {
                return;
            }
            if (bmp == null || bmp.getWidth() != stride || bmp.getHeight() != height) {
                if (bmp != null) {
                    bmp.recycle();
                }
                bmp = Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888);
            }
            int size = stride * height * 4;
            // copyPixelsFromBuffer needs a full bitmap's worth of bytes. When the buffer is
            // shorter, it is copied into a zero-padded array of exactly stride × height × 4.
            if (data.remaining() >= size) {
                bmp.copyPixelsFromBuffer(data);
            } else {
                if (whole == null || whole.length != size) {
                    whole = new byte[size];
                }
                data.get(whole, 0, data.remaining());
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(whole));
            }
            // Строка буфера может быть шире кадра: лишнее обрезаем.
            Bitmap frame = stride == width ? bmp : Bitmap.createBitmap(bmp, 0, 0, width, height);
            jpeg.reset();
            frame.compress(Bitmap.CompressFormat.JPEG, 58, jpeg);
            if (frame != bmp) {
                frame.recycle();
            }
            // Kept in last before sending, so still can repeat it when the screen stops changing
            // and no new images arrive.
            last = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            if (!hold) {
                send(now);
            }
        } catch (Throwable ignored) {
        } finally {
            if (image != null) {
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Marks the frame in flight; the JavaScript callback clears busy, and picture and still then
     * hold back until it clears or DEAF_MS passes.
     */
    private void send(long now) {
        String data = last;
        if (data == null) {
            return;
        }
        busy = true;
        busyAt = now;
        sentAt = now;
        MainActivity.js("window.OrbitaScreenFrame?OrbitaScreenFrame('" + data + "'):0",
                state -> busy = false);
    }

    private void stopScreen() {
        // quiet returns whether capture was running, so a repeated stop from the notification, the
        // projection callback and screenOff reports 0 only once.
        if (!quiet()) {
            return;
        }
        said(0);
        if (want) {
            // While the call continues, the service stays in the foreground with the call
            // notification and without the projection type.
            front(false);
        } else {
            settle();
        }
    }

    private final MediaProjection.Callback gone = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stopScreen();
        }
    };

    /**
     * Fields are cleared synchronously so other code sees capture as gone at once. Closing the
     * reader and bitmap and quitting the thread are posted to the capture thread, so they run
     * after any frame in progress.
     */
    private boolean quiet() {
        boolean was = showing;
        showing = false;
        last = null;

        try {
            VirtualDisplay dead = display;
            if (dead != null) {
                dead.release();
            }
        } catch (Exception ignored) {
        }
        display = null;
        ImageReader input = reader;
        reader = null;
        MediaProjection media = projection;
        projection = null;
        HandlerThread worker = thread;
        thread = null;
        Handler handler = work;
        work = null;

        if (media != null) {
            try {
                media.unregisterCallback(gone);
            } catch (Exception ignored) {
            }
            try {
                media.stop();
            } catch (Exception ignored) {
            }
        }
        Runnable close = () -> {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            whole = null;
            if (worker != null) {
                worker.quitSafely();
            }
        };
        // Without a handler no capture thread exists, so cleanup runs inline on the caller's
        // thread.
        if (handler != null) {
            handler.removeCallbacks(still);
            handler.post(close);
        } else {
            close.run();
        }
        return was;
    }

    @Override
    public void onTaskRemoved(Intent root) {
        want = false;
        quiet();
        settle();
        super.onTaskRemoved(root);
    }

    /**
     * Encoding buffer, bitmap and padding array are reused across frames and touched only on the
     * capture thread, except by close when no handler exists.
     */
    private final ByteArrayOutputStream jpeg = new ByteArrayOutputStream(256 * 1024);
    private Bitmap bmp;
    private byte[] whole;

    @Override
    public void onDestroy() {
        showing = false;
        want = false;
        try {
            quiet();
        } catch (Throwable ignored) {
        }
        awake(false);
        // Cleared only if this instance is still registered, so a newer instance set in onCreate
        // is left in place.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
