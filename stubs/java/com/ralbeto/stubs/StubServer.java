/*
 * Stand-in for the app's own backend (the "tsd/" API that network/ApiService calls), for local runs and tests.
 * The real server can't be had here. This one keeps its state in memory, serves one account (stubs/account.json)
 * and answers check-codes from the product catalogue stubs/catalogue.json plus the codes it has stored.
 * Plain JDK com.sun.net.httpserver + Gson, bound to 127.0.0.1; API root http://127.0.0.1:PORT/api.
 * Print permission in tsd/me is a licence gate and is always refused here: nothing turns it on.
 *
 * Run: mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralbeto.stubs.StubServer -Dstub.port=8080
 * (port: first argument, else the stub.port system property, else 8080; exec.args would also reach the build's
 * own exec step, hence the property).
 * In tests: StubServer s = new StubServer(); int port = s.start(0); ... s.stop();
 */
package com.ralbeto.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A paired device of the account. */
    static class Device {
        String deviceId, deviceName, token, connectedAt, lastActivity;
    }

    /** A "codes" or "verification" document. */
    static class Doc {
        String id, name, type, status = "open", ownerDeviceId, createdAt, updatedAt;
        List<String> codes = new ArrayList<>();
        JsonArray results = new JsonArray();
    }

    static class AggDoc {
        String id, name, aggregationType, status, createdAt;
        Integer expectedKiguCount;
        Map<String, JsonObject> kitus = new LinkedHashMap<>();   // id -> kitu as sent, plus createdAt
        Set<String> deletedKituIds = new LinkedHashSet<>(), deletedUnitIds = new LinkedHashSet<>();
    }

    private final JsonObject account;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, JsonObject> knownCodes = new LinkedHashMap<>();
    private final String defaultStatus;
    private final String userId;
    private final String pairingToken = UUID.randomUUID().toString().replace("-", "");

    private final Map<String, Device> devicesByToken = new LinkedHashMap<>();
    private final Map<String, Doc> docs = new LinkedHashMap<>();
    private final Map<String, AggDoc> aggDocs = new LinkedHashMap<>();
    private final Map<String, JsonObject> kiguSizes = new LinkedHashMap<>();
    private final List<JsonObject> announcements = new ArrayList<>();
    private final List<JsonObject> collections = new ArrayList<>();
    private JsonObject settings;
    private String settingsUpdatedAt, settingsUpdatedBy;

    private HttpServer http;
    private ExecutorService executor;

    /** Reads account.json and catalogue.json from stubs/ under the working directory (the project root). */
    public StubServer() throws IOException {
        this(Paths.get("stubs"));
    }

    public StubServer(Path dataDir) throws IOException {
        account = readJson(dataDir.resolve("account.json"));
        JsonObject catalogue = readJson(dataDir.resolve("catalogue.json"));
        for (JsonElement p : catalogue.getAsJsonArray("products")) {
            products.put(str(p.getAsJsonObject(), "gtin"), p.getAsJsonObject());
        }
        for (JsonElement c : catalogue.getAsJsonArray("codes")) {
            knownCodes.put(shortCode(str(c.getAsJsonObject(), "code")), c.getAsJsonObject());
        }
        defaultStatus = str(catalogue, "defaultStatus");
        userId = str(account.getAsJsonObject("user"), "userId");
        if (account.has("announcements")) {
            for (JsonElement a : account.getAsJsonArray("announcements")) announcements.add(a.getAsJsonObject());
        }
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/api/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** API root to store as the app's server URL, e.g. http://127.0.0.1:8080/api */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    /** The pairing payload in AuthManager.parseAndSaveQR's JSON form. */
    public String pairingPayload() {
        JsonObject o = new JsonObject();
        o.addProperty("serverUrl", baseUrl());
        o.addProperty("token", pairingToken);
        o.addProperty("userId", userId);
        return GSON.toJson(o);
    }

    /** Pairs a device directly (what tsd/auth/verify does) and returns its device token, for tests. */
    public synchronized String issueDeviceToken(String deviceName) {
        Device d = new Device();
        d.deviceId = "dev-" + (devicesByToken.size() + 1);
        d.deviceName = deviceName != null ? deviceName : "ТСД-" + (devicesByToken.size() + 1);
        d.token = UUID.randomUUID().toString();
        d.connectedAt = d.lastActivity = now();
        devicesByToken.put(d.token, d);
        return d.token;
    }

    public String userId() {
        return userId;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        StubServer s = args.length > 1 ? new StubServer(Paths.get(args[1])) : new StubServer();
        s.start(port);
        System.out.println("Stand-in server for com.ralbeto: " + s.baseUrl());
        System.out.println("Pairing payload (paste into the QR screen's input, or encode it as a QR):");
        System.out.println(s.pairingPayload());
        System.out.println("Same as URL: " + s.baseUrl() + "?token=" + s.pairingToken + "&userId=" + s.userId);
        System.out.println("Ctrl+C stops it.");
    }

    // ---------------------------------------------------------------- HTTP

    private static final class HttpError extends Exception {
        final int code;
        final JsonObject body;
        HttpError(int code, JsonObject body) { super(String.valueOf(body)); this.code = code; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (method.equals("POST") && path.equals("tsd/auth/verify")) {
                    out = verify(parse(body));
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    Device dev = auth != null && auth.startsWith("Bearer ")
                            ? devicesByToken.get(auth.substring(7).trim()) : null;
                    if (dev == null) throw new HttpError(401, fail("message", "Устройство не авторизовано"));
                    dev.lastActivity = now();
                    out = route(method, path, body, dev);
                }
            }
        } catch (HttpError e) {
            code = e.code;
            out = e.body;
        } catch (RuntimeException e) {
            code = 400;
            out = fail("message", "Неверный запрос: " + e.getMessage());
        }
        byte[] bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject route(String method, String path, String body, Device dev) throws HttpError {
        String[] p = path.split("/");
        String key = method + " " + path;
        switch (key) {
            case "GET tsd/me": return me(dev);
            case "GET tsd/announcements": return announcementsList();
            case "GET tsd/settings": return getSettings();
            case "PUT tsd/settings": return putSettings(parse(body), dev);
            case "POST tsd/collections": return addCollection(parse(body), dev);
            case "GET tsd/documents": return listDocs("codes", dev);
            case "POST tsd/documents/create": return createDoc(parse(body), "codes", dev);
            case "POST tsd/documents/save": return saveDoc(parse(body));
            case "POST tsd/documents/close": return setDocStatus(parse(body), "closed");
            case "POST tsd/documents/reopen": return setDocStatus(parse(body), "open");
            case "POST tsd/documents/delete": return deleteDoc(parse(body));
            case "POST tsd/documents/rename": return renameDoc(parse(body));
            case "GET tsd/kigu-sizes": return kiguList();
            case "GET tsd/verification/documents": return listDocs("verification", dev);
            case "POST tsd/verification/create": return createDoc(parse(body), "verification", dev);
            case "POST tsd/verification/sync": return syncVerification(parse(body));
            case "GET tsd/aggregation": return aggList();
            case "POST tsd/aggregation/sync": return aggSync(parse(body));
            case "POST tsd/aggregation/close": return aggStatus(parse(body), "closed");
            case "POST tsd/aggregation/reopen": return aggStatus(parse(body), "open");
            case "POST tsd/check-codes": return checkCodes(parse(body));
            default:
        }
        if (p.length == 3 && p[1].equals("documents") && method.equals("GET")) return docDetail(p[2], "codes");
        if (p.length == 3 && p[1].equals("kigu-sizes") && method.equals("PUT")) return kiguPut(p[2], parse(body));
        if (p.length == 3 && p[1].equals("kigu-sizes") && method.equals("DELETE")) return kiguDelete(p[2]);
        if (p.length == 4 && p[1].equals("verification") && p[2].equals("documents") && method.equals("GET")) {
            return docDetail(p[3], "verification");
        }
        if (p.length == 3 && p[1].equals("aggregation") && method.equals("GET")) return aggDetail(p[2]);
        throw new HttpError(404, fail("message", "Нет такого метода: " + key));
    }

    // ---------------------------------------------------------------- auth, device, account

    private JsonObject verify(JsonObject req) {
        // A bad QR is never answered with 401: the app logs the device out on any 401.
        if (!pairingToken.equals(str(req, "token")) || !userId.equals(str(req, "userId"))) {
            return fail("message", "QR-код недействителен: неверный токен или пользователь");
        }
        String token = issueDeviceToken(null);
        Device d = devicesByToken.get(token);
        return ok("message", "Устройство привязано", "deviceId", d.deviceId, "userId", userId,
                "deviceToken", token);
    }

    private JsonObject me(Device dev) {
        JsonObject device = obj("deviceId", dev.deviceId, "deviceName", dev.deviceName,
                "connectedAt", dev.connectedAt, "lastActivity", dev.lastActivity);
        // Licence gate: printing is not licensed on this stand-in, whatever is asked.
        JsonObject permission = obj("print", false);
        return ok("server_date", LocalDate.now(ZoneOffset.UTC).toString(), "device", device,
                "company", account.get("company"), "user", account.get("user"), "permission", permission);
    }

    private JsonObject announcementsList() {
        JsonArray arr = new JsonArray();
        announcements.forEach(arr::add);
        return ok("items", arr);
    }

    /** Adds an announcement (severity info, important or critical) that devices get on their next sync. */
    public synchronized void addAnnouncement(String id, String title, String body, String severity, boolean pinned) {
        announcements.add(obj("id", id, "title", title, "body", body, "severity", severity, "pinned", pinned,
                "publishedAt", now()));
    }

    private JsonObject getSettings() {
        if (settings == null) return ok("hasSettings", false, "message", "Настройки не сохранены");
        return ok("hasSettings", true, "settings", settings, "updatedAt", settingsUpdatedAt,
                "updatedByDevice", settingsUpdatedBy);
    }

    private JsonObject putSettings(JsonObject bundle, Device dev) {
        settings = bundle;
        settingsUpdatedAt = now();
        settingsUpdatedBy = dev.deviceName;
        return ok("message", "Настройки сохранены", "updatedAt", settingsUpdatedAt);
    }

    private JsonObject addCollection(JsonObject req, Device dev) {
        String id = UUID.randomUUID().toString();
        req.addProperty("collectionId", id);
        req.addProperty("deviceId", dev.deviceId);
        req.add("codes", GSON.toJsonTree(stripAll(strings(req, "codes"))));
        collections.add(req);
        return ok("message", "Набор сохранён", "collectionId", id);
    }

    // ---------------------------------------------------------------- codes and verification documents

    private Doc doc(JsonObject req, String type) throws HttpError {
        Doc d = docs.get(str(req, "documentId"));
        if (d == null || (type != null && !type.equals(d.type))) {
            throw new HttpError(404, fail("message", "Документ не найден"));
        }
        return d;
    }

    private JsonObject listDocs(String type, Device dev) {
        JsonArray own = new JsonArray(), others = new JsonArray();
        for (Doc d : docs.values()) {
            if (!d.type.equals(type)) continue;
            JsonObject o = obj("documentId", d.id, "name", d.name, "type", d.type, "status", d.status,
                    "codesCount", d.codes.size(), "createdAt", d.createdAt, "updatedAt", d.updatedAt);
            if (dev.deviceId.equals(d.ownerDeviceId)) {
                own.add(o);
            } else {
                o.addProperty("sourceDeviceName", deviceName(d.ownerDeviceId));
                others.add(o);
            }
        }
        return ok("documents", own, "otherDevicesDocuments", others);
    }

    private JsonObject docDetail(String id, String type) throws HttpError {
        Doc d = doc(obj("documentId", id), type);
        return ok("document", obj("documentId", d.id, "name", d.name, "status", d.status,
                "codes", GSON.toJsonTree(d.codes), "codesCount", d.codes.size(),
                "createdAt", d.createdAt, "updatedAt", d.updatedAt));
    }

    private JsonObject createDoc(JsonObject req, String type, Device dev) {
        Doc d = new Doc();
        d.id = UUID.randomUUID().toString();
        d.name = str(req, "name");
        d.type = type;
        d.ownerDeviceId = dev.deviceId;
        d.createdAt = d.updatedAt = now();
        for (String c : stripAll(strings(req, "codes"))) if (!d.codes.contains(c)) d.codes.add(c);
        docs.put(d.id, d);
        return ok("documentId", d.id, "name", d.name, "message", "Документ создан");
    }

    private JsonObject saveDoc(JsonObject req) throws HttpError {
        Doc d = doc(req, "codes");
        if (d.status.equals("closed")) throw new HttpError(400, fail("message", "Документ закрыт (closed)"));
        String mode = str(req, "mode");
        if (!"append".equals(mode) && !"replace".equals(mode)) {
            throw new HttpError(400, fail("message", "Неизвестный режим: " + mode));
        }
        List<String> codes = stripAll(strings(req, "codes"));
        boolean isUpdate = !d.codes.isEmpty();
        if (mode.equals("replace")) d.codes.clear();
        int inserted = 0;
        for (String c : codes) {
            if (!d.codes.contains(c)) {
                d.codes.add(c);
                inserted++;
            }
        }
        d.updatedAt = now();
        return ok("message", "Сохранено", "documentId", d.id, "status", d.status, "isUpdate", isUpdate,
                "mode", mode, "receivedCount", codes.size(), "insertedCount", inserted,
                "totalCount", d.codes.size());
    }

    private JsonObject setDocStatus(JsonObject req, String status) throws HttpError {
        Doc d = doc(req, null);   // close is also called with verification document ids
        d.status = status;
        d.updatedAt = now();
        return ok("status", status, "message", status.equals("closed") ? "Документ закрыт" : "Документ открыт");
    }

    private JsonObject deleteDoc(JsonObject req) throws HttpError {
        Doc d = doc(req, null);
        docs.remove(d.id);
        return ok("status", "deleted", "message", "Документ удалён");
    }

    private JsonObject renameDoc(JsonObject req) throws HttpError {
        String name = str(req, "name");
        if (name == null || name.isEmpty()) throw new HttpError(400, fail("message", "Пустое имя"));
        if ("aggregation".equals(str(req, "type"))) {
            agg(req).name = name;
        } else {
            Doc d = doc(req, null);
            d.name = name;
            d.updatedAt = now();
        }
        return ok("message", "Переименовано");
    }

    private JsonObject syncVerification(JsonObject req) throws HttpError {
        Doc d = doc(req, "verification");
        if (d.status.equals("closed")) throw new HttpError(400, fail("message", "Документ закрыт (closed)"));
        JsonArray results = new JsonArray();
        if (req.has("results") && req.get("results").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("results")) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                r.addProperty("code", strip(str(r, "code")));
                results.add(r);
            }
        }
        d.results = results;   // the app resends the full list each time: replace, never append
        d.updatedAt = now();
        return ok("message", "Результаты сохранены: " + results.size());
    }

    // ---------------------------------------------------------------- kigu sizes

    private JsonObject kiguList() {
        JsonArray arr = new JsonArray();
        kiguSizes.values().forEach(arr::add);
        return ok("items", arr);
    }

    private JsonObject kiguPut(String gtin, JsonObject req) {
        JsonObject item = obj("gtin", gtin, "productName", str(req, "productName"),
                "unitCount", req.has("unitCount") ? req.get("unitCount").getAsInt() : 0, "updatedAt", now());
        kiguSizes.put(gtin, item);
        return ok("item", item);
    }

    private JsonObject kiguDelete(String gtin) throws HttpError {
        if (kiguSizes.remove(gtin) == null) throw new HttpError(404, fail("error", "Нет записи для GTIN " + gtin));
        return ok();
    }

    // ---------------------------------------------------------------- aggregation

    private AggDoc agg(JsonObject req) throws HttpError {
        AggDoc a = aggDocs.get(str(req, "documentId"));
        if (a == null) throw new HttpError(404, fail("message", "Документ агрегации не найден"));
        return a;
    }

    private int unitCount(AggDoc a) {
        int n = 0;
        for (JsonObject k : a.kitus.values()) n += k.getAsJsonArray("units").size();
        return n;
    }

    private JsonObject aggList() {
        JsonArray arr = new JsonArray();
        for (AggDoc a : aggDocs.values()) {
            arr.add(obj("id", a.id, "name", a.name, "aggregationType", a.aggregationType, "status", a.status,
                    "kitusCount", a.kitus.size(), "totalUnitsCount", unitCount(a), "createdAt", a.createdAt));
        }
        return ok("documents", arr);
    }

    private JsonObject aggDetail(String id) throws HttpError {
        AggDoc a = agg(obj("documentId", id));
        JsonArray kitus = new JsonArray();
        for (JsonObject k : a.kitus.values()) {
            JsonObject o = k.deepCopy();
            o.addProperty("unitsCount", k.getAsJsonArray("units").size());
            kitus.add(o);
        }
        return ok("document", obj("id", a.id, "name", a.name, "aggregationType", a.aggregationType,
                "status", a.status, "createdAt", a.createdAt, "kitus", kitus,
                "deletedKituIds", GSON.toJsonTree(a.deletedKituIds), "deletedUnitIds", GSON.toJsonTree(a.deletedUnitIds)));
    }

    /** Upserts the document the device created (its own id), its kitus and units, and applies its deletions. */
    private JsonObject aggSync(JsonObject req) throws HttpError {
        String id = str(req, "documentId");
        if (id == null || id.isEmpty()) throw new HttpError(400, fail("message", "Нет documentId"));
        AggDoc a = aggDocs.get(id);
        if (a == null) {
            a = new AggDoc();
            a.id = id;
            String st = str(req, "status");
            a.status = st != null && !st.isEmpty() ? st : "open";
            a.createdAt = now();
            aggDocs.put(id, a);
        } else if (a.status.equals("closed")) {
            throw new HttpError(400, fail("message", "Документ закрыт (closed)"));
        }
        if (str(req, "name") != null) a.name = str(req, "name");
        if (str(req, "aggregationType") != null) a.aggregationType = str(req, "aggregationType");
        if (req.has("expectedKiguCount")) a.expectedKiguCount = req.get("expectedKiguCount").getAsInt();

        List<String> delKitus = strings(req, "deletedKituIds"), delUnits = strings(req, "deletedUnitIds");
        for (String k : delKitus) {
            a.kitus.remove(k);
            a.deletedKituIds.add(k);
        }
        a.deletedUnitIds.addAll(delUnits);
        for (JsonObject k : a.kitus.values()) removeUnits(k, delUnits);

        if (req.has("kitus")) {
            for (JsonElement e : req.getAsJsonArray("kitus")) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                String kid = str(k, "id");
                if (kid == null || a.deletedKituIds.contains(kid)) continue;
                JsonObject old = a.kitus.get(kid);
                Map<String, String> unitCreated = new LinkedHashMap<>();
                if (old != null) {
                    for (JsonElement u : old.getAsJsonArray("units")) {
                        unitCreated.put(str(u.getAsJsonObject(), "id"), str(u.getAsJsonObject(), "createdAt"));
                    }
                }
                k.addProperty("code", strip(str(k, "code")));
                k.addProperty("createdAt", old != null ? str(old, "createdAt") : now());
                JsonArray units = new JsonArray();
                List<String> unitIds = new ArrayList<>();
                if (k.has("units")) {
                    for (JsonElement ue : k.getAsJsonArray("units")) {
                        JsonObject u = ue.getAsJsonObject();
                        String uid = str(u, "id");
                        if (uid == null || a.deletedUnitIds.contains(uid)) continue;
                        String created = unitCreated.get(uid);
                        units.add(obj("id", uid, "code", strip(str(u, "code")),
                                "createdAt", created != null ? created : now()));
                        unitIds.add(uid);
                    }
                }
                k.add("units", units);
                // A unit moved into this kitu leaves the one it was in.
                for (JsonObject other : a.kitus.values()) if (other != old) removeUnits(other, unitIds);
                a.kitus.put(kid, k);
            }
        }
        return ok("documentId", a.id, "status", a.status,
                "processedDeletedKituIds", GSON.toJsonTree(delKitus), "processedDeletedUnitIds", GSON.toJsonTree(delUnits),
                "kitusCount", a.kitus.size(), "totalUnitsCount", unitCount(a), "message", "Сохранено");
    }

    private static void removeUnits(JsonObject kitu, List<String> unitIds) {
        JsonArray units = kitu.getAsJsonArray("units");
        for (int i = units.size() - 1; i >= 0; i--) {
            if (unitIds.contains(str(units.get(i).getAsJsonObject(), "id"))) units.remove(i);
        }
    }

    private JsonObject aggStatus(JsonObject req, String status) throws HttpError {
        AggDoc a = agg(req);
        a.status = status;
        return ok("status", status, "message", status.equals("closed") ? "Документ закрыт" : "Документ открыт");
    }

    // ---------------------------------------------------------------- check-codes

    /**
     * Answers each code from its GTIN (the catalogue's product), the catalogue's codes with their status,
     * and what the stand-in stores: a kitu code of a closed aggregation document is an assembled container
     * (rawChild = its units), a unit of one has that kitu as parent. Codes it knows nothing of go to errors.
     */
    private JsonObject checkCodes(JsonObject req) {
        JsonArray out = new JsonArray();
        List<String> errors = new ArrayList<>();
        for (String received : strings(req, "codes")) {
            if (received == null) continue;
            String code = strip(received);
            String sc = shortCode(code);
            String gtin = gtinOf(code);
            JsonObject product = gtin != null ? products.get(gtin) : null;
            JsonObject known = knownCodes.get(sc);
            List<String> children = new ArrayList<>();
            String parent = null;
            boolean stored = false;
            for (AggDoc a : aggDocs.values()) {
                for (JsonObject k : a.kitus.values()) {
                    boolean isKitu = sc.equals(shortCode(str(k, "code")));
                    for (JsonElement u : k.getAsJsonArray("units")) {
                        String uc = str(u.getAsJsonObject(), "code");
                        if (isKitu && a.status.equals("closed")) children.add(uc);
                        if (sc.equals(shortCode(uc))) {
                            stored = true;
                            if (a.status.equals("closed")) parent = str(k, "code");
                        }
                    }
                    stored |= isKitu;
                }
            }
            for (Doc d : docs.values()) for (String c : d.codes) stored |= sc.equals(shortCode(c));
            if (product == null && known == null && !stored) {
                errors.add("Код не найден: " + received);
                continue;
            }
            JsonObject info = obj("code", received, "shortCode", sc, "gtin", gtin,
                    "status", known != null ? str(known, "status") : product != null ? defaultStatus : null,
                    "childCount", children.size(), "parent", parent, "rawChild", GSON.toJsonTree(children));
            if (known != null) {
                info.add("emissionDate", known.get("emissionDate"));
                info.add("introducedDate", known.get("introducedDate"));
            }
            if (product != null) {
                for (String f : new String[]{"productName", "brand", "ownerName", "ownerInn", "packageType",
                        "generalPackageType", "producerName", "setGtins"}) {
                    if (product.has(f)) info.add(f, product.get(f));
                }
                info.addProperty("isSet", "SET".equals(str(product, "generalPackageType")));
            }
            out.add(info);
        }
        return ok("codes", out, "errors", GSON.toJsonTree(errors));
    }

    /** GTIN from a code starting with AI 01 ("01" + 14 digits, or "(01)"). */
    static String gtinOf(String code) {
        String c = code.startsWith("(01)") ? "01" + code.substring(4) : code;
        if (c.length() >= 16 && c.startsWith("01") && c.substring(2, 16).chars().allMatch(Character::isDigit)) {
            return c.substring(2, 16);
        }
        return null;
    }

    /** Code without its crypto tail: up to the first GS, or 01+GTIN+21+13-char serial when a 91 tail follows. */
    static String shortCode(String code) {
        if (code == null) return "";
        int gs = code.indexOf('\u001d');
        if (gs > 0) return code.substring(0, gs);
        if (code.length() > 33 && gtinOf(code) != null && code.startsWith("21", 16) && code.startsWith("91", 31)) {
            return code.substring(0, 31);
        }
        return code;
    }

    // ---------------------------------------------------------------- helpers

    /** Drops one leading GS (0x1D) or 0xE8, as the app's WireCodes does; some callers send codes unstripped. */
    static String strip(String code) {
        if (code != null && !code.isEmpty() && (code.charAt(0) == '\u001d' || code.charAt(0) == '\u00e8')) {
            return code.substring(1);
        }
        return code;
    }

    private static List<String> stripAll(List<String> codes) {
        List<String> out = new ArrayList<>();
        for (String c : codes) if (c != null) out.add(strip(c));
        return out;
    }

    private String deviceName(String deviceId) {
        for (Device d : devicesByToken.values()) if (d.deviceId.equals(deviceId)) return d.deviceName;
        return null;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JsonObject readJson(Path p) throws IOException {
        return JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject parse(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.isJsonNull() ? null : x.getAsString());
        return out;
    }

    /** JSON object from key/value pairs; null values are left out, as the app's Gson would. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject fail(String key, String message) {
        return obj("success", false, key, message);
    }
}
