/*
 * Stand-in for the magazine backend that com.alvavex.fulfillmentkit.BackendService talks to, and for
 * the host of its issue archives. A small HTTP server on 127.0.0.1:18080 (the service_plus_url
 * resource) that computes each answer from its data files in stubs/backend/: config.json,
 * catalogue.json (issues, subscription products, folders, categories, banners) and accounts.json
 * (what each session token owns). Store purchases are verified as unpaid (paid() answers false; only a
 * test's subclass answers otherwise). The archive of each folder
 * stubs/backend/issues/<name>/ is served at /archives/<name>.zip, packed on the fly, with Range support,
 * and at /<version>/issues/<id>/content for the issue whose content_url names it. The covers that
 * config.json's image URL templates name, /images/<issues|subscriptions|folders>/..., are the plain
 * placeholders images/<kind>.png, one solid colour a kind.
 */
package com.alvavex.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Requests reach handle through one context on a cached thread pool, where any thrown exception
 * becomes a bare 500 and the exchange is always closed; start and stop share one running instance
 * in a static field under the class lock, and bind retries for up to 600 tries 200 ms apart while
 * the port is taken. Before any route, handle sends archives, feeds and images to their own
 * methods; every other request rereads catalogue.json and accounts.json, so a changed data file
 * applies to the next request. The User-Agent of each request that carries a session token keys
 * that token in sessions, which check_access reads later. library merges owned entitlements, the
 * issue ids of the account's active subscriptions and the expiring products into one ordered set,
 * and lists as unmapped the issues in no folder or sub-folder. Each archive is zipped again in
 * memory per request, with entries sorted and one fixed time, so a Range request and a later full
 * or resumed fetch see the same bytes.
 */
public class BackendStandIn {
    public static final int PORT = 18080;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static BackendStandIn running;

