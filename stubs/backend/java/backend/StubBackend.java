/*
 * StubBackend: a stand-in for the app's backend servers (cms.example, backend.example, api.example,
 * shop.example, api.newsapp.example, publisher*.example, radio.example), for tests and local runs.
 * It serves their API from stubs/backend/data.json over HTTPS on 127.0.0.1:443 and HTTP on :80; the
 * hosts file maps the app's hosts here, so the app's URLs stay as they are. Routes and state live in
 * Backend, generated files in Media.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {
    /** System property entries shared by every class loader of this JVM (JDK-typed values only). */
    private static final String REQUESTS = "stub.backend.requests";
    private static final String STARTED = "stub.backend.started";
    private static final String UNREACHABLE = "stub.backend.unreachable";

    private StubBackend() {
    }

    /** Starts the one server of this JVM on 127.0.0.1:443 (HTTPS) and :80 (HTTP); a second call (also from another Robolectric sandbox class loader) does nothing. */
    public static void start() {
        CompletableFuture<Void> mine = new CompletableFuture<>();
        Object running;
        synchronized (System.getProperties()) {
            running = System.getProperties().get(STARTED);
            if (running == null) {
                System.getProperties().put(REQUESTS, new CopyOnWriteArrayList<Map<String, String>>());
                System.getProperties().put(STARTED, mine);
            }
        }
        if (running != null) {
            ((CompletableFuture<?>) running).join(); // waits for (or rethrows the failure of) the first start
            return;
        }
        try {
            launch();
            mine.complete(null);
        } catch (Exception | Error e) {
            mine.completeExceptionally(e);
            throw new IllegalStateException("stub backend failed to start: " + e, e);
        }
    }

    /** While unreachable, every connection is closed without an answer, as when the servers can't be reached. */
    public static void setReachable(boolean reachable) {
        if (reachable) System.getProperties().remove(UNREACHABLE);
        else System.getProperties().put(UNREACHABLE, Boolean.TRUE);
    }

    /** Every request received so far, oldest first: maps with keys "method", "host", "path" (without query), "query", "body" (form body as received, or for multipart a summary like "title=..&text=..&image=image.jpg(image/*,1234 bytes)"), and one key per request header, lower-cased name prefixed by "header:" e.g. "header:x-language". */
    public static List<Map<String, String>> requests() {
        return new ArrayList<>(log());
    }

    /** The last request whose path ends with the given suffix, or null. */
    public static Map<String, String> last(String pathSuffix) {
        List<Map<String, String>> all = log();
        for (int i = all.size() - 1; i >= 0; i--) {
            String path = all.get(i).get("path");
            if (path != null && path.endsWith(pathSuffix)) return all.get(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> log() {
        Object list = System.getProperties().get(REQUESTS);
        return list == null ? Collections.emptyList() : (List<Map<String, String>>) list;
    }

    // ---------------------------------------------------------------- start-up

    private static void launch() throws Exception {
        String dataPath = System.getProperty("stub.data", "stubs/backend/data.json");
        Backend backend = new Backend(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));

        String storePath = System.getProperty("javax.net.ssl.trustStore", "target/stubs/stub.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storePath)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        // the first provider's TLS (Conscrypt under Robolectric), the one the clients get
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine("localhost", 443).setUseClientMode(false); // a bad setup fails here

        AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        InetSocketAddress loopback443 = new InetSocketAddress("127.0.0.1", 443);
        HttpsServer https = HttpsServer.create(loopback443, 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", exchange -> serve(exchange, backend));
            server.setExecutor(pool);
            server.start();
        }
    }

    // ---------------------------------------------------------------- one exchange

    private static void serve(HttpExchange ex, Backend backend) throws IOException {
        try {
            if (System.getProperties().containsKey(UNREACHABLE)) return;
            Req req = read(ex);
            log().add(Collections.unmodifiableMap(record(req))); // recorded before answering
            Res res;
            try {
                res = backend.handle(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Res.json(500, "{\"success\":false,\"error\":{\"message\":\"stub backend: " + e.toString().replace("\"", "'") + "\"},\"result\":null}");
            }
            ex.getResponseHeaders().set("Content-Type", res.contentType);
            boolean noBody = res.body.length == 0 || "HEAD".equals(req.method);
            ex.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        Headers h = ex.getRequestHeaders();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            r.headers.put(e.getKey().toLowerCase(Locale.ROOT), String.join(",", e.getValue()));
        }
        String host = r.header("host");
        if (host == null) host = ex.getLocalAddress().getHostString();
        if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
        else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
        r.host = host.toLowerCase(Locale.ROOT);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            r.body = buf.toByteArray();
        }
        if (r.query != null) parseForm(r.query, r.params);
        String type = r.header("content-type") == null ? "" : r.header("content-type");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            r.parts = Multipart.parse(r.body, type);
            for (Multipart.Part p : r.parts) if (p.filename == null) r.params.put(p.name, p.text());
        } else if (r.body.length > 0 && !type.toLowerCase(Locale.ROOT).contains("json")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static Map<String, String> record(Req r) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("method", r.method);
        m.put("host", r.host);
        m.put("path", r.path);
        m.put("query", r.query == null ? "" : r.query);
        if (r.parts != null) {
            StringBuilder s = new StringBuilder();
            for (Multipart.Part p : r.parts) {
                if (s.length() > 0) s.append('&');
                s.append(p.name).append('=');
                if (p.filename == null) s.append(p.text());
                else s.append(p.filename).append('(').append(p.type).append(',').append(p.data.length).append(" bytes)");
            }
            m.put("body", s.toString());
        } else {
            m.put("body", new String(r.body, StandardCharsets.UTF_8));
        }
        r.headers.forEach((k, v) -> m.put("header:" + k, v));
        return m;
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException badEscape) {
                into.put(k, v);
            }
        }
    }

    // ---------------------------------------------------------------- request and response

    /** A received request, parsed. */
    static final class Req {
        String method, host, path, query;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        /** query and form fields, and the plain (non-file) multipart parts */
        final Map<String, String> params = new LinkedHashMap<>();
        List<Multipart.Part> parts;

        String header(String lowerName) {
            return headers.get(lowerName);
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? null : v.trim();
        }

        Multipart.Part file(String name) {
            if (parts != null) for (Multipart.Part p : parts) if (p.name.equals(name) && p.filename != null) return p;
            return null;
        }
    }

    /** An answer: status, content type and body bytes. */
    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(int status, String json) {
            return new Res(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Res html(int status, String html) {
            return new Res(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data, as OkHttp writes it: parts with Content-Disposition (name, filename) and Content-Type. */
    static final class Multipart {
        static final class Part {
            String name, filename, type;
            byte[] data;

            String text() {
                return new String(data, StandardCharsets.UTF_8);
            }
        }

        static List<Part> parse(byte[] body, String contentType) {
            List<Part> parts = new ArrayList<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!b.find()) return parts;
            String all = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + b.group(1); // one char per byte
            int at = all.indexOf(delimiter);
            while (at >= 0 && !all.startsWith("--", at + delimiter.length())) {
                int next = all.indexOf("\r\n" + delimiter, at + delimiter.length());
                if (next < 0) break;
                String chunk = all.substring(all.indexOf('\n', at) + 1, next);
                int split = chunk.indexOf("\r\n\r\n");
                if (split >= 0) {
                    Part p = new Part();
                    for (String line : chunk.substring(0, split).split("\r\n")) {
                        String lower = line.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("content-type:")) p.type = line.substring(13).trim();
                        if (!lower.startsWith("content-disposition:")) continue;
                        Matcher attr = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(line);
                        while (attr.find()) {
                            String value = new String(attr.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                            if (attr.group(1).equals("name")) p.name = value;
                            if (attr.group(1).equals("filename")) p.filename = value;
                        }
                    }
                    p.data = chunk.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                    if (p.name != null) parts.add(p);
                }
                at = next + 2;
            }
            return parts;
        }
    }
}
