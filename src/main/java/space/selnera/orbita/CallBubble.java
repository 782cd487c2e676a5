/*
 * Keeps a single draggable overlay window for an active call, with all state held in static
 * fields. update() parses the call JSON into the fields and either hides the bubble or refreshes
 * it through apply(). show() builds the views once, and only after update() has supplied data and
 * overlay permission is granted. loadPic() downloads and scales the avatar on a worker thread,
 * then hands it to the main thread through H. hide() removes the window so a later show() rebuilds
 * it.
 */
package space.selnera.orbita;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Пузырь идущего звонка поверх всех окон: аватар, имя, время, кнопки микрофона и завершения. */
final class CallBubble {
    /**
     * View references stay non-null only between a successful show() and hide(); root == null is
     * the "not shown" marker checked everywhere.
     */
    private static WindowManager wm;
    private static LinearLayout root;
    private static WindowManager.LayoutParams lp;
    private static TextView name, time, micBtn;
    private static ImageView pic;
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * picPath is the avatar currently wanted, and picLoaded is the path whose bitmap is already in
     * the ImageView; comparing the two avoids setting the same bitmap again.
     */
    private static String nameT = "", timeT = "", picPath = "", picLoaded = "";
    private static boolean hasData = false;
    private static boolean micOn = true;
    private static Bitmap picBmp;

    /** Есть ли разрешение на наложение поверх окон (иначе показать нельзя). */
    static boolean allowed(Context c) { return Settings.canDrawOverlays(c); }

    /** Пришло новое состояние звонка: собираем данные и либо (пере)рисовываем, либо убираем. */
    static void update(Context c, String json) {
        // Empty input clears hasData, so show() refuses to open the bubble until fresh data
        // arrives.
        if (json == null || json.isEmpty()) { hasData = false; hide(); return; }
        try {
            JSONObject o = new JSONObject(json);
            hasData = true;
            nameT = o.optString("name"); timeT = o.optString("t"); micOn = o.optBoolean("mic", true);
            String p = o.optString("pic");
            // Only "/files/" plus 1–200 word characters, "%", "." or "-" is accepted;
            // "/files/a/b.png" fails on the second slash and leaves no avatar.
            if (!p.matches("/files/[\\w%.-]{1,200}")) p = "";
            // Clearing picBmp makes apply() blank the old picture until the new download lands; an
            // unchanged path triggers no reload.
            if (!p.equals(picPath)) { picPath = p; picBmp = null; if (!p.isEmpty()) loadPic(p); }
        } catch (Exception ignored) { return; }
        apply();
    }