    /** What the app reported: device registrations, finished downloads, purchases, cancellations. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final File dir;
    private final HttpServer server;
    /** The session token each client (told apart by its user agent) last presented. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Starts the server and makes it the running one. */
    protected BackendStandIn() throws IOException {
        dir = new File("stubs/backend");
        server = bind();
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, null);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        synchronized (BackendStandIn.class) {
            running = this;
        }
    }

    /** Whether store purchase verification answers paid: this user has not paid. */
    protected boolean paid() {
        return false;
    }

    /** Waits while another build on this machine holds the port. */
    private static HttpServer bind() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized BackendStandIn start() throws IOException {
        return running != null ? running : new BackendStandIn();
    }

    /** Stops this server if it is the running one. */
    public void stop() {
        synchronized (BackendStandIn.class) {
            if (running == this) {
                server.stop(0);
                running = null;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getRawPath().substring(1).split("/");
        if (parts[0].equals("archives")) {
            archive(ex, parts);
            return;
        }
        if (parts[0].equals("feeds")) {
            feed(ex, parts);
            return;
        }
        if (parts[0].equals("images")) {
            image(ex, parts);
            return;
        }
        // parts[0] is the API version (brand_api_version); parts[2] on are the route's parameters.
        String route = parts.length < 2 ? "" : parts[1];
        String sub = parts.length < 3 ? "" : parts[2];
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String token = query.get("session_token");
        String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
        if (token != null) {
            sessions.put(agent, token);
        }
        JsonObject catalogue = read("catalogue.json").getAsJsonObject();
        JsonObject accounts = read("accounts.json").getAsJsonObject();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        switch (ex.getRequestMethod() + " " + route) {
            case "GET config":
                if (sub.isEmpty()) {
                    send(ex, 200, read("config.json"));
                } else if (sub.equals("check_access")) {
                    // Revoked when this client's last session token is unknown or marked revoked.
                    String last = sessions.get(agent);
                    JsonObject account = last == null ? null : accounts.getAsJsonObject(last);
                    JsonObject access = new JsonObject();
                    access.addProperty("access_revoked", last != null && (account == null || flag(account, "access_revoked")));
                    send(ex, 200, access);
                } else {
                    send(ex, 404, null);
                }
                break;
            case "GET library":
                send(ex, 200, library(catalogue, token == null ? null : accounts.getAsJsonObject(token)));
                break;
            case "GET folders":
            case "GET categories":
                JsonObject answer = new JsonObject();
                answer.add(route, catalogue.get(route));
                send(ex, 200, answer);
                break;
            case "GET issues":
                if (parts.length == 4 && parts[3].equals("content")) {
                    // issues/{issue_id}/content: the archive at the issue's content_url
                    JsonObject item = byId(catalogue.getAsJsonArray("issues"), sub);
                    String url = item == null ? "" : item.get("content_url").getAsString();
                    archive(ex, new String[] {"archives", url.substring(url.lastIndexOf('/') + 1)});
                    break;
                }
                // fall through: the issues asked by their ids
            case "GET subscription_products":
                // The products of the ids asked that the catalogue has; none of them: 404.
                JsonArray found = new JsonArray();
                for (String id : sub.split(",")) {
                    JsonObject item = byId(catalogue.getAsJsonArray(route.equals("issues") ? "issues" : "subscriptions"), id);
                    if (item != null) {
                        found.add(item);
                    }
                }
                send(ex, found.size() == 0 ? 404 : 200, found.size() == 0 ? null : found);
                break;
            case "GET my_account":
                send(ex, token != null && accounts.has(token) ? 200 : 401, null);
                break;
            case "POST purchases":
                if (sub.equals("delete")) {
                    // Cancels a subscription product the catalogue knows by its Google id.
                    String sku = body.has("google_subscription_id") ? body.get("google_subscription_id").getAsString() : "";
                    boolean known = false;
                    for (JsonElement subscription : catalogue.getAsJsonArray("subscriptions")) {
                        known |= sku.equals(identifier(subscription.getAsJsonObject(), "google"));
                    }
                    if (known) {
                        received.add("cancel " + sku);
                    }
                    send(ex, known ? 200 : 404, null);
                    break;
                }
                // fall through: a store purchase to verify
            case "POST markets":
                received.add("purchase " + ex.getRequestURI().getPath() + " " + body);
                send(ex, paid() ? 201 : 402, null);
                break;
            case "POST issues":
                // issues/{issue_id}/mibs/{mib_id}/download_complete, for an issue of the catalogue
                JsonObject issue = byId(catalogue.getAsJsonArray("issues"), sub);
                boolean complete = parts.length == 6 && parts[3].equals("mibs") && parts[5].equals("download_complete")
                        && issue != null && issue.get("mib_id").getAsString().equals(parts[4]);
                if (complete) {
                    received.add("download_complete " + sub + "/" + parts[4] + " " + token);
                }
                send(ex, complete ? 200 : 404, null);
                break;
            case "PUT device":
                boolean registered = body.has("registration_id");
                if (registered) {
                    received.add("device " + body.get("registration_id").getAsString());
                }
                send(ex, registered ? 200 : 400, null);
                break;
            default:
                send(ex, 404, null);
        }
    }

    /** The library as the given account (null: none) sees it. */
    private JsonObject library(JsonObject catalogue, JsonObject account) {
        JsonArray issues = new JsonArray();
        for (JsonElement issue : catalogue.getAsJsonArray("issues")) {
            issues.add(issue.getAsJsonObject().get("id"));
        }
        JsonArray subscriptions = new JsonArray();
        for (JsonElement subscription : catalogue.getAsJsonArray("subscriptions")) {
            subscriptions.add(subscription.getAsJsonObject().get("id"));
        }
        // Owned issues, the issues of active subscriptions, and expiring products (the app drops
        // those whose date has passed).
        Set<JsonElement> owned = new LinkedHashSet<>();
        JsonArray active = new JsonArray();
        JsonArray expiring = new JsonArray();
        if (account != null) {
            account.getAsJsonArray("entitlements").forEach(owned::add);
            active = account.getAsJsonArray("active_subscription_products");
            for (JsonElement product : active) {
                JsonObject subscription = byId(catalogue.getAsJsonArray("subscriptions"), product.getAsJsonObject().get("id").getAsString());
                if (subscription != null) {
                    subscription.getAsJsonArray("issue_ids").forEach(owned::add);
                }
            }
            expiring = account.getAsJsonArray("expired_products");
            for (JsonElement product : expiring) {
                owned.add(product.getAsJsonObject().get("issue_id"));
            }
        }
        JsonArray entitlements = new JsonArray();
        owned.forEach(entitlements::add);
        Set<JsonElement> inFolders = new LinkedHashSet<>();
        collectIssueIds(catalogue.getAsJsonArray("folders"), inFolders);
        JsonArray unmapped = new JsonArray();
        for (JsonElement id : issues) {
            if (!inFolders.contains(id)) {
                unmapped.add(id);
            }
        }
        JsonObject categories = new JsonObject();
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            categories.add(category.getAsJsonObject().get("name").getAsString(), category.getAsJsonObject().get("issue_ids"));
        }
        JsonObject library = catalogue.getAsJsonObject("library").deepCopy();
        library.add("available_issues", issues);
        library.add("available_subscription_products", subscriptions);
        library.add("entitlements", entitlements);
        library.add("active_subscription_products", active);
        library.add("expired_products", expiring);
        library.add("unmapped_issue_ids", unmapped);
        library.add("categories", categories);
        return library;
    }

    private static void collectIssueIds(JsonArray folders, Set<JsonElement> ids) {
        if (folders == null) {
            return;
        }
        for (JsonElement folder : folders) {
            JsonArray issueIds = folder.getAsJsonObject().getAsJsonArray("issue_ids");
            if (issueIds != null) {
                issueIds.forEach(ids::add);
            }
            collectIssueIds(folder.getAsJsonObject().getAsJsonArray("sub_folders"), ids);
        }
    }

    /** /feeds/<name>.xml: the RSS feed feeds/<name>.xml as it is. */
    private void feed(HttpExchange ex, String[] parts) throws IOException {
        File file = parts.length == 2 && parts[1].endsWith(".xml") && !parts[1].startsWith(".")
                ? new File(dir, "feeds/" + parts[1]) : null;
        file(ex, file, "application/rss+xml");
    }

    /** /images/<issues|subscriptions|folders>/<id>/<size>: the placeholder of that kind, images/<kind>.png. */
    private void image(HttpExchange ex, String[] parts) throws IOException {
        File file = parts.length > 1 && parts[1].matches("issues|subscriptions|folders")
                ? new File(dir, "images/" + parts[1] + ".png") : null;
        file(ex, file, "image/png");
    }

    /** The file as it is, or 404 when there is none. */
    private void file(HttpExchange ex, File file, String type) throws IOException {
        if (file == null || !file.isFile()) {
            send(ex, 404, null);
            return;
        }
        byte[] out = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }

    /** /archives/<name>.zip: the folder issues/<name>/ as a zip, whole or by Range. */
    private void archive(HttpExchange ex, String[] parts) throws IOException {
        File folder = parts.length == 2 && parts[1].endsWith(".zip") && !parts[1].startsWith(".")
                ? new File(dir, "issues/" + parts[1].substring(0, parts[1].length() - 4)) : null;
        if (folder == null || !folder.isDirectory()) {
            send(ex, 404, null);
            return;
        }
        byte[] zip = zip(folder.toPath());
        long start = 0;
        long end = zip.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && m.group(1).isEmpty() && !m.group(2).isEmpty()) {
                start = Math.max(0, zip.length - Long.parseLong(m.group(2)));
            } else if (m.matches() && !m.group(1).isEmpty()) {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            } else {
                start = zip.length;
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                send(ex, 416, null);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + zip.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, end - start + 1);
        ex.getResponseBody().write(zip, (int) start, (int) (end - start + 1));
    }

    /** Packs the folder the same way every time: entries sorted by path, one fixed time stamp. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
                boolean directory = Files.isDirectory(path);
                ZipEntry entry = new ZipEntry(directory ? name + "/" : name);
                entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                if (!directory) {
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String identifier(JsonObject product, String store) {
        JsonObject identifiers = product.getAsJsonObject("product_identifiers");
        return identifiers == null || !identifiers.has(store) ? null : identifiers.get(store).getAsString();
    }

    private static boolean flag(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Sends the JSON (null: no body); "{base}" in it becomes this server's address as the client reached it. */
    private void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        byte[] out = json.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }
}
