// Stands in for the app's own backend server (the REST API under /support/ that RestClient and the
// full https://m.*.example/support/... URLs call). Test-only: the JDK's HTTP server on 127.0.0.1,
// reached through the velvivo.server system property read by the loopj stand-in. This file is the
// HTTP plumbing (routing, form/query/multipart parsing, responses) and the API for tests and the
// start; the endpoints are in Api, the data in Store (seeded from stubs/server/seed.json).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    static final SerializerFeature[] JSON_OUT = {SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect};

    /** An endpoint: returns a JSONObject/JSONArray (200 JSON), a String (200 text) or a Resp. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A response with an explicit status; body null = no body. */
    static final class Resp {
        final int status;
        final Object body;

        Resp(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Thrown by an endpoint to answer with this status and body at once. */
    static final class Halt extends RuntimeException {
        final Resp resp;

        Halt(int status, Object body) {
            super("HTTP " + status, null, false, false);
            resp = new Resp(status, body);
        }
    }

    /** One request: path segments after /support/, params from the query and the body, headers. */
    static final class Req {
        final String method;
        final String[] segs;
        final Headers headers;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        /** Set by the sign-in endpoints: sent back as the response header app_key. */
        String issuedKey;

        Req(String method, String[] segs, Headers headers) {
            this.method = method;
            this.segs = segs;
            this.headers = headers;
        }

        String str(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }

        boolean has(String k) {
            return params.containsKey(k);
        }

        long lng(String k) {
            String v = str(k).trim();
            return v.isEmpty() ? 0 : Long.parseLong(v);
        }

        int intv(String k) {
            return (int) lng(k);
        }

        long seg(int i) {
            return Long.parseLong(segs[i]);
        }

        String header(String k) {
            return headers.getFirst(k);
        }

        /** The account key: header app_key (or a like-named header), a Bearer token, a cookie or a param. */
        String appKey() {
            for (String h : new String[]{"app_key", "babyzone_app_key", "appKey", "X-App-Key"}) {
                if (header(h) != null) {
                    return header(h);
                }
            }
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                return auth.substring(7).trim();
            }
            String cookie = header("Cookie");
            if (cookie != null) {
                Matcher m = Pattern.compile("(?:^|;\\s*)app_key=([^;]*)").matcher(cookie);
                if (m.find()) {
                    return m.group(1);
                }
            }
            return params.get("app_key");
        }
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }

        boolean matches(Req r) {
            if (!method.equals(r.method) || pattern.length != r.segs.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(r.segs[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store;
    private final HttpServer http;

    private BackendServer(int port, Store store) throws IOException {
        this.store = store;
        new Api(store).routes(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed data and sets velvivo.server to it. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port, new Store(readSeed()));
        System.setProperty("velvivo.server", s.url());
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        if (url().equals(System.getProperty("velvivo.server"))) {
            System.clearProperty("velvivo.server");
        }
    }

    /** The SMS code last issued to this phone by GET auchcode (null if none is pending). */
    public synchronized String lastSmsCode(String phone) {
        return store.smsCodes.get(phone);
    }

    /** Publishes a new release of the app, as the backend's operators do: GET version answers it from then on. */
    public synchronized void release(int versionCode, String versionName, String downloadUrl) {
        JSONObject v = store.t("version").get(0);
        v.put("versionCode", versionCode);
        v.put("versionName", versionName);
        v.put("downloadUrl", downloadUrl);
    }

    /**
     * The school offers a parent a child it registered in a class, as the backend's operators do: an undecided
     * message to accept (status 0), with no same-name children.
     */
    public synchronized void offerChild(long parentId, long studentId, long classId) {
        JSONObject c = store.one("classes", "id", classId);
        store.add("undecidedMessages", Store.obj("ownerId", parentId, "status", 0, "read", false,
                "schoolName", store.one("schools", "id", c.get("schoolId")).getString("name"),
                "className", c.getString("className"), "undecidedStudentId", studentId,
                "sameNameStudentIds", new JSONArray()));
    }

    /** The stable key of an account, as sent in the app_key header on sign-in. */
    public synchronized String appKey(long accountId) {
        return Store.keyOf(accountId);
    }

    /** A copy of a table of the server's state (names: see seed.json and Store), for reading only. */
    public synchronized JSONArray table(String name) {
        return JSON.parseArray(JSON.toJSONString(store.t(name), JSON_OUT));
    }

    void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, h));
    }

    private static String readSeed() throws IOException {
        File f = new File("stubs/server/seed.json");
        if (f.isFile()) {
            return new String(Files.readAllBytes(f.toPath()), UTF8);
        }
        InputStream in = BackendServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IOException("seed.json not found (stubs/server/seed.json or class path)");
        }
        return new String(readAll(in), UTF8);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        String issued = null;
        try {
            Req r = read(ex);
            synchronized (this) {
                resp = dispatch(r);
            }
            issued = r.issuedKey;
        } catch (Halt h) {
            resp = h.resp;
        } catch (NumberFormatException e) {
            resp = new Resp(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Resp(500, String.valueOf(e));
        }
        send(ex, resp, issued);
    }

    private Resp dispatch(Req r) throws Exception {
        for (Route route : routes) {
            if (route.matches(r)) {
                Object out = route.handler.handle(r);
                return out instanceof Resp ? (Resp) out : new Resp(200, out);
            }
        }
        return new Resp(404, null);
    }

    private static Req read(HttpExchange ex) throws IOException {
        // Hosts differ per screen and some URLs hold "//": only the path after /support/ counts.
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        if (!path.startsWith("/support/")) {
            throw new Halt(404, null);
        }
        String rest = path.substring("/support/".length());
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        Req r = new Req(ex.getRequestMethod().toUpperCase(), rest.split("/"), ex.getRequestHeaders());
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = r.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type, r);
        } else if (body.length > 0) {
            form(new String(body, UTF8), r.params);
        }
        return r;
    }

    /** Parses k=v&k=v (query string or application/x-www-form-urlencoded body, UTF-8). */
    private static void form(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Parses multipart/form-data: file parts into r.files, the others into r.params. */
    private static void multipart(byte[] body, String type, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        String all = new String(body, LATIN1);
        String[] parts = all.split(Pattern.quote("--" + bm.group(1)));
        for (String part : parts) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!nm.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(LATIN1);
            if (headers.contains("filename=")) {
                r.files.put(nm.group(1), bytes);
            } else {
                r.params.put(nm.group(1), new String(bytes, UTF8));
            }
        }
    }

    private static void send(HttpExchange ex, Resp resp, String issuedKey) throws IOException {
        byte[] bytes = new byte[0];
        Headers h = ex.getResponseHeaders();
        if (resp.body instanceof String) {
            bytes = ((String) resp.body).getBytes(UTF8);
            h.set("Content-Type", "text/plain; charset=utf-8");
        } else if (resp.body != null) {
            bytes = JSON.toJSONString(resp.body, JSON_OUT).getBytes(UTF8);
            h.set("Content-Type", "application/json; charset=utf-8");
        }
        if (issuedKey != null) {
            // The app matches the header name case-sensitively against "app_key", but this HTTP
            // server writes every header name capitalized ("App_key"). So the raw line rides in
            // the value list of another header, which is written out as given once it is put.
            List<String> raw = new ArrayList<>();
            h.put("Pragma", raw);
            raw.add("no-cache\r\napp_key: " + issuedKey);
        }
        boolean noBody = bytes.length == 0 || resp.status == 204 || resp.status == 304;
        ex.sendResponseHeaders(resp.status, noBody ? -1 : bytes.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
