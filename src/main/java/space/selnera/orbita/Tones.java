/*
 * Keeps every started MediaPlayer in a static map under a rising int id, so stop() can later find
 * and release it. Both methods synchronize on the class, and the players' own callbacks call
 * stop() when a one-shot sound ends or any sound fails.
 */
package space.selnera.orbita;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.SparseArray;

/**
 * Orbita's sounds: play(name, loop) returns an id (0 on failure), stop(id) stops it.
 *
 * ring, msg and hang play from res/raw; the other names stream from the server.
 */
final class Tones {

    /**
     * Must match PushService.ORIGIN, which the streamed sounds share with the server calls.
     */
    private static final String ORIGIN = "https://messenger.example";

    private static final SparseArray<MediaPlayer> playing = new SparseArray<>();
    /**
     * Starts at 1 so that 0 stays free as the failure value of play().
     */
    private static int next = 1;

    static synchronized int play(Context ctx, String name, boolean loop) {
        // matches() must cover the whole name, so only these exact names play.
        if (name == null || !name.matches("msg|file|req|login|fail|ring|hang")) return 0;
        Context app = ctx.getApplicationContext();
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            boolean ring = "ring".equals(name);
            // hang uses the call-signalling usage, ring the ringtone usage, and every other sound
            // the instant-message usage.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage("hang".equals(name)
                    ? AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING : ring
                    ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            if (ring)
                mp.setDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/ring"));
            else if ("msg".equals(name))
                mp.setDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/msg"));
            else if ("hang".equals(name))
                mp.setDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/hang"));
            else
                mp.setDataSource(ORIGIN + "/sounds/"
                    + ("login".equals(name) ? "login2" : name) + ".mp3");
            mp.setLooping(loop);
            final int id = next++;
            // Stored before prepareAsync(), so stop() can cancel a sound that is still preparing.
            playing.put(id, mp);
            mp.setOnPreparedListener(MediaPlayer::start);
            // Looping players stay in the map until stop() is called.
            mp.setOnCompletionListener(done -> { if (!loop) Tones.stop(id); });
            // Returning true marks the error handled, so the completion callback does not also
            // run.
            mp.setOnErrorListener((m, what, extra) -> { Tones.stop(id); return true; });
            mp.prepareAsync();
            return id;
        } catch (Exception e) {
            if (mp != null) mp.release();
            return 0;
        }
    }

    static synchronized void stop(int id) {
        MediaPlayer mp = playing.get(id);
        if (mp == null) return;
        // Removed first, so a second stop() with the same id returns early; release() is attempted
        // even when stop() throws in the wrong state.
        playing.remove(id);
        try { mp.stop(); } catch (Exception e) { }
        try { mp.release(); } catch (Exception e) { }
    }
}
