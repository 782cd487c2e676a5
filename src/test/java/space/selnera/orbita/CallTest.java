/*
 * Robolectric tests for call mode: the foreground CallService, audio routing, tones, the ringing
 * window over the lock screen, the overlay bubble and screen sharing. Most tests drive
 * MainActivity through WindowTest's launch, call and script helpers, which invoke the page bridge
 * and read back the last script the window ran. Those helpers read the static WindowTest.app, so
 * setUp must fill it before any launch. The Pieces.Window and Pieces.Frame shadows stand in for
 * the window and capture frames, and CallService internals are reached by reflection where no
 * bridge method exposes them.
 */
package space.selnera.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.selnera.orbita.WindowTest.call;
import static space.selnera.orbita.WindowTest.launch;
import static space.selnera.orbita.WindowTest.script;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Pieces.Window.class, Pieces.Frame.class})
public class CallTest {
    Application app;
    AudioManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // launch builds its intent from WindowTest.app, which is static, so it must point at this
        // test's application before any window is created.
        WindowTest.app = app;
        // Notification and microphone permissions are granted up front, so the call and tone paths
        // run as if the user had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        am = app.getSystemService(AudioManager.class);
        // The earpiece and the loudspeaker are registered as communication devices, giving routing
        // something to switch between; turning the speaker off later must fall back to the
        // earpiece registered here.
        for (int t : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER})
            shadowOf(am).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(t).build(), false);
    }

    /** Runs the service the app started, as Android would. */
    ServiceController<CallService> runService() {
        // Robolectric only records a started service, so this takes the intent the app last
        // started and runs the service by hand; it is null if nothing was started.
        Intent i = shadowOf(app).getNextStartedService();
        ServiceController<CallService> s = Robolectric.buildService(CallService.class, i).create();
        // Flags 0 and start id 1, the first start as the system would deliver it.
        s.startCommand(0, 1);
        return s;
    }

    @Test
    public void callModeRunsTheServiceInTheForegroundAndEnds() throws Exception {
        MainActivity a = launch(null).get();
        call(a, "inCall", true);
        ServiceController<CallService> s = runService();
        // The foreground notification must use id 7 while the call lasts.
        assertEquals(7, shadowOf(s.get()).getLastForegroundNotificationId());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        call(a, "inCall", false);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        s.destroy();
    }

    @Test
    public void serviceStaysWhileACallOrAShareRemains() {
        // Ending a call before any service exists must not fail; the service is then created first
        // and started only after the call is on.
        CallService.call(app, false);
        ServiceController<CallService> s = Robolectric.buildService(CallService.class,
            new Intent(app, CallService.class).setAction(CallService.CALL)).create();
        CallService.call(app, true);
        s.startCommand(0, 1);
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        // Turning sharing off while the call remains must not stop the service; only the last of
        // call and share ending does.
        CallService.screenOff();
        assertFalse(shadowOf(s.get()).isStoppedBySelf());
        CallService.call(app, false);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
    }

    @Test
    public void speakerAndHeadsetRouteTheCall() throws Exception {
        MainActivity a = launch(null).get();
        call(a, "inCall", true);
        call(a, "speaker", true);
        assertTrue(am.isSpeakerphoneOn());
        // Mode 3 is AudioManager.MODE_IN_COMMUNICATION; the route string reports mode, chosen
        // device and the speakerphone flag.
        assertEquals("mode 3, device loud speaker, speakerphone true", call(a, "route"));
        call(a, "speaker", false);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(am).addAvailableCommunicationDevice(wired, false);
        shadowOf(am).addOutputDevice(wired, true);
        // Idling the main looper delivers the device-added callback, after which the call must
        // move to the wired headset.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        call(a, "inCall", false);
    }

    @Test
    public void tonesPlayKnownKindsAndStop() throws Exception {
        // Every tone source reports a 400 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
        MainActivity a = launch(null).get();
        int ring = (Integer) call(a, "tone", "ring", true);
        assertTrue(ring > 0);
        // Each played tone gets a fresh positive id, larger than the one before, while an unknown
        // kind such as beep yields 0.
        assertTrue((Integer) call(a, "tone", "req", false) > ring);
        assertEquals(0, call(a, "tone", "beep", false));
        call(a, "toneStop", ring);
    }

    @Test
    public void ringingWindowLeavesTheLockScreenWhenNoCallRemains() throws Exception {
        // The ring extra puts the window over the lock screen; waking the screen with 1 or -1 both
        // succeed.
        MainActivity a = launch(new Intent().putExtra("ring", true)).get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertEquals(true, call(a, "wakeScreen", 1));
        assertEquals(true, call(a, "wakeScreen", -1));
        // Once ringing stops with nothing else holding it, the window leaves the lock screen;
        // keepOn brings it back.
        call(a, "ringing", false);
        assertFalse(shadowOf(a).getShowWhenLocked());
        call(a, "keepOn", true);
        assertTrue(shadowOf(a).getShowWhenLocked());
    }

    /** The lock-screen check: the page gives the same answer at each check, from 12 s on. */
    static boolean leavesAfter(String answer, int seconds) throws Exception {
        MainActivity a = launch(new Intent().putExtra("ring", true)).get();
        // the page's 30 s of grace count on the wall clock, which the test moves back
        Field since = MainActivity.class.getDeclaredField("lockSince");
        // The activity's lockSince is pushed back by the full span under test, so the grace period
        // is already that old when the checks run.
        since.setAccessible(true);
        since.setLong(a, since.getLong(a) - seconds * 1000L);
        // The first check comes after 12 s, then one every 4 s up to the span, stopping early once
        // the window has left; for 40 s that is checks at 12, 16 and so on up to 40, eight in all,
        // each answered with the same value.
        for (int s = 12; s <= seconds && shadowOf(a).getShowWhenLocked(); s += 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s == 12 ? 12 : 4));
            shadowOf(WindowTest.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        return !shadowOf(a).getShowWhenLocked();
    }

    @Test
    public void lockCheckFollowsThePagesThreeAnswers() throws Exception {
        // A true answer keeps the window through 40 s and false leaves at the first check, while
        // null stays at 24 s but has left by 32 s, once the 30 s of grace have passed.
        assertFalse(leavesAfter("true", 40));
        assertTrue(leavesAfter("false", 12));
        assertFalse(leavesAfter("null", 24));
        assertTrue(leavesAfter("null", 32));
    }

    // Reads a static CallBubble field by name; f.get(null) works only because those fields are
    // static.
    static Object bubble(String name) throws Exception {
        Field f = CallBubble.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void bubbleShowsTheCallWhenTheWindowStops() throws Exception {
        // Overlay permission is granted so the bubble can be drawn when the window stops.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> w = launch(null);
        call(w.get(), "inCall", true);
        call(w.get(), "callInfo", "{\"name\":\"Ann\",\"t\":\"0:05\",\"mic\":false}");
        w.pause().stop();
        assertNotNull(bubble("root"));
        assertEquals("Ann", ((android.widget.TextView) bubble("name")).getText().toString());
        ((android.widget.LinearLayout) bubble("root")).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.orbCallKey&&orbCallKey('hang')", script(w.get()));
        call(w.get(), "inCall", false);
        assertNull(bubble("root"));
    }

    @Test
    public void bubbleTakesOnlyAFlatFilesPathForTheAvatar() throws Exception {
        // Only a single file name directly under /files is kept; a nested path or a full URL
        // leaves picPath empty, while percent escapes and dashes in the name are accepted.
        CallBubble.update(app, "{\"pic\":\"/files/a/b.png\"}");
        assertEquals("", bubble("picPath"));
        CallBubble.update(app, "{\"pic\":\"https://x/files/a.png\"}");
        assertEquals("", bubble("picPath"));
        CallBubble.update(app, "{\"pic\":\"/files/ann%20b-1.png\"}");
        assertEquals("/files/ann%20b-1.png", bubble("picPath"));
        CallBubble.update(app, "");
    }

    @Test
    public void screenSharingStartsOnConsentSendsFramesAndEnds() throws Exception {
        MainActivity a = launch(null).get();
        call(a, "screen", true);
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // A refused consent reports state 0 to the page, and nothing is started.
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("window.OrbitaScreenState&&OrbitaScreenState(0)", script(a));
        call(a, "screen", true);
        consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK,
            new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Pieces.Capture().asBinder()));
        // The 200 ms idle lets delayed start-up work run before the service it starts is picked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ServiceController<CallService> s = runService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.OrbitaScreenState&&OrbitaScreenState(1)", script(a));
        // The image reader and its worker thread are private to CallService, so the test reaches
        // them by reflection to feed frames.
        Field r = CallService.class.getDeclaredField("reader"), t = CallService.class.getDeclaredField("thread");
        r.setAccessible(true);
        t.setAccessible(true);
        Surface surface = ((ImageReader) r.get(s.get())).getSurface();
        Canvas c = surface.lockCanvas(null);
        // The assignment sets the colour the Frame shadow reports and paints that same colour onto
        // the reader's surface.
        c.drawColor(Pieces.Frame.color = 0xFF3EC4FF);
        surface.unlockCanvasAndPost(c);
        // The worker looper runs the image callback first; the main looper then runs the script it
        // posts to the page.
        shadowOf(((HandlerThread) t.get(s.get())).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String first = script(a);
        assertTrue(first.startsWith("window.OrbitaScreenFrame?OrbitaScreenFrame('/9j/"));
        // The screen changes while that frame is unanswered, then stays: the resend shows the change.
        c = surface.lockCanvas(null);
        c.drawColor(Pieces.Frame.color = 0xFFD02020);
        surface.unlockCanvasAndPost(c);
        // With the first frame still unanswered, 3100 ms on the worker looper lets a resend
        // happen, and that resend must carry the newer red image.
        shadowOf(((HandlerThread) t.get(s.get())).getLooper()).idleFor(Duration.ofMillis(3100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(script(a).startsWith("window.OrbitaScreenFrame?OrbitaScreenFrame('/9j/"));
        assertNotEquals(first, script(a));
        call(a, "screen", false);
        assertEquals("window.OrbitaScreenState&&OrbitaScreenState(0)", script(a));
        // Ending sharing with no call left reports state 0 and makes the service stop itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();
    }
}
