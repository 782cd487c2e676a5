/*
 * Keeps the app's language choice in one shared static field and returns short notification and
 * screen strings in that language. use() fills the field from preferences only when it is empty,
 * and set() overwrites it and saves it under "lang". Each string method passes six translations to
 * localized(), which picks one by the index from lang(). The translations must always come in the
 * order ru, en, pt, fr, de, zh to match the indices lang() returns.
 */
package space.selnera.orbita;

import android.content.Context;

// Short translated strings used by the app's native code.
final class Txt {
    private Txt() {}

    /**
     * Null until use() or set() runs, and lang() treats null as English; volatile, so a value
     * written on one thread is seen by the others.
     */
    private static volatile String chosen;

    // Loads the saved language once.
    static void use(Context context) {
        if (chosen == null) {
            // Falls back to "en" when nothing has been saved, so chosen is non-null afterwards and
            // later calls skip the preference read.
            chosen = PushService.prefs(context).getString("lang", "en");
        }
    }

    // Remembers a new language choice.
    static void set(Context context, String value) {
        // A null value or the language already chosen changes nothing and skips the preference
        // write.
        if (value == null || value.equals(chosen)) return;
        chosen = value;
        // apply() writes in the background, but the field is already updated, so the next string
        // read uses the new language at once.
        PushService.prefs(context).edit().putString("lang", chosen).apply();
    }

    private static int lang() {
        String value = chosen == null ? "en" : chosen;
        // Maps codes to argument positions: ru 0, pt 2, fr 3, de 4, zh 5; any other code, "en"
        // included, gives 1, so "es" returns 1 and gets English.
        return "ru".equals(value) ? 0 : "pt".equals(value) ? 2 : "fr".equals(value) ? 3
                : "de".equals(value) ? 4 : "zh".equals(value) ? 5 : 1;
    }

    // Picks the entry for the current language; any other language gets
    // English.
    private static String localized(String... byLang) {
        // Every caller must pass six entries; with fewer, a language whose index is past the end
        // would throw.
        return byLang[lang()];
    }

    static String read() { return localized("Прочитано", "Mark as read", "Marcar como lida", "Marquer comme lu", "Als gelesen markieren", "标为已读"); }
    static String answer() { return localized("Ответить", "Answer", "Atender", "Répondre", "Annehmen", "接听"); }
    static String decline() { return localized("Отклонить", "Decline", "Recusar", "Refuser", "Ablehnen", "拒绝"); }
    static String incomingCall() { return localized("Входящий звонок", "Incoming call", "Chamada recebida", "Appel entrant", "Eingehender Anruf", "来电"); }
    /**
     * group takes precedence over video: a group call always gets the group wording, with who used
     * as the group's name, whatever video is.
     */
    static String callsYou(String who, boolean video, boolean group) {
        if (group) {
            return localized(
                    "Звонок в группе «" + who + "»",
                    "Group call in \u201C" + who + "\u201D",
                    "Chamada no grupo \u201C" + who + "\u201D",
                    "Appel dans le groupe \u00AB " + who + " \u00BB",
                    "Gruppenanruf in \u201E" + who + "\u201C",
                    "群组\u201C" + who + "\u201D中的通话");
        }
        return video
                ? localized(who + " — видеозвонок", who + " — video call", who + " — videochamada", who + " — appel vidéo", who + " — Videoanruf", who + " — 视频通话")
                : localized(who + " звонит вам", who + " is calling you", who + " está ligando", who + " vous appelle", who + " ruft Sie an", who + " 正在呼叫您");
    }
    static String contactRequest() { return localized("Запрос в контакты", "Contact request", "Pedido de contato", "Demande de contact", "Kontaktanfrage", "联系人请求"); }
    static String wantsToAdd(String who) {
        return localized(who + " хочет добавить вас", who + " wants to add you", who + " quer te adicionar", who + " veut vous ajouter", who + " möchte Sie hinzufügen", who + " 想添加您");
    }
    static String birthdayToday() {
        return localized("🎂 Сегодня день рождения", "🎂 Has a birthday today", "🎂 Faz aniversário hoje",
                "🎂 Fête son anniversaire aujourd'hui", "🎂 Hat heute Geburtstag", "🎂 今天过生日");
    }
    static String chMessages() { return localized("Сообщения", "Messages", "Mensagens", "Messages", "Nachrichten", "消息"); }
    static String chCalls()    { return localized("Звонки", "Calls", "Chamadas", "Appels", "Anrufe", "通话"); }
    static String chFiles()    { return localized("Файлы", "Files", "Arquivos", "Fichiers", "Dateien", "文件"); }
    static String saved()      { return localized("Сохранено в «Загрузки»",
        "Saved to Downloads", "Salvo em Downloads", "Enregistré dans Téléchargements", "In „Downloads“ gespeichert", "已保存到“下载”"); }
    static String chLive()     { return localized("Текущий звонок", "Call in progress",
        "Chamada em andamento", "Appel en cours", "Laufender Anruf", "正在进行的通话"); }
    static String screenShown() { return localized("Собеседник видит ваш экран",
        "Your screen is being shown", "Sua tela está sendo mostrada", "Votre écran est affiché", "Ihr Bildschirm wird gezeigt", "正在显示您的屏幕"); }
    static String screenStop() { return localized("Остановить показ экрана",
        "Stop sharing the screen", "Parar de compartilhar a tela", "Arrêter le partage d'écran",
        "Bildschirmübertragung beenden", "停止屏幕共享"); }
    static String pickFile() { return localized("Выберите файл",
        "Choose a file", "Escolha um arquivo", "Choisissez un fichier", "Datei auswählen", "选择文件"); }
    static String callOn() { return localized("Идёт звонок", "Call in progress",
        "Chamada em andamento", "Appel en cours", "Anruf läuft", "通话进行中"); }
}
