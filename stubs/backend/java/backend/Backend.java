// Backend stand-in: a loopback HTTP server that answers every request of the app's WebService and DownloadHttpClient.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server. URL layout below {@link #getBaseUrl()} (http://127.0.0.1:port/zsdb/4/):
 * <pre>
 * GET  setup?lesertyp                         {"setup": ...}
 * POST kiosk?lesertyp   form benutzer,passwort {"kiosk": ...}, issue_data with the viewer's tokens
 * POST issues           form benutzer,passwort {"is_subscriber", "issues"}; wrong credentials: 401
 * GET  feed/notifications|feed/promotion?lesertyp   XML feed of "entry" elements for that reader type
 * GET  metadata?heft_id[&token]               the issue's metadata; an invalid token: 403
 * POST feedback (name,email,empfaenger,nachricht), dvd (email,token)   kept in getReceived(), {"status":"ok"}
 * POST bookmarks/token ([benutzer,passwort]; none: a device token); GET bookmarks, POST bookmarks/sync (?benutzer&bookmark_token)
 * GET  search?suchbegriff&offset&anzahl[&heft_id...]   {"results": {"trefferliste": [...]}}
 * POST purchase/verify                        always refused (403)
 * GET  video?container&sequenz&hd&signature   {"formats": {"mp4": {"360": {"url"}, "720": {"url"}}}}
 * GET  file/fetch/{asset zip|container zip|pdf}, file/fetch_thumbnail/{image}[?breite],
 *      file/fetch_thumbnail/pdf-epaper/{thumbnail zip}, file/fetch_paneview/{pane zip}
 * GET  online/base, online/stream/{id}, online/content/{id}, online/image/{name}?width,
 *      info/{vor_kauf.html|nach_kauf.html|nach_kauf.pdf}, media/{name}.mp4
 * </pre>
 * JSON and XML answers carry an ETag; a matching If-None-Match gives 304. Errors are
 * {"error": key, "message": text}. Accounts exist only once added with {@link #addAccount}.
 */
public class Backend {
    public static final String BASE_PATH = "/zsdb/4/";

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, List<ObjectNode>> BOOKMARKS = new ConcurrentHashMap<>();
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static Path receivedFile;
    private static int bookmarkIds;

    private final HttpServer server;
    private final Catalog data;

    private record Account(String user, String password, boolean subscriber, Set<String> owned) {
    }

    /** An answer that fails with an HTTP status and an error body. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final String key;

        Refusal(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    private Backend(int port, Path dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new Catalog(dataDir, "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH);
        server.createContext(BASE_PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: a free port) with the data in system property backend.data or stubs/backend/data. */
    public static Backend start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
    }

    public static Backend start(int port, Path dataDir) throws IOException {
        return new Backend(port, dataDir);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "heise.baseUrl": http://127.0.0.1:port/zsdb/4/ */
    public String getBaseUrl() {
        return data.base;
    }

    public static void addAccount(String user, String password, boolean subscriber, String... ownedIssueIds) {
        ACCOUNTS.put(user, new Account(user, password, subscriber, new LinkedHashSet<>(Arrays.asList(ownedIssueIds))));
    }

    /** Forgets accounts, bookmarks, the received requests (list and file) and the request list. */
    public static synchronized void reset() throws IOException {
        ACCOUNTS.clear();
        BOOKMARKS.clear();
        RECEIVED.clear();
        REQUESTS.clear();
        bookmarkIds = 0;
        Files.deleteIfExists(getReceivedFile());
    }

    /** Feedback and DVD-link requests received, one line each ("feedback {...}", "dvd {...}"). */
    public static List<String> getReceived() {
        return new ArrayList<>(RECEIVED);
    }

    /** The bookmarks the server keeps for this user, in their order (copies). */
    public static List<JsonNode> getBookmarks(String user) {
        List<ObjectNode> stored = BOOKMARKS.getOrDefault(user, List.of());
        synchronized (stored) {
            List<JsonNode> copies = new ArrayList<>();
            stored.forEach(b -> copies.add(b.deepCopy()));
            return copies;
        }
    }

    /** The file the received requests are appended to (system property backend.received, else a temp file). */
    public static synchronized Path getReceivedFile() throws IOException {
        if (receivedFile == null) {
            String configured = System.getProperty("backend.received");
            receivedFile = configured != null ? Paths.get(configured)
                    : Files.createTempDirectory("backend").resolve("received.txt");
        }
        return receivedFile;
    }

    /** Every request handled, as "METHOD path?query". */
    public static List<String> getRequests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The token the server gives this account for the issue, or null (the free issue's token when user is null). */
    public String getToken(String user, String issueId) {
        Catalog.Issue issue = data.issues.get(issueId);
        return issue == null ? null : token(issue, user == null ? null : ACCOUNTS.get(user));
    }

    /** The user password of an issue's PDF, as the app's PdfContentActivity.generatePassword computes it. */
    public static String pdfPassword(String issueId, String productId) {
        return Media.pdfPassword(issueId, productId);
    }

    /** Starts the server on the given port (default 0) and prints its base URL; runs until killed. */
    public static void main(String[] args) throws Exception {
        Backend backend = args.length > 1 ? start(Integer.parseInt(args[0]), Paths.get(args[1]))
                : start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.getBaseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------

    private static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawPath().substring(BASE_PATH.length());
            // the file names come as one encoded segment each ("pdf%2Fx.pdf"); '+' stays literal in paths
            path = decode(raw.replace("+", "%2B")).replaceAll("/{2,}", "/");
            body = exchange.getRequestBody().readAllBytes();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        String param(String name, String fallback) {
            String value = param(name);
            return value == null ? fallback : value;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name, ""));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            route(request);
        } catch (Refusal r) {
            ObjectNode error = data.mapper.createObjectNode().put("error", r.key).put("message", r.getMessage());
            send(exchange, r.status, "application/json; charset=utf-8", data.mapper.writeValueAsBytes(error), false);
        } catch (Exception e) {
            e.printStackTrace();
            ObjectNode error = data.mapper.createObjectNode().put("error", "server_error").put("message", String.valueOf(e));
            send(exchange, 500, "application/json; charset=utf-8", data.mapper.writeValueAsBytes(error), false);
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("file/")) {
            files(r, p.substring("file/".length()));
        } else if (p.startsWith("online/")) {
            online(r, p.substring("online/".length()));
        } else if (p.startsWith("info/")) {
            info(r, p.substring("info/".length()));
        } else if (p.startsWith("media/")) {
            video(r, p.substring("media/".length()));
        } else {
            switch (p) {
                case "setup" -> json(r, data.mapper.createObjectNode().set("setup", data.setup));
                case "kiosk" -> json(r, data.mapper.createObjectNode().set("kiosk", kiosk(account(r))));
                case "issues" -> json(r, issues(account(r)));
                case "feed/notifications" -> feed(r, "notifications");
                case "feed/promotion" -> feed(r, "promotions");
                case "metadata" -> json(r, metadata(r));
                case "feedback" -> json(r, receive("feedback", r, data.mapper.createObjectNode(),
                        "name", "email", "empfaenger", "nachricht"));
                case "dvd" -> json(r, dvd(r));
                case "bookmarks/token" -> json(r, data.mapper.createObjectNode()
                        .put("bookmark_token", bookmarkToken(account(r))));
                case "bookmarks" -> json(r, bookmarks(r, false));
                case "bookmarks/sync" -> json(r, bookmarks(r, true));
                case "search" -> json(r, search(r));
                case "purchase/verify" -> throw new Refusal(403, "purchase_not_verified",
                        "Der Kauf konnte nicht bestätigt werden.");
                case "video" -> json(r, videoInfo(r));
                default -> throw new Refusal(404, "not_found", "Unbekannte Anfrage: " + p);
            }
        }
    }

    // ----- accounts and tokens ------------------------------------------------------------------

    /** The account the credentials name; null without credentials; refused for wrong credentials. */
    private static Account account(Request r) {
        String user = r.param("benutzer", "");
        String password = r.param("passwort", "");
        if (user.isEmpty() && password.isEmpty()) {
            return null;
        }
        Account account = ACCOUNTS.get(user);
        if (account == null || !account.password().equals(password)) {
            throw new Refusal(401, "invalid_credentials", "Benutzername oder Passwort ist falsch.");
        }
        return account;
    }

    private static boolean owns(Account account, Catalog.Issue issue) {
        return account != null && (account.owned().contains(issue.id) || account.subscriber() && !issue.isSpecial());
    }

    /** An account's token for the issues it owns; the free issue's token for everyone else. */
    private String token(Catalog.Issue issue, Account account) {
        if (owns(account, issue)) {
            return Media.md5Hex("token|" + account.user() + "|" + issue.id);
        }
        return issue.id.equals(data.freeIssueId()) ? Media.md5Hex("token||" + issue.id) : null;
    }

    private boolean validToken(Catalog.Issue issue, String token) {
        if (token.equals(token(issue, null))) {
            return true;
        }
        for (Account account : ACCOUNTS.values()) {
            if (token.equals(token(issue, account))) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode issueJson(Catalog.Issue issue, Account account) {
        ObjectNode json = issue.json.deepCopy();
        String token = token(issue, account);
        if (token != null) {
            json.put("token", token);
        }
        return json;
    }

    private ObjectNode issues(Account account) {
        ObjectNode answer = data.mapper.createObjectNode();
        answer.put("is_subscriber", account != null && account.subscriber() ? 1 : 0);
        ArrayNode list = answer.putArray("issues");
        data.issues.values().forEach(issue -> list.add(issueJson(issue, account)));
        return answer;
    }

    private ObjectNode kiosk(Account account) {
        ObjectNode kiosk = data.kiosk.deepCopy();
        List<JsonNode> holders = new ArrayList<>();
        kiosk.path("buehne").forEach(holders::add);
        holders.add(kiosk.path("free_issue"));
        holders.add(kiosk.path("highlight_issue"));
        for (JsonNode holder : holders) {
            Catalog.Issue issue = data.issues.get(holder.path("heft_id").asText());
            if (issue != null) {
                ((ObjectNode) holder).set("issue_data", issueJson(issue, account));
            }
        }
        return kiosk;
    }

    private Catalog.Issue issue(String id) {
        Catalog.Issue issue = id == null ? null : data.issues.get(id);
        if (issue == null) {
            throw new Refusal(404, "unknown_issue", "Unbekanntes Heft: " + id);
        }
        return issue;
    }

    private ObjectNode metadata(Request r) {
        Catalog.Issue issue = issue(r.param("heft_id"));
        String token = r.param("token");
        if (token != null && !validToken(issue, token)) {
            throw new Refusal(403, "invalid_token", "Kein Zugriff auf dieses Heft.");
        }
        return issue.meta;
    }

    private void requireToken(Request r, Catalog.Issue issue) {
        String token = r.param("token", "");
        if (!validToken(issue, token)) {
            throw new Refusal(403, "invalid_token", "Kein Zugriff auf dieses Heft.");
        }
    }

    // ----- received requests, bookmarks, search, video -----------------------------------------

    /** Keeps the named form fields (each required, but the recipient and the name) in getReceived() and the received file. */
    private ObjectNode receive(String kind, Request r, ObjectNode entry, String... fields) throws IOException {
        for (String field : fields) {
            String value = r.param(field, "");
            if (value.isEmpty() && !field.equals("empfaenger") && !field.equals("name")) {
                throw new Refusal(400, "missing_field", "Feld fehlt: " + field);
            }
            entry.put(field, value);
        }
        String line = kind + " " + data.mapper.writeValueAsString(entry);
        RECEIVED.add(line);
        Files.writeString(getReceivedFile(), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return data.mapper.createObjectNode().put("status", "ok");
    }

    /** The DVD link goes to issues the token opens. */
    private ObjectNode dvd(Request r) throws IOException {
        String token = r.param("token", "");
        Catalog.Issue issue = data.issues.values().stream().filter(i -> validToken(i, token)).findFirst()
                .orElseThrow(() -> new Refusal(403, "invalid_token", "Kein Zugriff auf dieses Heft."));
        return receive("dvd", r, data.mapper.createObjectNode().put("heft_id", issue.id), "email", "token");
    }

    /** Without credentials: the token for bookmarks kept on the device only (no account to sync with). */
    private static String bookmarkToken(Account account) {
        return Media.md5Hex(account == null ? "bookmarks||" : "bookmarks|" + account.user() + "|" + account.password());
    }

    private ObjectNode bookmarks(Request r, boolean sync) throws IOException {
        Account account = ACCOUNTS.get(r.param("benutzer", ""));
        if (account == null || !bookmarkToken(account).equals(r.param("bookmark_token"))) {
            throw new Refusal(401, "invalid_bookmark_token", "Das Lesezeichen-Token ist ungültig.");
        }
        List<ObjectNode> stored = BOOKMARKS.computeIfAbsent(account.user(), u -> new ArrayList<>());
        synchronized (stored) {
            if (sync) {
                for (JsonNode in : data.mapper.readTree(r.body)) {
                    String id = in.path("id").asText("");
                    stored.removeIf(b -> !id.isEmpty() && b.path("id").asText().equals(id));
                    if ("deleted".equals(in.path("status").asText(null))) {
                        continue;
                    }
                    ObjectNode bookmark = data.mapper.createObjectNode();
                    bookmark.put("id", id.isEmpty() ? "b" + nextBookmarkId() : id);
                    for (String field : List.of("heft_id", "kommentar", "zeitstempel", "container_id", "seite")) {
                        bookmark.set(field, in.path(field).isMissingNode() ? null : in.get(field));
                    }
                    data.describeBookmark(bookmark);
                    stored.add(bookmark);
                }
            }
            ObjectNode answer = data.mapper.createObjectNode();
            answer.putArray("bookmarks").addAll(stored);
            return answer.deepCopy();
        }
    }

    private static synchronized int nextBookmarkId() {
        return ++bookmarkIds;
    }

    private ObjectNode search(Request r) {
        List<String> ids = r.params.getOrDefault("heft_id", List.of());
        ArrayNode hits = data.search(r.param("suchbegriff", ""), ids, Math.max(0, r.intParam("offset", 0)),
                Math.max(0, r.intParam("anzahl", 15)));
        ObjectNode answer = data.mapper.createObjectNode();
        answer.putObject("results").set("trefferliste", hits);
        return answer;
    }

    private ObjectNode videoInfo(Request r) {
        JsonNode video = data.video(r.param("container", ""), r.param("sequenz", ""));
        if (video == null) {
            throw new Refusal(404, "unknown_video", "Unbekanntes Video.");
        }
        if (!video.path("signature").asText().equals(r.param("signature"))) {
            throw new Refusal(403, "invalid_signature", "Ungültige Signatur.");
        }
        String name = video.path("container").asText() + "_" + video.path("sequenz").asText();
        ObjectNode answer = data.mapper.createObjectNode();
        ObjectNode mp4 = answer.putObject("formats").putObject("mp4");
        mp4.putObject("360").put("url", data.base + "media/" + name + "_360.mp4");
        if (r.intParam("hd", 0) == 1 && video.path("hd").asInt() == 1) {
            mp4.putObject("720").put("url", data.base + "media/" + name + "_720.mp4");
        }
        return answer;
    }

    /** media/{container}_{sequence}_{360|720}.mp4: as many bytes as the metadata gives for that size. */
    private void video(Request r, String name) throws IOException {
        int cut = name.lastIndexOf('_');
        int seq = name.lastIndexOf('_', cut - 1);
        JsonNode video = cut < 0 || seq < 0 ? null : data.video(name.substring(0, seq), name.substring(seq + 1, cut));
        String resolution = name.substring(cut + 1).replace(".mp4", "");
        if (video == null || !video.has("groesse" + resolution + "p")) {
            throw new Refusal(404, "not_found", "Unbekanntes Video: " + name);
        }
        byte[] bytes = new byte[Math.max(32, video.path("groesse" + resolution + "p").asInt())];
        byte[] head = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, bytes, 0, head.length);
        send(r.exchange, 200, "video/mp4", bytes, false);
    }

    // ----- feeds and online content --------------------------------------------------------------

    private void feed(Request r, String kind) throws IOException {
        String reader = r.param("lesertyp", "einzelheft");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>\n");
        for (JsonNode entry : data.feeds.path(kind)) {
            String target = entry.path("lesertyp").asText("all");
            if (!target.equals("all") && !target.equals(reader)) {
                continue;
            }
            xml.append("  <entry>\n");
            entry.fields().forEachRemaining(field -> {
                if (!field.getKey().equals("lesertyp")) {
                    xml.append("    <").append(field.getKey()).append('>').append(escape(field.getValue().asText()))
                            .append("</").append(field.getKey()).append(">\n");
                }
            });
            xml.append("  </entry>\n");
        }
        xml.append("</feed>\n");
        send(r.exchange, 200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8), true);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void online(Request r, String rest) throws IOException {
        if (rest.equals("base")) {
            ObjectNode base = data.mapper.createObjectNode().put("id", data.news.path("id").asText());
            ArrayNode streams = data.mapper.createArrayNode();
            for (JsonNode s : data.news.path("streams")) {
                streams.addObject().put("id", s.path("id").asText()).put("title", s.path("title").asText())
                        .putObject("link").put("url", data.base + "online/stream/" + s.path("id").asText());
            }
            base.set("link", streams.path(0).path("link"));
            base.set("streams", streams);
            json(r, base);
        } else if (rest.startsWith("stream/")) {
            json(r, streamPage(rest.substring("stream/".length())));
        } else if (rest.startsWith("content/")) {
            Path file = data.dir.resolve("news").resolve(Catalog.lastSegment(rest) + ".html");
            if (!Files.isRegularFile(file)) {
                throw new Refusal(404, "not_found", "Unbekannte Seite: " + rest);
            }
            String html = data.text(file);
            ObjectNode content = data.mapper.createObjectNode();
            content.putObject("content").put("title", between(html, "<title>", "</title>"))
                    .put("html", between(html, "<body>", "</body>").trim());
            json(r, content);
        } else if (rest.startsWith("image/") && data.images.contains(Catalog.lastSegment(rest))) {
            // news images keep the aspect ratio their entry gives
            int width = r.intParam("width", 600);
            JsonNode size = data.news.findParents("name").stream()
                    .filter(n -> n.path("name").asText().equals(Catalog.lastSegment(rest))).findFirst().orElse(null);
            int height = size == null ? width * 3 / 4 : width * size.path("height").asInt(3) / Math.max(1, size.path("width").asInt(4));
            send(r.exchange, 200, contentType(rest), Media.image(rest, width, height), false);
        } else {
            throw new Refusal(404, "not_found", "Unbekannte Seite: " + rest);
        }
    }

    private ObjectNode streamPage(String id) {
        for (JsonNode s : data.news.path("streams")) {
            if (!s.path("id").asText().equals(id)) {
                continue;
            }
            ObjectNode page = data.mapper.createObjectNode();
            ObjectNode stream = page.putArray("streams").addObject();
            stream.put("id", id).put("title", s.path("title").asText());
            ArrayNode entries = stream.putArray("stream");
            for (JsonNode e : s.path("entries")) {
                ObjectNode entry = entries.addObject();
                entry.put("kicker", e.path("kicker").asText()).put("title", e.path("title").asText())
                        .put("text", e.path("text").asText()).put("plus", e.path("plus").asBoolean());
                if (e.has("image")) {
                    entry.putObject("image").put("url", data.base + "online/image/" + e.path("image").path("name").asText())
                            .put("width", e.path("image").path("width").asInt())
                            .put("height", e.path("image").path("height").asInt());
                }
                // the entries' articles are on the publisher's web site, outside the app
                entry.putObject("link").put("url", "https://www.publisher.example/news/" + e.path("id").asText());
            }
            return page;
        }
        throw new Refusal(404, "not_found", "Unbekannter Stream: " + id);
    }

    private static String between(String text, String open, String close) {
        int from = text.indexOf(open);
        int to = text.indexOf(close, from + 1);
        return from < 0 || to < 0 ? "" : text.substring(from + open.length(), to);
    }

    private void info(Request r, String name) throws IOException {
        if (name.equals("nach_kauf.pdf")) {
            send(r.exchange, 200, "application/pdf", Media.pdf(List.of(
                    "Hinweise zu Ihrem Kauf\n\nDas Heft steht unter \"Meine Hefte\" bereit.\nDie PDF-Ausgabe ist mit einem Passwort\ngeschützt, das die App kennt."),
                    null), false);
            return;
        }
        Path file = data.dir.resolve("info").resolve(Catalog.lastSegment(name));
        if (!Files.isRegularFile(file)) {
            throw new Refusal(404, "not_found", "Unbekannte Datei: " + name);
        }
        send(r.exchange, 200, "text/html; charset=utf-8", data.text(file).getBytes(StandardCharsets.UTF_8), false);
    }

    // ----- file fetches ---------------------------------------------------------------------------

    private void files(Request r, String rest) throws Exception {
        if (rest.startsWith("fetch_thumbnail/pdf-epaper/")) {
            Catalog.Issue issue = fileIssue("thumbnails", rest.substring("fetch_thumbnail/pdf-epaper/".length()));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (JsonNode page : issue.meta.path("pages")) {
                String name = Catalog.lastSegment(page.path("dateiPdfEpaper").path("name").asText()).replace(".pdf", ".jpg");
                entries.put(name, Media.image(issue.id + "/" + name, r.intParam("breite", 400)));
            }
            send(r.exchange, 200, "application/zip", Media.zip(entries), false);
        } else if (rest.startsWith("fetch_thumbnail/")) {
            String name = rest.substring("fetch_thumbnail/".length());
            if (!data.images.contains(Catalog.lastSegment(name))) {
                throw new Refusal(404, "not_found", "Unbekanntes Bild: " + name);
            }
            send(r.exchange, 200, contentType(name), Media.image(name, r.intParam("breite", 300)), false);
        } else if (rest.startsWith("fetch_paneview/")) {
            Catalog.Issue issue = fileIssue("paneviews", rest.substring("fetch_paneview/".length()));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (JsonNode c : issue.meta.path("containers")) {
                String name = Catalog.lastSegment(c.path("paneview").path("datei").asText());
                entries.put(name, Media.image(issue.id + "/pane/" + name, 600));
            }
            send(r.exchange, 200, "application/zip", Media.zip(entries), false);
        } else if (rest.startsWith("fetch/")) {
            fetch(r, rest.substring("fetch/".length()));
        } else {
            throw new Refusal(404, "not_found", "Unbekannte Datei: " + rest);
        }
    }

    private Catalog.Issue fileIssue(String section, String file) {
        Catalog.Issue issue = data.issueByField(section, "datei", file);
        if (issue == null) {
            throw new Refusal(404, "not_found", "Unbekannte Datei: " + file);
        }
        return issue;
    }

    /** fetch/: a setup asset zip, a container's HTML zip or an issue's PDF. */
    private void fetch(Request r, String file) throws Exception {
        for (JsonNode asset : data.setup.path("assetfiles")) {
            if (asset.path("file").asText().equals(file)) {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                try (var paths = Files.list(data.dir.resolve("assets").resolve(asset.path("id").asText()))) {
                    for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                        entries.put(p.getFileName().toString(), Files.readAllBytes(p));
                    }
                }
                send(r.exchange, 200, "application/zip", Media.zip(entries), false);
                return;
            }
        }
        Object[] found = data.containerByFile(file);
        if (found != null) {
            Catalog.Issue issue = (Catalog.Issue) found[0];
            JsonNode container = (JsonNode) found[1];
            requireToken(r, issue);
            boolean encrypted = container.path("verschluesselt").asInt() == 1;
            String udid = r.param("udid", "");
            if (encrypted && udid.length() < 24) {
                throw new Refusal(400, "invalid_udid", "Geräte-ID fehlt oder ist zu kurz.");
            }
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (Map.Entry<String, String> f : issue.html.get(container.path("id").asText()).entrySet()) {
                entries.put(f.getKey(), encrypted && f.getKey().endsWith(".html")
                        ? Media.encrypt(udid, f.getKey(), f.getValue()) : f.getValue().getBytes(StandardCharsets.UTF_8));
                for (String image : data.images) {
                    if (f.getValue().contains(image)) {
                        entries.put(image, Media.image(issue.id + "/" + image, 800));
                    }
                }
            }
            send(r.exchange, 200, "application/zip", Media.zip(entries), false);
            return;
        }
        Catalog.Issue issue = data.issueByField(null, "pdf_datei", file);
        if (issue == null) {
            throw new Refusal(404, "not_found", "Unbekannte Datei: " + file);
        }
        requireToken(r, issue);
        List<String> pages = new ArrayList<>();
        for (JsonNode page : issue.meta.path("pages")) {
            ObjectNode c = issue.container(page.path("container_id").asText());
            pages.add(issue.json.path("langtitel").asText() + "\n\n" + (c != null ? c.path("titel").asText() : "")
                    + "\n\nSeite " + page.path("seite").asInt());
        }
        send(r.exchange, 200, "application/pdf",
                Media.pdf(pages, Media.pdfPassword(issue.id, issue.json.path("produkt_id").asText())), false);
    }

    // ----- answers ------------------------------------------------------------------------------

    private static String contentType(String name) {
        return name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private void json(Request r, JsonNode answer) throws IOException {
        send(r.exchange, 200, "application/json; charset=utf-8", data.mapper.writeValueAsBytes(answer), true);
    }

    /** With etag: an ETag from the body; an If-None-Match naming it gives 304 without a body. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean etag) throws IOException {
        if (etag) {
            String tag = "\"" + Media.md5Hex(body) + "\"";
            exchange.getResponseHeaders().set("ETag", tag);
            if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
