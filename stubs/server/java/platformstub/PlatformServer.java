package platformstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the platform's HTTP server (sign-in, accounts, billing, content), which can't be had
 * here. It answers the SDK's form-encoded POSTs to /api/NAME from the in-memory PlatformStore
 * (HTTP 200, JSON {code, msg, data}), accepts the OSS client's path-style PUT uploads, and serves
 * the small HTML pages (/page/KIND/ID) and PNG images (/img/NAME.png) that the answers point to.
 * Tests and the app's start run it in-process: startFromSettings(), reset(), stop().
 */
public class PlatformServer {
    /** Where the running HttpServer is noted, so a copy of this class in another class loader can stop it. */
    private static final String HTTP_KEY = "platformstub.http";
    private static PlatformServer running;

    private final HttpServer http;
    private final String host;
    private final int port;
    private final String base;
    private final String accessKey;
    private final String gameName;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile PlatformStore store;

    private PlatformServer(String host, int port) throws IOException {
        JsonObject settings = settings();
        this.host = host;
        this.port = port;
        this.base = "http://" + host + ":" + port;
        this.accessKey = text(settings, "access_key");
        this.gameName = text(settings, "game_name");
        this.store = new PlatformStore(base, gameName);
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("[platformstub] platform server stand-in on " + base);
    }

