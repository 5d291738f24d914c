// Replacement for the app's API server (BuildConfig.API_BASE_URL): a small HTTP server on this machine that
// answers the endpoints the app calls from its own data files (stubs/server/data), computing each answer
// from the request: paging, filters by category, mark, rule and key, per-user records.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ApiServer {
    private final HttpServer http;
    private final Data data;
    private final Map<String, Function<Map<String, String>, JsonElement>> routes = new LinkedHashMap<>();
    private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private ApiServer(int port, Path dir) throws IOException {
        data = new Data(dir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        routes();
        http.start();
    }

    /** Starts the server on 127.0.0.1:port with the data in stubs/server/data. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public Data data() {
        return data;
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    static Path dataDir() {
        String stubs = System.getProperty("stubs.dir", "stubs");
        return Paths.get(stubs, "server", "data");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("API server on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            requests.add(path);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("img/")) {
                send(ex, 200, "image/png", Png.solid(path, 96, 96));
                return;
            }
            if (path.startsWith("video/source")) {
                // The video feed's sources answer bare JSON, not the API's envelope.
                send(ex, 200, "application/json; charset=utf-8",
                        data.video(path, base).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("page/checkout")) {
                // No payment is taken here: an order placed with this server stays unpaid.
                send(ex, 200, "text/html; charset=utf-8",
                        "<html><body><p>Payment is not available here; the order stays unpaid.</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("game/upload")) {
                // A picture sent as the form field "file": kept, and answered with its URL here (as a JSON string).
                byte[] file = formPart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), "file");
                JsonObject reply = new JsonObject(), url = new JsonObject();
                reply.addProperty("code", file == null ? 1001 : 1);
                reply.addProperty("info", file == null ? "no file" : "success");
                if (file != null) url.addProperty("url", base + data.upload(file));
                if (file != null) reply.addProperty("data", url.toString());
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("uploads/")) {
                byte[] file = data.uploaded(path);
                send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            if (path.startsWith("page/game/")) {
                // A game's H5 page, from the page template and the game's data.
                byte[] page = data.h5Page(path.substring("page/game/".length()));
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page);
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else {
                parseForm(text, params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) params.put("_session", auth.substring(7));
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String device = ex.getRequestHeaders().getFirst("device");
            params.put("_ip", ip);
            params.put("_device", device == null || device.isEmpty() ? ip : device);
            Function<Map<String, String>, JsonElement> route = routes.get(path);
            JsonObject reply = new JsonObject();
            int status = 200;
            if (route == null) {
                status = 404;
                reply.addProperty("code", 404);
                reply.addProperty("info", "no such endpoint: " + path);
            } else {
                try {
                    reply.addProperty("code", 1);
                    reply.addProperty("info", "success");
                    reply.add("data", route.apply(params));
                } catch (Refused r) {
                    reply = new JsonObject();
                    reply.addProperty("code", r.code);
                    reply.addProperty("info", r.getMessage());
                }
            }
            send(ex, status, "application/json; charset=utf-8",
                    absolute(reply, base).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The data files name pictures ("img/..."), pages ("page/...") and videos ("video/..."); answers give them as URLs of this server. */
    private static JsonElement absolute(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonPrimitive()) {
            String s = e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
            return s != null && (s.startsWith("img/") || s.startsWith("page/") || s.startsWith("video/")) ? new com.google.gson.JsonPrimitive(base + s) : e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x, base));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolute(x.getValue(), base));
        return o;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** The bytes of the multipart form field [field] of [body], or null. */
    static byte[] formPart(String contentType, byte[] body, String field) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String sep = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = s.indexOf(sep); at >= 0; ) {
            int next = s.indexOf("\r\n" + sep, at + sep.length()), head = s.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) return null;
            if (s.substring(at, head).contains("name=\"" + field + "\"")) return java.util.Arrays.copyOfRange(body, head + 4, next);
            at = next + 2;
        }
        return null;
    }

    /** A request the server turns down: the envelope carries this code and message. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void routes() {
        routes.put("game/config", p -> data.config(p));
        routes.put("game/getListsV1", p -> data.topicPage(num(p, "page", 1), num(p, "limit", 10)));
        routes.put("game/getList", p -> data.gamePage(gameFilter(p).and(data.group(p.get("mid"))).and(data.rule(p.get("rule"))), num(p, "page", 1), num(p, "limit", 20), null));
        routes.put("game/getGameRank", p -> data.gamePage(data.ranked(p.get("cid")), num(p, "page", 1), num(p, "limit", 15),
                Comparator.comparingDouble((JsonObject g) -> dbl(g, "num_score")).reversed()));
        routes.put("game/getDetail", p -> data.detail(p.get("code")));
        routes.put("game/getPro", p -> data.detail(p.get("code")));
        routes.put("game/getRecommend", p -> data.recommend(p.get("code"), p.get("cid"), num(p, "limit", 8)));
        routes.put("game/getRecGames", p -> data.recommend(p.get("code"), null, 8));
        routes.put("game/getHotkey", p -> data.file("hotwords.json"));
        routes.put("game/getCategories", p -> data.file("categories.json"));
        routes.put("game/getBannerList", p -> data.file("banners.json"));
        routes.put("game/getPopup", p -> data.file("popups.json"));
        routes.put("game/getWidget", p -> data.widgetGames());
        routes.put("game/getVersionConfig", p -> data.versionFor(num(p, "version", 0)));
        routes.put("game/getGameHistory", p -> data.history(data.uid(p, "uuid"), num(p, "page", 1), num(p, "limit", 20)));
        routes.put("game/delGameHistory", p -> data.deleteHistory(data.uid(p, "uuid"), p.get("code")));
        routes.put("game/syncGameHistory", p -> data.syncHistory(data.uid(p, "uuid"), p.get("codes")));
        routes.put("game/getIpInfo", p -> data.ipInfo(p.get("_ip")));
        routes.put("game/tester", p -> data.record("tester", p));
        routes.put("game/addDevice", p -> data.record("devices", p));
        routes.put("game/feedback", p -> data.record("feedback", p));
        routes.put("game/getPaymentMethod", p -> data.payMethod(p.get("language")));
        routes.put("game/createOrder", p -> data.order(p));
        routes.put("game/queryOrder", p -> data.queryOrder(p.get("mch_order_no")));
        routes.put("game/registerPush", p -> data.record("push", p));
        routes.put("game/statSendData", p -> {
            data.record("stats", p);
            return "close".equals(p.get("type")) ? new com.google.gson.JsonPrimitive(p.getOrDefault("duration", "0")) : null;
        });
        routes.put("game/staticGameTimes", p -> data.played(p));
        routes.put("api/v2/login", p -> data.login(p.get("email"), p.get("password")));
        routes.put("api/v2/sign_up", p -> data.signUp(p.get("email"), p.get("password")));
        routes.put("api/v2/bind_email", p -> data.bindEmail(p.get("_session"), p.get("email"), p.get("password")));
        routes.put("api/v2/fb_login", p -> data.thirdPartyLogin("facebook", p.get("fb_id"), p.get("user_name")));
        routes.put("game/login", p -> data.thirdPartyLogin(p.getOrDefault("type", "google"), p.get("accessToken"), null));
        routes.put("token", p -> data.refresh(p.get("_session")));
        routes.put("game/getUserInfo", p -> data.userInfo(p.get("_session"), p.get("uid")));
        routes.put("game/editUserInfo", p -> data.editUser(p.get("_session"), p.get("nickname"), p.get("avatar")));
    }

    private static Predicate<JsonObject> gameFilter(Map<String, String> p) {
        Predicate<JsonObject> f = g -> true;
        String name = p.get("name");
        if (name != null && !name.isEmpty()) {
            String key = name.toLowerCase(Locale.ROOT);
            f = f.and(g -> str(g, "name").toLowerCase(Locale.ROOT).contains(key)
                    || str(g, "name_en").toLowerCase(Locale.ROOT).contains(key));
        }
        if (p.get("mark") != null) f = f.and(hasMark(p.get("mark")));
        if (p.get("cid") != null) f = f.and(inCategory(p.get("cid")));
        return f;
    }

    static Predicate<JsonObject> hasMark(String mark) {
        return g -> g.has("mark") && g.getAsJsonArray("mark").contains(new com.google.gson.JsonPrimitive(mark));
    }

    static Predicate<JsonObject> inCategory(String cid) {
        return g -> cid == null || cid.isEmpty() || "0".equals(cid) || cid.equals(str(g, "cid"));
    }

    static int num(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(p.getOrDefault(k, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The server's data: the files read once, user records kept while it runs. */
    public static final class Data {
        private final Path dir;
        final List<JsonObject> games = new ArrayList<>();
        final List<JsonObject> topics = new ArrayList<>();
        final JsonArray users;
        final List<JsonObject> videos = new ArrayList<>();
        private int served0, served1;
        final Map<String, List<JsonObject>> records = new HashMap<>();

        Data(Path dir) throws IOException {
            this.dir = dir;
            for (JsonElement e : file("games.json").getAsJsonArray()) games.add(e.getAsJsonObject());
            for (JsonElement e : file("topics.json").getAsJsonArray()) topics.add(e.getAsJsonObject());
            users = file("users.json").getAsJsonArray();
            for (JsonElement e : file("videos.json").getAsJsonArray()) videos.add(e.getAsJsonObject());
        }

        /**
         * The video feed, one video of videos.json per request, in turn and round again: video/source1
         * answers the video with its url under "pic"; video/source0 answers the url to poll,
         * video/source0/next, which answers the next video under "raw_url".
         */
        synchronized JsonObject video(String path, String base) {
            JsonObject o = new JsonObject();
            if (path.equals("video/source0")) {
                o.addProperty("url", base + "video/source0/next");
                return o;
            }
            boolean first = path.equals("video/source1");
            JsonObject v = videos.get((first ? served1++ : served0++) % videos.size());
            for (Map.Entry<String, JsonElement> e : v.entrySet()) o.add(e.getKey(), absolute(e.getValue(), base));
            o.add(first ? "pic" : "raw_url", o.remove("url"));
            return o;
        }

        private final Map<String, String> replaced = new java.util.concurrent.ConcurrentHashMap<>();

        /** For a test: answers read [name] from [json] instead of the data file while this server runs. */
        public void replace(String name, String json) {
            replaced.put(name, json);
        }

        JsonElement file(String name) {
            try {
                return JsonParser.parseString(replaced.containsKey(name) ? replaced.get(name) : Files.readString(dir.resolve(name)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** A ranking's games: a category's (all for 0), else those of the home group (a ranking row's "more"). */
        Predicate<JsonObject> ranked(String cid) {
            for (JsonElement c : file("categories.json").getAsJsonArray()) if (str(c.getAsJsonObject(), "id").equals(cid)) return inCategory(cid);
            return cid == null || cid.isEmpty() || "0".equals(cid) ? g -> true : group(cid);
        }

        /** The games of the topic group with id [mid] (all games when there is no mid). */
        Predicate<JsonObject> group(String mid) {
            if (mid == null || mid.isEmpty()) return g -> true;
            for (JsonObject t : topics) if (str(t, "id").equals(mid)) return select(str(t, "select"));
            return g -> false;
        }

        /** Which games a topic group holds: "mark:hot", "cid:3", "codes:a,b", "all". */
        static Predicate<JsonObject> select(String rule) {
            if (rule == null || rule.isEmpty() || rule.equals("all")) return g -> true;
            String[] kv = rule.split(":", 2);
            String v = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "mark": return hasMark(v);
                case "cid": return inCategory(v);
                case "codes": return g -> List.of(v.split(",")).contains(str(g, "code"));
                default: return g -> false;
            }
        }

        /** The config, with the id of whom the request speaks for: the signed-in user, else this install (its device id). */
        synchronized JsonElement config(Map<String, String> p) {
            JsonObject c = file("config.json").getAsJsonObject();
            // The applet store's address is a setting (applet.store.url), handed to the app here.
            if (c.has("fin_config")) {
                c.getAsJsonObject("fin_config").addProperty("api_server", System.getProperty("applet.store.url", "http://127.0.0.1:18091/"));
            }
            JsonObject u = signedIn(p.get("_session"));
            c.addProperty("uid", u != null ? str(u, "id")
                    : "d" + java.util.UUID.nameUUIDFromBytes(p.get("_device").getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8));
            // The same id under the name the sign-in and me pages show it by.
            c.addProperty("uuid", str(c, "uid"));
            return c;
        }

        /** The signed-in user's id, else the id the request names in [field] (the one config gave). */
        synchronized String uid(Map<String, String> p, String field) {
            JsonObject u = signedIn(p.get("_session"));
            return u != null ? str(u, "id") : p.getOrDefault(field, "");
        }

        /** The user whose token [session] is, while it has not expired. */
        private JsonObject signedIn(String session) {
            long now = System.currentTimeMillis() / 1000;
            return session == null ? null : user(x -> session.equals(str(x, "token")) && x.get("expire").getAsLong() > now);
        }

        /** The games a group's rule picks (rules.json: "1" hot, "2" new); another rule leaves the group's own choice. */
        Predicate<JsonObject> rule(String rule) {
            JsonObject rules = file("rules.json").getAsJsonObject();
            return rule == null || !rules.has(rule) ? g -> true : select(rules.get(rule).getAsString());
        }

        /** Where the address is, from the first entry of ipinfo.json whose prefix it starts with. */
        JsonElement ipInfo(String ip) {
            for (JsonElement e : file("ipinfo.json").getAsJsonArray()) {
                JsonObject place = e.getAsJsonObject();
                if (!ip.startsWith(str(place, "prefix"))) continue;
                JsonObject o = place.deepCopy();
                o.remove("prefix");
                o.addProperty("ip", ip);
                return o;
            }
            throw new Refused(404, "no place for " + ip);
        }

        /** The pay method for the request's language (payment.json, else its "default"). */
        JsonElement payMethod(String language) {
            JsonObject byLanguage = file("payment.json").getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("type", byLanguage.get(language != null && byLanguage.has(language) ? language : "default"));
            return o;
        }

        private List<JsonObject> select(Predicate<JsonObject> filter, Comparator<JsonObject> order) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject g : games) if (filter.test(g)) out.add(g.deepCopy());
            if (order != null) out.sort(order);
            return out;
        }

        /** A PlayBean: {list, page: {current, limit, total, pages}}. */
        JsonObject page(List<JsonObject> all, int page, int limit) {
            page = Math.max(page, 1);
            limit = Math.max(limit, 1);
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) list.add(all.get(i));
            JsonObject o = new JsonObject();
            o.add("list", list);
            JsonObject p = new JsonObject();
            p.addProperty("current", page);
            p.addProperty("limit", limit);
            p.addProperty("total", all.size());
            p.addProperty("pages", (all.size() + limit - 1) / limit);
            o.add("page", p);
            return o;
        }

        JsonElement gamePage(Predicate<JsonObject> filter, int page, int limit, Comparator<JsonObject> order) {
            return page(select(filter, order), page, limit);
        }

        /** game/getListsV1: a page of the topic groups, each with its games. */
        JsonElement topicPage(int page, int limit) {
            JsonArray out = new JsonArray();
            for (int i = (Math.max(page, 1) - 1) * limit; i < Math.min(topics.size(), Math.max(page, 1) * limit); i++) {
                JsonObject t = topics.get(i).deepCopy();
                int max = t.has("limit") ? t.get("limit").getAsInt() : 8;
                JsonArray list = new JsonArray();
                // "categories": the group lists the categories (rule 4's category pager), not games.
                Iterable<JsonElement> all = "categories".equals(str(t, "select")) ? file("categories.json").getAsJsonArray()
                        : new ArrayList<JsonElement>(select(select(str(t, "select")).and(rule(str(t, "rule"))), null));
                for (JsonElement g : all) {
                    if (list.size() >= max) break;
                    list.add(g);
                }
                t.add("list", list);
                out.add(t);
            }
            return out;
        }

        JsonElement detail(String code) {
            List<JsonObject> one = select(g -> str(g, "code").equals(code), null);
            if (one.isEmpty()) throw new Refused(404, "no game " + code);
            return page(one, 1, 1);
        }

        /**
         * For the comma-joined codes played: the games not played, of the category the request names (all for
         * none or 0), those of the categories played most first. Nothing played, nothing to recommend.
         */
        JsonElement recommend(String codes, String cid, int limit) {
            List<String> played = new ArrayList<>();
            if (codes != null) for (String c : codes.split(",")) if (!c.isBlank()) played.add(c.trim());
            Map<String, Integer> plays = new HashMap<>();
            for (JsonObject g : games) if (played.contains(str(g, "code"))) plays.merge(str(g, "cid"), 1, Integer::sum);
            List<JsonObject> picked = played.isEmpty() ? new ArrayList<>()
                    : select(inCategory(cid).and(g -> !played.contains(str(g, "code"))),
                            Comparator.comparingInt((JsonObject g) -> plays.getOrDefault(str(g, "cid"), 0)).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject g : picked.subList(0, Math.min(limit, picked.size()))) list.add(g);
            JsonObject o = new JsonObject();
            o.add("list", list);
            return o;
        }

        JsonElement widgetGames() {
            JsonArray a = new JsonArray();
            for (JsonObject g : select(hasMark("hot"), null)) a.add(g);
            return a;
        }

        /** An update is due when the app's version code is below the latest one. */
        JsonElement versionFor(int version) {
            JsonObject v = file("version.json").getAsJsonObject();
            boolean due = version < v.get("version_code").getAsInt();
            v.addProperty("is_upgrade", due ? "1" : "0");
            return v;
        }

        synchronized JsonElement record(String kind, Map<String, String> p) {
            JsonObject o = new JsonObject();
            p.forEach((k, v) -> { if (!k.startsWith("_")) o.addProperty(k, v); });
            records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
            return null;
        }

        private final Map<String, byte[]> uploads = new LinkedHashMap<>();

        /** Keeps an uploaded picture; its path on this server. */
        synchronized String upload(byte[] file) {
            String path = "uploads/" + (uploads.size() + 1);
            uploads.put(path, file);
            return path;
        }

        public synchronized byte[] uploaded(String path) {
            return uploads.get(path);
        }

        /** game/createOrder: a new unpaid order for the goods asked for; with a Google Play purchase, its check. */
        synchronized JsonElement order(Map<String, String> p) {
            String token = p.get("purchase_token");
            if (token != null && !token.isEmpty()) return paid(token, p.get("original_json"));
            String goods = p.get("goods_id");
            if (goods == null || goods.isEmpty()) throw new Refused(1001, "no goods_id");
            JsonObject o = new JsonObject();
            o.addProperty("mch_order_no", String.format("YK%06d", records("orders").size() + 1));
            o.addProperty("goods_id", goods);
            o.addProperty("status", "0");
            records.computeIfAbsent("orders", k -> new ArrayList<>()).add(o);
            JsonObject reply = o.deepCopy();
            reply.remove("status");
            reply.addProperty("checkout_url", "page/checkout?order=" + str(o, "mch_order_no"));
            return reply;
        }

        /**
         * A Google Play purchase sent for checking: it pays the unpaid order it names (the account id the
         * app gave the purchase dialog) when it is a finished purchase of that order's goods, with the
         * token sent; the order is then paid.
         */
        private JsonElement paid(String token, String originalJson) {
            JsonObject purchase;
            try {
                purchase = JsonParser.parseString(originalJson == null ? "" : originalJson).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refused(1001, "not a purchase");
            }
            String no = str(purchase, "obfuscatedAccountId");
            JsonObject order = null;
            for (JsonObject o : records("orders")) if (str(o, "mch_order_no").equals(no)) order = o;
            if (order == null) throw new Refused(1001, "no order " + no);
            if (!token.equals(str(purchase, "purchaseToken")) || !"0".equals(str(purchase, "purchaseState"))
                    || !str(purchase, "productId").equals(str(order, "goods_id"))) throw new Refused(1001, "the purchase is not for order " + no);
            if ("1".equals(str(order, "status")) && !token.equals(str(order, "purchase_token"))) throw new Refused(1001, "order " + no + " is paid");
            order.addProperty("status", "1");
            order.addProperty("purchase_token", token);
            JsonObject reply = new JsonObject();
            reply.addProperty("mch_order_no", no);
            reply.addProperty("goods_id", str(order, "goods_id"));
            return reply;
        }

        synchronized JsonElement queryOrder(String no) {
            for (JsonObject o : records("orders")) {
                if (!str(o, "mch_order_no").equals(no)) continue;
                JsonObject reply = o.deepCopy();
                reply.remove("purchase_token");
                return reply;
            }
            throw new Refused(1001, "no order " + no);
        }

        public synchronized List<JsonObject> records(String kind) {
            return new ArrayList<>(records.getOrDefault(kind, List.of()));
        }

        /** For a test: a copy of the account with this id, or null. */
        public synchronized JsonObject account(String id) {
            JsonObject u = user(x -> str(x, "id").equals(id));
            return u == null ? null : u.deepCopy();
        }

        private JsonObject user(Predicate<JsonObject> which) {
            for (JsonElement e : users) if (which.test(e.getAsJsonObject())) return e.getAsJsonObject();
            return null;
        }

        private JsonObject bySession(String session) {
            JsonObject u = signedIn(session);
            if (u == null) throw new Refused(401, "not signed in");
            return u;
        }

        /** A LoginBean: the user's fields and a fresh token with its expiry (epoch seconds). */
        private synchronized JsonElement session(JsonObject u) {
            String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(str(u, "id").hashCode());
            u.addProperty("token", token);
            u.addProperty("expire", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
            JsonObject o = u.deepCopy();
            o.remove("password");
            JsonObject t = new JsonObject();
            t.addProperty("token", token);
            t.add("expire", o.remove("expire"));
            o.add("token", t);
            return o;
        }

        synchronized JsonElement login(String email, String password) {
            JsonObject u = user(x -> str(x, "email").equalsIgnoreCase(email == null ? "" : email));
            if (u == null) throw new Refused(1001, "no account has this e-mail");
            if (!str(u, "password").equals(password)) throw new Refused(1001, "wrong password");
            return session(u);
        }

        /** An e-mail and password an account may take: well formed, and the e-mail no other account's. */
        private void checkNew(String email, String password, JsonObject self) {
            if (email == null || !email.contains("@") || password == null || password.length() < 6) {
                throw new Refused(1001, "an e-mail and a password of 6 characters or more are needed");
            }
            if (user(x -> x != self && str(x, "email").equalsIgnoreCase(email)) != null) throw new Refused(1001, "this e-mail is taken");
        }

        synchronized JsonElement signUp(String email, String password) {
            checkNew(email, password, null);
            JsonObject u = new JsonObject();
            u.addProperty("id", "" + (users.size() + 1));
            u.addProperty("email", email);
            u.addProperty("password", password);
            u.addProperty("nickname", email.substring(0, email.indexOf('@')));
            u.addProperty("avatar", "");
            users.add(u);
            return session(u);
        }

        synchronized JsonElement bindEmail(String session, String email, String password) {
            JsonObject u = bySession(session);
            checkNew(email, password, u);
            u.addProperty("email", email);
            u.addProperty("password", password);
            return null;
        }

        /**
         * A Google or Facebook account's session, the account made on its first sign-in. Google hands an id token
         * (a JWT): its payload names the account ("sub") and the user ("name", "email"); its signature can't be
         * checked here. Other tokens name the account themselves.
         */
        synchronized JsonElement thirdPartyLogin(String type, String id, String name) {
            if (id == null || id.isEmpty()) throw new Refused(1001, "no " + type + " account");
            String email = null;
            String[] jwt = id.split("\\.");
            if (jwt.length == 3) {
                JsonObject claims = JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                id = str(claims, "sub");
                name = name != null ? name : claims.has("name") ? str(claims, "name") : null;
                email = claims.has("email") ? str(claims, "email") : null;
            }
            String account = type + ":" + id;
            JsonObject u = user(x -> account.equals(str(x, "third_id")));
            if (u == null) {
                u = new JsonObject();
                u.addProperty("id", "" + (users.size() + 1));
                u.addProperty("third_id", account);
                if (email != null) u.addProperty("email", email);
                u.addProperty("nickname", name == null ? type + " user" : name);
                u.addProperty("avatar", "");
                users.add(u);
            }
            return session(u);
        }

        synchronized JsonElement refresh(String session) {
            return session(bySession(session));
        }

        synchronized JsonElement userInfo(String session, String uid) {
            JsonObject u = session != null ? bySession(session) : user(x -> str(x, "id").equals(uid));
            if (u == null) throw new Refused(404, "no user " + uid);
            JsonObject o = u.deepCopy();
            o.remove("password");
            o.remove("token");
            o.remove("expire");
            return o;
        }

        synchronized JsonElement editUser(String session, String nickname, String avatar) {
            JsonObject u = bySession(session);
            if (nickname != null) u.addProperty("nickname", nickname);
            if (avatar != null) u.addProperty("avatar", avatar);
            return null;
        }

        /** Play history of a user, newest first, from their records and users.json. */
        synchronized JsonElement history(String uuid, int page, int limit) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : historyOf(uuid)) {
                String code = str(h, "code");
                for (JsonObject g : games) if (str(g, "code").equals(code)) out.add(g.deepCopy());
            }
            return page(out, page, limit);
        }

        private List<JsonObject> historyOf(String uuid) {
            return records.computeIfAbsent("history:" + uuid, k -> {
                List<JsonObject> l = new ArrayList<>();
                JsonObject u = user(x -> str(x, "id").equals(uuid));
                if (u != null && u.has("history")) {
                    for (JsonElement c : u.getAsJsonArray("history")) {
                        JsonObject h = new JsonObject();
                        h.addProperty("code", c.getAsString());
                        l.add(h);
                    }
                }
                return l;
            });
        }

        /** Puts the codes synced (newest first) at the front of the user's history, each once. */
        synchronized JsonElement syncHistory(String uuid, String codes) {
            List<JsonObject> history = historyOf(uuid);
            List<String> synced = codes == null ? List.of() : List.of(codes.split(","));
            history.removeIf(h -> synced.contains(str(h, "code")));
            for (int i = synced.size() - 1; i >= 0; i--) {
                if (synced.get(i).isBlank()) continue;
                JsonObject h = new JsonObject();
                h.addProperty("code", synced.get(i));
                history.add(0, h);
            }
            return null;
        }

        /** game/staticGameTimes: a user's (uid) play of a game (code) for duration ms, kept and put first in their history. */
        synchronized JsonElement played(Map<String, String> p) {
            record("game_times", p);
            String code = p.getOrDefault("code", "");
            List<JsonObject> h = historyOf(uid(p, "uid"));
            h.removeIf(x -> str(x, "code").equals(code));
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            h.add(0, o);
            return null;
        }

        /** The H5 page of the game with [code]: game.html with the game's name and code; null for no such game. */
        byte[] h5Page(String code) {
            for (JsonObject g : games) {
                if (!str(g, "code").equals(code)) continue;
                try {
                    return Files.readString(dir.resolve("game.html")).replace("{{name}}", str(g, "name"))
                            .replace("{{code}}", code).getBytes(StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return null;
        }

        synchronized JsonElement deleteHistory(String uuid, String code) {
            historyOf(uuid).removeIf(h -> str(h, "code").equals(code));
            return null;
        }
    }
}
