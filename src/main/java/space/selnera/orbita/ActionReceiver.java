/*
 * Handles the two notification buttons built by intent(): each press arrives here as a broadcast,
 * and the chat id and last message id travel in the intent extras. onReceive reads the extras on
 * the receiving thread, then a worker thread sends the matching POST through PushService.http and
 * cancels the notification. goAsync() keeps the broadcast open until that thread calls finish(),
 * even if the request fails.
 */
package space.selnera.orbita;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Действия кнопок уведомлений: «Прочитать» отмечает сообщения прочитанными на сервере, «Отклонить» — отклоняет вызов. */
public class ActionReceiver extends BroadcastReceiver {
    /**
     * Action strings shared by intent() and onReceive; a broadcast with any other action does
     * nothing but finish.
     */
    static final String READ = "space.selnera.orbita.READ";
    static final String DECLINE = "space.selnera.orbita.DECLINE";

    /** PendingIntent кнопки уведомления: chatId с кем диалог, lastId — последнее входящее сообщение (для read). */
    static PendingIntent intent(Context c, String action, int chatId, long lastId, int reqCode) {
        Intent i = new Intent(c, ActionReceiver.class).setAction(action)
                .putExtra("chat", chatId).putExtra("last", lastId);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // reqCode and action, so callers need distinct reqCodes to keep buttons for different
        // chats apart.
        return PendingIntent.getBroadcast(c, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        Txt.use(ctx);
        BroadcastReceiver.PendingResult result = goAsync();   // сеть — в фоновом потоке, система держит ресивер живым до finish()
        // A missing extra becomes 0, which is then sent as-is.
        int chat = intent.getIntExtra("chat", 0);
        long last = intent.getLongExtra("last", 0);
        String action = intent.getAction();
        new Thread(() -> {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            try {
                if (READ.equals(action)) {
                    PushService.http("POST", "/api/read", new JSONObject().put("with", chat).put("upto", last).toString());
                    // Clears the chat notification posted under tag "chat"+id with id 0; it stays
                    // visible if the request throws.
                    nm.cancel("chat" + chat, 0);
                } else if (DECLINE.equals(action)) {
                    PushService.http("POST", "/api/call/decline", new JSONObject().put("from", chat).toString());
                    // The call notification uses the fixed id CALL_ID with no tag.
                    nm.cancel(PushService.CALL_ID);
                }
            } catch (Exception e) { }
            finally {
                // Runs on every path, including swallowed errors, so the pending broadcast is
                // always released.
                result.finish();
            }
        }).start();
    }
}