    /** Starts (or returns the running) server on META-INF/sdk_package.properties' ip_address. */
    public static synchronized PlatformServer startFromSettings() {
        String address = text(settings(), "ip_address");
        if (address.isEmpty()) throw new IllegalStateException("no ip_address in /META-INF/sdk_package.properties");
        URI uri = URI.create(address);
        return start(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
    }

    /** Starts the server on host:port, or returns the running one if it is already there. */
    public static synchronized PlatformServer start(String host, int port) {
        Object noted = System.getProperties().get(HTTP_KEY);
        if (running != null && running.http == noted && running.host.equals(host) && running.port == port) {
            return running;
        }
        if (running != null) running.stop();
        if (noted instanceof HttpServer) ((HttpServer) noted).stop(0);
        try {
            running = new PlatformServer(host, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.getProperties().put(HTTP_KEY, running.http);
        return running;
    }

    /** The running server, or null. */
    public static synchronized PlatformServer running() {
        return running != null && running.http == System.getProperties().get(HTTP_KEY) ? running : null;
    }

    /** Stops this server; start again with startFromSettings() or start(host, port). */
    public void stop() {
        synchronized (PlatformServer.class) {
            http.stop(0);
            System.getProperties().remove(HTTP_KEY, http);
            if (running == this) running = null;
        }
    }

    /** This server's base address, e.g. http://127.0.0.1:18080. */
    public String baseUrl() {
        return base;
    }

    // ---- the tests' own calls -------------------------------------------------------------------

    /** Clears the store back to the seed state (accounts, tokens, codes, orders... all gone). */
    public void reset() {
        store = new PlatformStore(base, gameName);
    }

    /** Takes the game notice (GAME_NOTICE) away until the next reset: the server then has none. */
    public void clearGameNotice() {
        store.seed.remove("game_notice");
    }

    /** The last SMS code sent to this mobile (by any send-code call), or null. */
    public String lastSmsCode(String mobile) {
        return store.lastSmsCode(mobile);
    }

    /** Marks an unpaid order paid (status 1, with a paid pay-log row); false if unknown, closed or paid. */
    public boolean markOrderPaid(String ordernumber) {
        return store.markOrderPaid(ordernumber);
    }

    /** Grants an account the seed's vouchers and coupons once more, as at registration; false if unknown. */
    public boolean grantVouchers(String username) {
        return store.grantVouchers(username);
    }

    /** Answers a feedback entry (status 1, unread), so FEEDBACK_DETAIL can be reached; false if unknown. */
    public boolean replyFeedback(int id, String text) {
        return store.replyFeedback(id, text);
    }

    /** The role reports (USER_PLAY_INFO) of a sub-account uid, oldest first. */
    public List<Map<String, String>> roleReports(String uid) {
        return store.roleReports(uid);
    }

    /** The closed play periods (GET_USER_LOGINTIME_SUM) of an account: uid, start, end, seconds. */
    public List<Map<String, Object>> offlineReports(String username) {
        return store.offlineReports(username);
    }

    /** The bytes of an uploaded OSS object by key (e.g. image/20240101/x.jpg), or null. */
    public byte[] ossObject(String key) {
        return store.ossObject(key);
    }

    /** The keys of all uploaded OSS objects. */
    public List<String> ossKeys() {
        return store.ossKeys();
    }

    /** An account's stored fields (password, mobile, nickname, portrait, idcard, pay_password, subs...), or null. */
    public Map<String, Object> account(String username) {
        return store.account(username);
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5), body);
            } else if ("PUT".equals(method)) {
                ossPut(ex, path, body);
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path.substring(5)));
            } else if (path.startsWith("/page/")) {
                String html = page(path.substring(6));
                if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                PlatformStore.OssObject o = store.ossGet(path);
                if (o == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, o.contentType, o.bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), params);
        form(new String(body, StandardCharsets.UTF_8), params);
        checkSign(name, params);
        PlatformStore.Reply r = store.answer(name, params);
        Map<String, Object> json = PlatformStore.m("code", r.code, "msg", r.msg, "data", r.data);
        System.out.println("[platformstub] /api/" + name + " -> " + r.code + (r.msg.isEmpty() ? "" : " " + r.msg));
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** sign = md5(S + values sorted by key + S), S = "YOUR_APP_SECRET" + access key; a mismatch is logged only. */
    private void checkSign(String name, Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        String secret = "YOUR_APP_SECRET" + accessKey;
        StringBuilder sb = new StringBuilder(secret);
        for (String k : keys) sb.append(params.get(k));
        sb.append(secret);
        if (!md5(sb.toString().getBytes(StandardCharsets.UTF_8)).equals(params.get("sign"))) {
            System.out.println("[platformstub] sign mismatch on /api/" + name + " (accepted anyway)");
        }
    }

    private void ossPut(HttpExchange ex, String path, byte[] body) throws IOException {
        String err = store.ossPut(path, ex.getRequestHeaders().getFirst("Authorization"),
                ex.getRequestHeaders().getFirst("x-oss-security-token"),
                ex.getRequestHeaders().getFirst("Content-Type"), body);
        String requestId = Long.toHexString(System.nanoTime());
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        if (err == null) {
            System.out.println("[platformstub] OSS PUT " + path + " (" + body.length + " bytes)");
            ex.getResponseHeaders().set("ETag", "\"" + md5(body).toUpperCase(Locale.US) + "\"");
            ex.sendResponseHeaders(200, -1);
        } else {
            System.out.println("[platformstub] OSS PUT " + path + " refused: " + err);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + err + "</Code><Message>" + err
                    + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + host + "</HostId></Error>";
            send(ex, 403, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- pages and images -----------------------------------------------------------------------

    /** The HTML of /page/KIND/ID, or null. */
    private String page(String rest) {
        int slash = rest.indexOf('/');
        String kind = slash < 0 ? rest : rest.substring(0, slash), id = slash < 0 ? "" : rest.substring(slash + 1);
        PlatformStore s = store;
        JsonObject item;
        switch (kind) {
            case "notice": item = s.find("notices", id); break;
            case "activity": item = s.find("sys_activities", id); break;
            case "event": item = s.find("events", id); break;
            case "information": item = s.find("information", id); break;
            case "question": item = s.find("questions", id); break;
            case "game": item = s.find("games", id); break;
            case "game_notice": item = s.seed.getAsJsonObject("game_notice"); break;
            case "pay_result": return payResultPage(s.payResult(id));
            default: return null;
        }
        if (item == null) return null;
        String title = item.has("title") ? text(item, "title") : text(item, "name");
        String body = item.has("body") ? text(item, "body") : text(item, "introduction");
        return html(title, "<p>" + escape(body) + "</p>");
    }

    private String payResultPage(String[] order) {
        if (order == null) return null;
        String code = order[3];
        return html("支付结果", "<p>订单 " + order[0] + "</p><p>金额：￥" + order[1] + "</p><p>状态：" + order[2] + "</p>"
                + "<button onclick=\"back()\">返回游戏</button><script>function JSMethod(s){}"
                + "function back(){android.payRes('{\"code\":" + code + ",\"msg\":\"" + order[2] + "\"}');"
                + "android.payResConfirm();}</script>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head>"
                + "<body style=\"font-family:sans-serif\"><h3>" + escape(title) + "</h3>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A 48x48 one-colour PNG, the colour taken from the name. */
    static byte[] png(String name) throws IOException {
        int w = 48, h = 48, hash = name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", ihdr.toByteArray());
        chunk(data, "IDAT", raw.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] bytes) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(bytes);
        out.writeInt(bytes.length);
        out.write(t);
        out.write(bytes);
        out.writeInt((int) crc.getValue());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** META-INF/sdk_package.properties (a JSON object) from the class path, or an empty object. */
    private static JsonObject settings() {
        try (InputStream in = PlatformServer.class.getResourceAsStream("/META-INF/sdk_package.properties")) {
            if (in == null) return new JsonObject();
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