    private static int dp(Context c, float d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics()));
    }

    private static GradientDrawable round(int color, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(r); return g;
    }

    private static final String ORIGIN = "https://app.example";
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("orbita", Context.MODE_PRIVATE); }

    /** Показать плавающий пузырь звонка, если он ещё не показан; нет разрешения — тихо ничего не делаем. */
    static void show(Context base) {
        final Context c = base.getApplicationContext();
        // Guards against a second window and against showing before update() supplied data or
        // without overlay permission.
        if (root != null || !hasData || !allowed(c)) return;
        try {
        wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        root = new LinearLayout(c); root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int p = dp(c, 8); root.setPadding(p, p, p, p);
        GradientDrawable bg = round(0xF00A1C28, dp(c, 18));
        bg.setStroke(dp(c, 1), 0x553C7FB1); root.setBackground(bg);
        root.setElevation(dp(c, 8));

        pic = new ImageView(c); pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pic.setBackground(round(0xFFE4E8EC, dp(c, 10)));
        pic.setClipToOutline(true);
        root.addView(pic, new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));

        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 10), 0, dp(c, 8), 0);
        name = new TextView(c); name.setTextColor(0xFFFFFFFF); name.setTextSize(14);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        name.getPaint().setFakeBoldText(true);
        time = new TextView(c); time.setTextColor(0xFFB9CDD6); time.setTextSize(12); time.setSingleLine(true);
        col.addView(name); col.addView(time);
        root.addView(col, new LinearLayout.LayoutParams(dp(c, 104), ViewGroup.LayoutParams.WRAP_CONTENT));

        micBtn = button(c, 0x33FFFFFF, "🎤", v -> MainActivity.js("window.orbCallKey&&orbCallKey('mic')", null));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(c, 42), dp(c, 42));
        bp.setMarginEnd(dp(c, 6)); root.addView(micBtn, bp);
        TextView hang = button(c, 0xFFD9301C, "📞", v -> MainActivity.js("window.orbCallKey&&orbCallKey('hang')", null));
        hang.setRotation(135);  // красная трубка — завершить
        root.addView(hang, new LinearLayout.LayoutParams(dp(c, 42), dp(c, 42)));

        lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        SharedPreferences sp = prefs(c);
        // The default position is 300dp from the right edge: 1080px wide at density 2.625 gives
        // 1080−788 = 292.
        lp.x = sp.getInt("bubbleX", c.getResources().getDisplayMetrics().widthPixels - dp(c, 300));
        lp.y = sp.getInt("bubbleY", dp(c, 120));

        root.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy; int lx, ly; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dx=e.getRawX(); dy=e.getRawY(); lx=lp.x; ly=lp.y; moved=false; return true;
                    case MotionEvent.ACTION_MOVE:
                        // Movement under 8dp is ignored, so a slightly shaky tap still counts as a
                        // tap.
                        if (!moved && Math.hypot(e.getRawX()-dx, e.getRawY()-dy) < dp(c, 8)) return true;
                        moved = true;
                        // The new position is the start position plus the total finger offset
                        // since ACTION_DOWN, not a per-event delta, so rounding errors do not add
                        // up.
                        lp.x = lx + Math.round(e.getRawX()-dx); lp.y = ly + Math.round(e.getRawY()-dy);
                        try { wm.updateViewLayout(root, lp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Only a real drag saves the position; a tap instead brings MainActivity
                        // to the front.
                        if (moved) prefs(c).edit().putInt("bubbleX", lp.x).putInt("bubbleY", lp.y).apply();
                        else try { c.startActivity(new Intent(c, MainActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } catch (Exception ignored) {}
                        return true;
                }
                return false;
            }
        });

        // apply() needs root set, which has just happened, so the first frame already shows name,
        // time and mic state.
        apply();
        // If addView throws, the catch resets root, so the next show() tries again from scratch.
        wm.addView(root, lp);
        } catch (Exception e) { root = null; }
    }

    private static TextView button(Context c, int color, String label, View.OnClickListener click) {
        TextView b = new TextView(c); b.setText(label); b.setTextSize(17); b.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL); bg.setColor(color); b.setBackground(bg);
        b.setOnClickListener(click); return b;
    }

    /**
     * Copies the static fields into the views; does nothing while the bubble is hidden.
     */
    private static void apply() {
        if (root == null) return;
        name.setText(nameT); time.setText(timeT);
        micBtn.setText(micOn ? "🎤" : "🔇");
        // The cast holds because button() always gives its TextView a GradientDrawable background.
        GradientDrawable mbg = (GradientDrawable) micBtn.getBackground();
        mbg.setColor(micOn ? 0x33FFFFFF : 0xFFB8860B);
        // With no bitmap the picture is cleared and picLoaded reset, so a later bitmap for the
        // same path is still set.
        if (picBmp != null && !picPath.equals(picLoaded)) { pic.setImageBitmap(picBmp); picLoaded = picPath; }
        else if (picBmp == null) { pic.setImageDrawable(null); picLoaded = ""; }
    }

    /** Подгружает аватар по пути /files/… с сервера, передавая cookie из WebView. */
    private static void loadPic(final String path) {
        new Thread(() -> {
            HttpURLConnection con = null;
            Bitmap bmp = null;
            try {
                con = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
                String cookie = CookieManager.getInstance().getCookie(ORIGIN);
                if (cookie != null) con.setRequestProperty("Cookie", cookie);
                con.setConnectTimeout(8000); con.setReadTimeout(8000);
                try (java.io.InputStream in = con.getInputStream()) { bmp = BitmapFactory.decodeStream(in); }
            } catch (Exception ignored) { return; }
            finally { if (con != null) con.disconnect(); }
            if (bmp == null) return;
            // The width is fixed at 144 and the height keeps the aspect ratio: 600×400 becomes
            // 144×96, and Math.max keeps a very flat image at least 1px tall.
            int w = 144, h = Math.max(1, Math.round(bmp.getHeight() * 144f / bmp.getWidth()));
            final Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
            // Runs on the main thread; the result is dropped if update() switched to another path
            // while the download ran.
            H.post(() -> { if (path.equals(picPath)) { picBmp = scaled; apply(); } });
        }).start();
    }

    /** Убрать пузырь и сбросить отметку показанного аватара. */
    static void hide() {
        if (root == null) return;
        try { wm.removeView(root); } catch (Exception ignored) {}
        // The next show() creates a new ImageView, so resetting picLoaded makes apply() set the
        // bitmap on it again.
        root = null; picLoaded = "";
    }
}
