/*
 * Stands in for the AskNHS backend: a small HTTP server on 127.0.0.1 that answers every call of
 * com.evvavel.sdk.net.EvvavelService, plus the TTS audio, the files that conversations link to,
 * the NHS-login pages, the widget pages and the self-care pages. Answers are computed from the
 * request and the data files of the data directory (system property evvavel.server.data, default
 * stubs/server/data); accounts, tokens and reports live in memory from start() on. A response to a
 * request without the session cookie sets it (the speech recognizer reads it) and every request
 * line is logged.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** A refused request: the status and the {"message": …} that the server answers. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One answer: status, content type, body and, for a redirect, the Location. */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return text(status, "application/json; charset=utf-8", json.toString());
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String contentType, String text) {
            return text(200, contentType, text);
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String PLAIN = "text/plain; charset=utf-8";
    /** File names taken from a request: no path separators, no leading dot. */
    private static final String SAFE_NAME = "[A-Za-z0-9_][A-Za-z0-9_.-]*";
    private static final String SESSION_COOKIE = "standin_session";
    private static final int TTS_SAMPLE_RATE = 8000;

    private final Path dataDir;
    private final JsonObject config;
    private final Accounts accounts;
    private final HealthDirectory directory;
    private final Reports reports = new Reports();
    private final HttpServer http;
    private final ExecutorService executor;
    private volatile int minVersionCode;

    private StandInServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("evvavel.server.data", "stubs/server/data"));
        config = readJson("server.json");
        minVersionCode = config.get("min_version_code").getAsInt();
        accounts = new Accounts(config, readJson("accounts.json"), readJson("spine.json"));
        directory = new HealthDirectory(readJson("postcodes.json"), readJson("services.json"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Several threads: the speech socket's long polls must not hold up the other calls.
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        Filter logAndCookie = new LogAndCookie();
        http.createContext("/", this::handle).getFilters().add(logAndCookie);
        http.createContext("/socket.io/", new SpeechSocketHandler()).getFilters().add(logAndCookie);
        http.start();
    }

    /** Starts a server from the data files on this port (0 = any free port). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Replaces the minimum version code of the data, e.g. to make the app upgrade. */
    public void setMinVersionCode(int versionCode) {
        minVersionCode = versionCode;
    }

    /** Runs the server alone: optional port argument (default 8080). */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Refusal refusal) {
            reply = Reply.json(refusal.status, message(refusal.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, message("The stand-in server failed: " + e));
        }
        if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        boolean empty = reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        switch (method + " " + path) {
            case "GET ":
                return Reply.text(PLAIN, "AskNHS stand-in server");
            case "GET app/version":
                return version(query);
            case "GET environment":
                return Reply.text(PLAIN, config.get("environment").getAsString());
            case "POST spine/check": {
                Map<String, String> form = jsonForm(body);
                JsonObject reply = new JsonObject();
                reply.addProperty("is_spine_user",
                        accounts.isSpineUser(form.getOrDefault("lastname", ""), form.getOrDefault("dob", "")));
                return Reply.json(reply);
            }
            case "POST register": {
                String refusal = accounts.register(jsonForm(body));
                JsonObject reply = new JsonObject();
                reply.addProperty("success", refusal == null);
                if (refusal != null) reply.addProperty("message", refusal);
                return Reply.json(reply);
            }
            case "POST auth/login": {
                Map<String, String> form = jsonForm(body);
                return Reply.json(accounts.login(form.getOrDefault("email", ""), form.getOrDefault("password", "")));
            }
            case "POST auth/refresh":
                return Reply.json(accounts.refresh(jsonForm(body).getOrDefault("refresh_token", "")));
            case "POST auth/jwt":
                return Reply.json(accounts.loginWithJwt(jsonForm(body)));
            case "POST password/reset":
                return Reply.json(accounts.resetPassword(jsonForm(body).getOrDefault("user_id_sha256", "")));
            case "GET conversations":
                return conversations(user(authorization));
            case "GET avatars":
                return Reply.text(JSON, readText("avatars.json"));
            case "GET styles.css":
                return Reply.text("text/css; charset=utf-8", readText("styles.css"));
            case "GET videocall/session": {
                JsonObject visit = accounts.videoVisitOf(user(authorization));
                return visit == null ? new Reply(204, null, new byte[0]) : Reply.json(visit);
            }
            case "GET dos":
                user(authorization);
                return Reply.json(directory.near(query.getOrDefault("location", ""), query.getOrDefault("type", "")));
            case "POST dynamic-state": {
                user(authorization);
                JsonArray params = jsonBody(body).getAsJsonArray("params");
                if (params == null || params.isEmpty()) throw new Refusal(404, "No dynamic state was named.");
                return Reply.text(JSON, served("dynamic_states", params.get(0).getAsString() + ".json"));
            }
            case "POST report/interim":
                return Reply.json(reports.interim(user(authorization).email, jsonBody(body)));
            case "POST report/final":
                return Reply.json(reports.finalReport(user(authorization).email, jsonBody(body)));
            case "GET outcome":
                return Reply.json(reports.outcome(user(authorization).email, query.getOrDefault("session", "")));
            case "GET tts":
                return speech(query.getOrDefault("TXT", ""));
            case "GET nhslogin":
                return Reply.text(HTML, page("nhslogin.html", Map.of()));
            case "GET nhslogin/authorize":
            case "POST nhslogin/authorize": {
                Map<String, String> form = new HashMap<>(query);
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                return authorizeNhsLogin(form);
            }
            case "GET nhslogin/settings":
                return Reply.text(HTML, page("nhslogin-settings.html", Map.of()));
            case "GET widgets/bridge.html":
                return Reply.text(HTML, page("bridge.html", Map.of()));
            case "GET widgets/index.html":
                return Reply.text(HTML, page("index.html", Map.of()));
            default:
                break;
        }

        String[] segments = path.split("/");
        String first = segments[0];
        if (method.equals("GET") && segments.length == 2 && first.equals("conversation")) {
            user(authorization);
            return Reply.text(JSON, served("conversations", segments[1] + ".json"));
        }
        if (method.equals("GET") && segments.length == 2 && first.equals("translation")) {
            String file = segments[1] + ".json";
            boolean known = file.matches(SAFE_NAME) && Files.exists(dataDir.resolve("translations").resolve(file));
            return Reply.text(JSON, readText("translations/" + (known ? file : "en.json")));
        }
        if (method.equals("POST") && segments.length == 2 && first.equals("audio")) {
            return Reply.json(reports.storeAudio(user(authorization).email, segments[1], body));
        }
        if (method.equals("GET") && segments.length == 2 && first.equals("files")) {
            return file(segments[1]);
        }
        if (method.equals("GET") && segments.length == 3 && first.equals("self-care")) {
            return Reply.text(HTML, page("self-care.html", Map.of("symptom", segments[1], "section", segments[2])));
        }
        throw new Refusal(404, "No route for " + method + " /" + path + ".");
    }

    /** {"should_upgrade": version_code < minimum, "min_version_code": minimum} */
    private Reply version(Map<String, String> query) {
        int versionCode;
        try {
            versionCode = Integer.parseInt(query.getOrDefault("version_code", "0"));
        } catch (NumberFormatException e) {
            versionCode = 0;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("should_upgrade", versionCode < minVersionCode);
        reply.addProperty("min_version_code", minVersionCode);
        return Reply.json(reply);
    }

    /** The conversations list and the settings, each as JSON text, and the user's avatar id. */
    private Reply conversations(Accounts.Account user) throws IOException {
        JsonObject settings = config.getAsJsonObject("settings").deepCopy();
        settings.addProperty("__oddcast_endpoint_url", baseUrl() + "tts?");
        JsonObject reply = new JsonObject();
        reply.addProperty("conversations",
                Files.exists(dataDir.resolve("conversations.json")) ? served(".", "conversations.json") : "");
        reply.addProperty("settings", settings.toString());
        reply.addProperty("avatar_id", user.avatarId);
        return Reply.json(reply);
    }

    /** Redirects to AskNHS://login?status=&jwt=&username=&provider=&audience= (status 1 needs a username). */
    private Reply authorizeNhsLogin(Map<String, String> form) {
        String username = form.getOrDefault("username", "").trim();
        String status = form.getOrDefault("status", "1");
        if (status.equals("1") && username.isEmpty()) status = "0";
        String jwt = status.equals("1") ? accounts.issueJwt(username) : "";
        String location = "AskNHS://login?status=" + encode(status) + "&jwt=" + jwt
                + "&username=" + encode(username) + "&provider=" + encode(accounts.nhsLoginProvider())
                + "&audience=" + encode(accounts.nhsLoginAudience());
        Reply reply = Reply.text(302, HTML, "<a href=\"" + escapeHtml(location) + "\">Continue</a>");
        reply.location = location;
        return reply;
    }

    /** A WAV of silence (8 kHz, 8 bit, mono): 0.4 s plus 60 ms per character of the text. */
    private static Reply speech(String text) {
        int samples = TTS_SAMPLE_RATE * (400 + 60 * text.length()) / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(TTS_SAMPLE_RATE).putInt(TTS_SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return new Reply(200, "audio/wav", wav.array());
    }

    /** A static file of data/files/. */
    private Reply file(String name) throws IOException {
        Path file = dataDir.resolve("files").resolve(name);
        if (!name.matches(SAFE_NAME) || !Files.isRegularFile(file)) throw new Refusal(404, "No file " + name + ".");
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type;
        switch (extension) {
            case "pdf": type = "application/pdf"; break;
            case "png": type = "image/png"; break;
            case "jpg": case "jpeg": type = "image/jpeg"; break;
            case "gif": type = "image/gif"; break;
            case "mp4": type = "video/mp4"; break;
            case "html": type = HTML; break;
            case "json": type = JSON; break;
            default: type = "application/octet-stream";
        }
        return new Reply(200, type, Files.readAllBytes(file));
    }

    /** The signed-in user of the request, else a 401. */
    private Accounts.Account user(String authorization) {
        Accounts.Account user = accounts.userOf(authorization);
        if (user == null) throw new Refusal(401, "Your session has expired. Please sign in again.");
        return user;
    }

    /**
     * A data file written for the engine, as it is, except that "{{base_url}}" becomes this
     * server's address (so conversations can link to its files); 404 when there is none.
     */
    private String served(String folder, String name) throws IOException {
        Path file = dataDir.resolve(folder).resolve(name);
        if (!name.matches(SAFE_NAME) || !Files.isRegularFile(file)) throw new Refusal(404, "No " + name + ".");
        return Files.readString(file).replace("{{base_url}}", baseUrl());
    }

    /** A page of data/pages/ with {{name}} replaced by the HTML-escaped value. */
    private String page(String name, Map<String, String> values) throws IOException {
        String html = readText("pages/" + name).replace("{{base_url}}", baseUrl());
        for (Map.Entry<String, String> value : values.entrySet()) {
            html = html.replace("{{" + value.getKey() + "}}", escapeHtml(value.getValue()));
        }
        return html;
    }

    private String readText(String relative) throws IOException {
        return Files.readString(dataDir.resolve(relative));
    }

    private JsonObject readJson(String relative) throws IOException {
        return JsonParser.parseString(readText(relative)).getAsJsonObject();
    }

    private static JsonObject jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** A JSON object body as a map of texts. */
    private static Map<String, String> jsonForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonBody(body).entrySet()) {
            JsonElement value = entry.getValue();
            form.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return form;
    }

    /** "a=1&b=x%20y" → {a=1, b=x y} */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) return form;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    /** Logs the request line and sets a new session cookie when the request carries none. */
    private static final class LogAndCookie extends Filter {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String session = null;
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) session = pair[1];
                }
            }
            if (session == null) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        SESSION_COOKIE + "=" + UUID.randomUUID() + "; Path=/");
            }
            chain.doFilter(exchange);
        }

        @Override
        public String description() {
            return "logs the request line and sets a session cookie";
        }
    }
}
