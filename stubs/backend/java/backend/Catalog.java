// Backend stand-in: reads stubs/backend/data (issues, kiosk, setup, feeds, news) and answers questions about it.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Catalog {
    private static final Pattern IMAGE_NAME = Pattern.compile("([A-Za-z0-9_.-]+\\.(?:jpg|jpeg|png))\\b");

    final ObjectMapper mapper = new ObjectMapper();
    final Path dir;
    final String base;
    final ObjectNode setup;
    final ObjectNode kiosk;
    final ObjectNode feeds;
    final ObjectNode news;
    /** Newest first (by evt). */
    final Map<String, Issue> issues = new LinkedHashMap<>();
    /** Every image file name the data mentions; fetch_thumbnail serves these. */
    final Set<String> images = new LinkedHashSet<>();

    static final class Issue {
        String id;
        ObjectNode json;
        ObjectNode meta;
        /** Container id -> (file name in the container zip -> text). */
        final Map<String, Map<String, String>> html = new LinkedHashMap<>();

        boolean isSpecial() {
            return json.path("sonderheft").asInt() == 1;
        }

        ObjectNode container(String containerId) {
            for (JsonNode c : meta.path("containers")) {
                if (c.path("id").asText().equals(containerId)) {
                    return (ObjectNode) c;
                }
            }
            return null;
        }

        ObjectNode article(String articleId) {
            for (JsonNode a : meta.path("articles")) {
                if (a.path("id").asText().equals(articleId)) {
                    return (ObjectNode) a;
                }
            }
            return null;
        }
    }

    Catalog(Path dir, String base) throws IOException {
        this.dir = dir;
        this.base = base;
        setup = (ObjectNode) read(dir.resolve("setup.json"));
        kiosk = (ObjectNode) read(dir.resolve("kiosk.json"));
        feeds = (ObjectNode) read(dir.resolve("feeds.json"));
        news = (ObjectNode) read(dir.resolve("news.json"));
        List<Issue> list = new ArrayList<>();
        try (Stream<Path> paths = Files.list(dir.resolve("issues"))) {
            for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                Issue issue = new Issue();
                issue.json = (ObjectNode) read(p.resolve("issue.json"));
                issue.id = issue.json.path("id").asText();
                issue.meta = (ObjectNode) read(p.resolve("meta.json"));
                issue.meta.put("heft_id", issue.id);
                for (JsonNode c : issue.meta.path("containers")) {
                    String cid = c.path("id").asText();
                    Map<String, String> files = new LinkedHashMap<>();
                    try (Stream<Path> htmlFiles = Files.list(p.resolve("html").resolve(cid))) {
                        for (Path f : (Iterable<Path>) htmlFiles.sorted()::iterator) {
                            String name = f.getFileName().toString();
                            // index.html becomes the name the app looks for: the id left-padded with '0' to 12
                            files.put(name.equals("index.html") ? "0".repeat(12 - cid.length()) + cid + ".html" : name,
                                    text(f));
                        }
                    }
                    issue.html.put(cid, files);
                    files.values().forEach(this::collectImages);
                }
                collectImages(issue.json.toString() + issue.meta);
                list.add(issue);
            }
        }
        list.sort(Comparator.comparing((Issue i) -> i.json.path("evt").asText()).reversed());
        list.forEach(i -> issues.put(i.id, i));
        collectImages(kiosk.toString() + feeds + news);
    }

    String text(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${base}", base);
    }

    private JsonNode read(Path file) throws IOException {
        JsonNode node = mapper.readTree(text(file));
        strip(node);
        return node;
    }

    /** Drops the "_comment" keys that mark the data files as stand-in data. */
    private static void strip(JsonNode node) {
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove("_comment");
        }
        node.forEach(Catalog::strip);
    }

    private void collectImages(String text) {
        Matcher m = IMAGE_NAME.matcher(text);
        while (m.find()) {
            images.add(m.group(1));
        }
    }

    String freeIssueId() {
        return kiosk.path("free_issue").path("heft_id").asText(null);
    }

    Issue issueByField(String section, String field, String value) {
        for (Issue issue : issues.values()) {
            JsonNode node = section == null ? issue.json : issue.meta.path(section);
            if (value.equals(node.path(field).asText(null))) {
                return issue;
            }
        }
        return null;
    }

    /** [issue, container] for a container zip name, or null. */
    Object[] containerByFile(String file) {
        for (Issue issue : issues.values()) {
            for (JsonNode c : issue.meta.path("containers")) {
                if (file.equals(c.path("datei").asText())) {
                    return new Object[] {issue, c};
                }
            }
        }
        return null;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Text of a container's HTML files without tags, for the search. */
    private static String plain(Map<String, String> files) {
        StringBuilder sb = new StringBuilder();
        for (String html : files.values()) {
            sb.append(html.replaceAll("(?s)<!--.*?-->", " ").replaceAll("(?s)<title>.*?</title>", " ")
                    .replaceAll("<[^>]*>", " ")).append(' ');
        }
        return sb.toString().replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /**
     * Case-insensitive full-text search over the containers' titles and article text: a container
     * matches when it holds every word of the query. Issues newest first, containers in order.
     */
    ArrayNode search(String query, List<String> issueIds, int offset, int count) {
        ArrayNode hits = mapper.createArrayNode();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (words[0].isEmpty()) {
            return hits;
        }
        int found = 0;
        for (Issue issue : issues.values()) {
            if (!issueIds.isEmpty() && !issueIds.contains(issue.id)) {
                continue;
            }
            for (JsonNode c : issue.meta.path("containers")) {
                String title = c.path("titel").asText();
                String text = plain(issue.html.get(c.path("id").asText()));
                String haystack = (title + " " + text).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    all &= haystack.contains(w);
                }
                if (!all || found++ < offset || hits.size() >= count) {
                    continue;
                }
                int at = Math.max(0, text.toLowerCase(Locale.ROOT).indexOf(words[0]));
                int from = Math.max(0, at - 60);
                int to = Math.min(text.length(), at + words[0].length() + 100);
                ObjectNode hit = hits.addObject();
                hit.put("titel", title);
                hit.put("auszug", (from > 0 ? "…" : "") + text.substring(from, to) + (to < text.length() ? "…" : ""));
                hit.put("heft_id", issue.id);
                hit.put("container_id", c.path("id").asText());
                hit.put("seite", c.path("seite").asInt());
            }
        }
        return hits;
    }

    /** Fills the server-side bookmark fields (rubrik, rubrikschlagwort, titel, untertitel) from the issue data. */
    void describeBookmark(ObjectNode bookmark) {
        Issue issue = issues.get(bookmark.path("heft_id").asText());
        if (issue == null) {
            return;
        }
        String containerId = bookmark.path("container_id").asText("");
        if (containerId.isEmpty()) {
            for (JsonNode p : issue.meta.path("pages")) {
                if (p.path("seite").asText().equals(bookmark.path("seite").asText())) {
                    containerId = p.path("container_id").asText();
                }
            }
        }
        ObjectNode container = issue.container(containerId);
        if (container == null) {
            bookmark.put("titel", issue.json.path("langtitel").asText());
            return;
        }
        ObjectNode article = issue.article(container.path("html_artikels").path(0).path("id").asText());
        bookmark.put("rubrik", container.path("heftrubrik").path("titel").asText());
        bookmark.put("rubrikschlagwort", container.path("rubrikschlagwort").asText());
        bookmark.put("titel", article != null ? article.path("titel").asText() : container.path("titel").asText());
        bookmark.put("untertitel", article != null ? article.path("untertitel").asText() : issue.json.path("titel").asText());
    }

    /** The video of the issues with this container name and sequence, or null. */
    JsonNode video(String container, String sequence) {
        for (Issue issue : issues.values()) {
            for (JsonNode v : issue.meta.path("videos")) {
                if (v.path("container").asText().equals(container) && v.path("sequenz").asText().equals(sequence)) {
                    return v;
                }
            }
        }
        return null;
    }
}
