// Replacement for the applet store (the applet runtime's server), on 127.0.0.1: it answers applet
// info by id and type, serves applet and framework packages as zip files made from its data folder
// (stubs/appletstore/data), refuses every SDK-key verification and licence request, hands out its
// report settings (data/report.json), stores the applet events it is sent, and records every request.
// An applet's gray release (its folder gray/, with a grayRule in its info.json) goes to the starts
// whose device facts match the rule.
package stubs.appletstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppletStore {

    /** One request as sent: its path and its JSON body (empty for downloads). */
    public static final class Request {
        public final String path;
        public final JsonObject body;

        Request(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final HttpServer http;
    private final Path dir;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());

    private AppletStore(int port, Path dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the store on 127.0.0.1:port with the applets in stubs/appletstore/data. */
    public static AppletStore start(int port) {
        try {
            return new AppletStore(port, Paths.get(System.getProperty("stubs.dir", "stubs"), "appletstore", "data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the store on 127.0.0.1:port with the applets in dir (a copy of the data folder a test publishes to). */
    public static AppletStore start(int port, Path dir) {
        try {
            return new AppletStore(port, dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests sent so far, in order. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The applets' events uploaded so far (each as sent: id, type, timestamp, event), in order. */
    public List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
        start(port);
        System.out.println("Applet store on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            requests.add(new Request(path, body));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("runtime/applet/package/")) {
                String appId = path.substring("runtime/applet/package/".length()).replaceAll("\\.zip$", "");
                boolean gray = appId.endsWith("-gray");
                appId = appId.replaceAll("-gray$", "");
                Path folder = gray ? dir.resolve("applets").resolve(appId).resolve("gray") : dir.resolve("applets").resolve(appId);
                if (!isApplet(folder)) {
                    reply(ex, 404, error("FS404", "no such applet: " + appId));
                } else {
                    send(ex, 200, "application/zip", zip(folder));
                }
            } else if (path.startsWith("runtime/framework/package/")) {
                send(ex, 200, "application/zip", zip(dir.resolve("framework")));
            } else if (path.endsWith("runtime/sdk/verify")) {
                reply(ex, 403, error("FS10000", "The SDK key is not accepted by this store"));
            } else if (path.endsWith("runtime/license")) {
                reply(ex, 403, error("FS10001", "No licence is granted for this SDK"));
            } else if (path.endsWith("runtime/applet/info")) {
                String appId = str(body, "appId");
                Path folder = dir.resolve("applets").resolve(appId);
                if (appId.isEmpty() || !isApplet(folder)) {
                    reply(ex, 404, error("FS404", "no such applet: " + appId));
                } else if (inGray(folder.resolve("gray"), body)) {
                    JsonObject info = appletInfo(folder.resolve("gray"), appId, str(body, "appType"), base);
                    info.addProperty("url", base + "runtime/applet/package/" + appId + "-gray.zip");
                    info.addProperty("inGrayRelease", true);
                    reply(ex, 200, data(info));
                } else {
                    reply(ex, 200, data(appletInfo(folder, appId, str(body, "appType"), base)));
                }
            } else if (path.endsWith("runtime/report/config")) {
                reply(ex, 200, data(JsonParser.parseString(Files.readString(dir.resolve("report.json")))));
            } else if (path.endsWith("runtime/report/events")) {
                body.getAsJsonArray("events").forEach(e -> events.add(e.getAsJsonObject()));
                reply(ex, 200, data(new JsonObject()));
            } else if (path.endsWith("runtime/framework/info")) {
                reply(ex, 200, data(frameworkInfo(base)));
            } else {
                reply(ex, 404, error("FS404", "no such endpoint: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, error("FS500", String.valueOf(e)));
        }
    }

    /**
     * Whether the request's device facts (grayConfigs: key and value each) hold every pair of the
     * gray release's rule (its info.json's grayRule), so it gets the gray release (the folder gray/).
     */
    private static boolean inGray(Path gray, JsonObject body) throws IOException {
        if (!isApplet(gray) || !body.has("grayConfigs")) return false;
        JsonObject rule = JsonParser.parseString(Files.readString(gray.resolve("info.json"))).getAsJsonObject().getAsJsonObject("grayRule");
        if (rule == null) return false;
        java.util.Map<String, String> facts = new java.util.HashMap<>();
        body.getAsJsonArray("grayConfigs").forEach(e -> facts.put(str(e.getAsJsonObject(), "key"), str(e.getAsJsonObject(), "value")));
        return rule.entrySet().stream().allMatch(r -> r.getValue().getAsString().equals(facts.get(r.getKey())));
    }

    private static boolean isApplet(Path folder) {
        return Files.isRegularFile(folder.resolve("info.json"));
    }

    /** The applet's info.json, with its type, package URL and the package's MD5 added. */
    private JsonObject appletInfo(Path folder, String appId, String appType, String base) throws IOException {
        JsonObject info = JsonParser.parseString(Files.readString(folder.resolve("info.json"))).getAsJsonObject();
        info.addProperty("id", appId);
        info.addProperty("appletType", appType.isEmpty() ? "release" : appType);
        info.addProperty("url", base + "runtime/applet/package/" + appId + ".zip");
        info.addProperty("fileMd5", md5(zip(folder)));
        info.add("frameworkInfo", frameworkInfo(base));
        return info;
    }

    private JsonObject frameworkInfo(String base) throws IOException {
        String version = Files.readString(dir.resolve("framework").resolve("version.txt")).trim();
        JsonObject info = new JsonObject();
        info.addProperty("version", version);
        info.addProperty("url", base + "runtime/framework/package/" + version + ".zip");
        info.addProperty("downMd5", md5(zip(dir.resolve("framework"))));
        return info;
    }

    /** The folder's files (but info.json) as a zip, in name order, so equal files give equal bytes. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                String name = folder.relativize(f).toString().replace('\\', '/');
                if (name.equals("info.json") || name.startsWith("gray/")) continue;
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject data(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("error", message);
        return o;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
