/*
 * Stand-in for Orbita's server (app.example and messenger.example), for one account, on this
 * machine; it checks no login. Its state comes from a JSON file: chats with their messages, contact
 * requests, birthdays, a ringing call or none, and a folder of files. It answers the calls the app
 * makes and prints one line per request, with the cookie the request carries.
 */
package space.selnera.orbita;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private final HttpServer http;
    private final JSONObject state;
    private final File files;
    /** The registered push token and the client log lines, as kept by the server. */
    volatile String token;
    final List<String> log = new ArrayList<>();

    public StubServer(File stateFile) throws Exception {
        state = stateFile == null ? new JSONObject()
            : new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        String dir = state.optString("files", "");
        files = dir.isEmpty() ? new File(".")
            : stateFile != null && !new File(dir).isAbsolute() ? new File(stateFile.getAbsoluteFile().getParentFile(), dir)
            : new File(dir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the orbita.server setting takes. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        int status = 404;
        byte[] out = new byte[0];
        String body = "";
        try {
            body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if ("GET".equals(method) && "/api/push/pending".equals(path)) {
                    out = pending().toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                } else if ("POST".equals(method) && path.startsWith("/api/")) {
                    JSONObject in = new JSONObject(body);
                    status = post(path, in) ? 200 : 404;
                    out = "{}".getBytes(StandardCharsets.UTF_8);
                } else if ("GET".equals(method) && path.matches("/(files|download|sounds)/[^/]+")) {
                    File f = new File(files, path.substring(path.lastIndexOf('/') + 1));
                    if (f.isFile()) { out = Files.readAllBytes(f.toPath()); status = 200; }
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        System.out.println("server: " + method + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + status
            + (cookie == null ? "" : " (cookie: " + cookie + ")"));
        try {
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {
        }
    }

    private boolean post(String path, JSONObject in) throws Exception {
        switch (path) {
            case "/api/push/register":
                token = in.getString("token");
                return true;
            case "/api/read":
                for (JSONObject c : list("chats"))
                    if (c.getInt("id") == in.getInt("with"))
                        c.put("read", Math.max(c.optLong("read"), in.getLong("upto")));
                return true;
            case "/api/call/decline":
                JSONObject call = state.optJSONObject("call");
                if (call != null && call.getInt("from") == in.getInt("from")) state.remove("call");
                return true;
            case "/api/clientlog":
                log.add(in.getString("k") + ": " + in.getString("msg"));
                return true;
            default:
                return false;
        }
    }

    private List<JSONObject> list(String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = state.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** What is waiting for the account: the ringing call, requests, birthdays and unread chats. */
    JSONObject pending() throws Exception {
        JSONObject p = new JSONObject();
        JSONObject call = state.optJSONObject("call");
        if (call != null) p.put("call", call);
        JSONArray reqs = new JSONArray();
        for (JSONObject r : list("requests"))
            reqs.put(new JSONObject().put("id", r.getInt("id")).put("nick", r.getString("nick")));
        p.put("requests", reqs);
        JSONArray bds = new JSONArray();
        for (JSONObject b : list("birthdays"))
            bds.put(new JSONObject().put("id", b.getInt("id")).put("nick", b.getString("nick")).put("day", b.getString("day")));
        p.put("birthdays", bds);
        JSONArray chats = new JSONArray();
        for (JSONObject c : list("chats")) {
            JSONArray m = c.optJSONArray("messages");
            int unread = 0;
            JSONObject newest = null;
            for (int i = 0; m != null && i < m.length(); i++) {
                JSONObject msg = m.getJSONObject(i);
                if (msg.getLong("id") <= c.optLong("read")) continue;
                unread++;
                if (newest == null || msg.getLong("id") > newest.getLong("id")) newest = msg;
            }
            if (newest == null) continue;
            JSONObject o = new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                .put("who", newest.getString("from")).put("text", newest.getString("text"))
                .put("last", newest.getLong("id")).put("unread", unread);
            if (newest.has("seal")) o.put("seal", newest.get("seal"));
            chats.put(o);
        }
        p.put("chats", chats);
        return p;
    }
}
