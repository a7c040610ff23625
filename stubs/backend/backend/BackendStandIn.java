// Stand-in for the app's backend (AppService, GoVentoryService, connect/token), for tests and the start command.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One HTTP server on 127.0.0.1 serving the paths the app calls, from state seeded by data.json. */
public final class BackendStandIn {
    static final DateTimeFormatter DF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int[] CLOSED = {2, 8, 10, 12, 14, 16, 17};

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject st;
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    static final class Session { JsonObject user; String access, refresh, subv; }

    /** Thrown anywhere in a handler; answered with the error body AppErrorConverter reads. */
    static final class Api extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final String err; final String field;
        Api(int code, String err, String msg, String field) { super(msg); this.code = code; this.err = err; this.field = field; }
    }

    private BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8)
                .replace("{base}", "http://localhost:" + server.getAddress().getPort() + "/");
        Matcher m = Pattern.compile("\\{now([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) m.appendReplacement(sb, LocalDateTime.now().withNano(0)
                .plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).format(DF));
        m.appendTail(sb);
        st = JsonParser.parseString(sb.toString()).getAsJsonObject();
        for (JsonObject wo : all("workOrders", x -> true))   // every work order starts with an "opened" history entry
            if (all("woHistory", h -> i(h, "workOrderId") == i(wo, "workOrderId")).isEmpty())
                st.getAsJsonArray("woHistory").add(hist(wo, 1, s(wo, "contactName"), s(wo, "description"), s(wo, "creationDate")));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStandIn start(int port) throws IOException { return new BackendStandIn(port); }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://localhost:" + port() + "/"; }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    /** The live state (same object the server changes); read it under synchronized(backend) if racing the app. */
    public synchronized JsonObject state() { return st; }

    // ------------------------------------------------------------------ HTTP plumbing

    final class Req {
        final String method; final List<String> seg = new ArrayList<>(); final List<String> a = new ArrayList<>();
        final Map<String, String> query = new HashMap<>(); final byte[] body; final HttpExchange ex; Session session;
        Req(HttpExchange ex) throws IOException {
            this.ex = ex; method = ex.getRequestMethod().toUpperCase();
            for (String p : ex.getRequestURI().getRawPath().split("/")) if (!p.isEmpty()) seg.add(dec(p));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) query.putAll(form(q));
            body = ex.getRequestBody().readAllBytes();
        }
        /** Matches verb and the segments after the prefix, case-insensitively; '*' captures into a. */
        boolean is(String verb, String pattern, int from) {
            String[] p = pattern.split("/");
            if (!method.equals(verb) || seg.size() - from != p.length) return false;
            a.clear();
            for (int k = 0; k < p.length; k++) {
                String v = seg.get(from + k);
                if (p[k].equals("*")) a.add(v); else if (!p[k].equalsIgnoreCase(v)) return false;
            }
            return true;
        }
        String header(String n) { String v = ex.getRequestHeaders().getFirst(n); return v == null ? "" : v.trim(); }
        JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new Api(400, "BAD_REQUEST", "A JSON object was expected", null);
            return e.getAsJsonObject();
        }
        int n(int k) { try { return Integer.parseInt(a.get(k)); } catch (NumberFormatException e) { throw new Api(400, "BAD_REQUEST", "Not a number: " + a.get(k), null); } }
    }

    static final class Resp {
        final int code; final byte[] body; final String type;
        Resp(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    private void handle(HttpExchange ex) {
        Resp out;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                try { out = route(r); }
                catch (Api e) { out = error(e.code, e.err, e.getMessage(), e.field); }
            }
        } catch (Exception e) {
            out = error(500, "SERVER_ERROR", String.valueOf(e), null);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", out.type);
            ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out.body); }
        } catch (IOException ignored) {
        } finally { ex.close(); }
    }

    static Resp json(JsonElement e) { return json(200, e); }
    static Resp json(int code, JsonElement e) { return new Resp(code, new Gson().toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"); }
    static Resp ok() { JsonObject o = new JsonObject(); o.addProperty("success", true); return json(o); }
    static Resp actionResult(JsonElement result) { JsonObject o = new JsonObject(); o.addProperty("success", true); o.add("result", result); return json(o); }

    static Resp error(int code, String err, String desc, String field) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false); o.addProperty("code", code); o.addProperty("errorCode", err);
        o.addProperty("description", desc); o.addProperty("error", err.toLowerCase()); o.addProperty("error_description", desc);
        JsonArray v = new JsonArray();
        if (field != null) { JsonObject f = new JsonObject(); f.addProperty("fieldName", field); f.addProperty("errorMessage", desc); v.add(f); }
        o.add("validation", v);
        return json(code, o);
    }

    static Api notFound(String what, Object id) { return new Api(404, "NOT_FOUND", what + " " + id + " was not found", null); }
    static Api bad(String msg, String field) { return new Api(400, field == null ? "INVALID_OPERATION" : "VALIDATION_ERROR", msg, field); }

    // ------------------------------------------------------------------ routing

    private Resp route(Req r) {
        List<String> low = new ArrayList<>();
        for (String x : r.seg) low.add(x.toLowerCase());
        int f = low.indexOf("files");
        if (f >= 0 && f < low.size() - 1) return file(String.join("/", r.seg.subList(f + 1, r.seg.size())));
        int c = low.indexOf("connect");
        if (c >= 0 && c == low.size() - 2 && low.get(c + 1).equals("token")) return token(r);
        int a = low.lastIndexOf("api");   // AppService paths, with or without a leading api (or a base URL ending in api/)
        String last = low.isEmpty() ? "" : low.get(low.size() - 1);
        if (a < 0 && List.of("tenants", "signin", "licenseagreement", "resetmasteraccesscode", "resetaccesscode").contains(last)) return goVentory(r, low);
        String[] auth = r.header("Authorization").split("\\s+");   // "<token_type> <token>"; "Bearer " alone means no token yet
        String tok = auth[auth.length - 1].equalsIgnoreCase("Bearer") ? "" : auth[auth.length - 1];
        if (!tok.isEmpty()) {
            r.session = tokens.get(tok);
            if (r.session == null) throw new Api(401, "UNAUTHORIZED", "The access token is not valid", null);
        }
        return api(r, a + 1);
    }

    private Resp api(Req r, int p) {
        // work orders
        if (r.is("GET", "workorder/workorderslistlight/*", p)) return woList(store(r.a.get(0)));
        if (r.is("GET", "workorder/*", p)) return json(woOut(wo(r.n(0))));
        if (r.is("GET", "workorder/*/workorderhistory", p)) return woHistory(wo(r.n(0)));
        if (r.is("POST", "workorder/create", p)) return json(createWo(r));
        if (r.is("POST", "workorder/update", p)) return json(updateWo(r));
        if (r.is("PUT", "workorder/*/cancel", p)) return json(cancelWo(r, wo(r.n(0))));
        if (r.is("POST", "workorder/*/retryaction", p)) return json(retryWo(r, wo(r.n(0))));
        if (r.is("PUT", "workorder/*/rejectworkorder", p)) return json(rejectWo(r, wo(r.n(0))));
        if (r.is("PUT", "workorder/*/satisfy", p)) return actionResult(satisfy(r, wo(r.n(0)), true));
        if (r.is("PUT", "workorder/*/unsatisfy", p)) return actionResult(satisfy(r, wo(r.n(0)), false));
        if (r.is("POST", "request/*/quote/*", p)) return actionResult(quote(r, wo(r.n(0)), r.n(1), i(r.json(), "action")));
        if (r.is("GET", "workorder/*/workordernotesandattachments", p)) return notes(wo(r.n(0)));
        if (r.is("POST", "workorder/*/note", p)) return addNote(r, wo(r.n(0)));
        if (r.is("POST", "workorder/*/attachment", p)) return addAttachments(r, wo(r.n(0)));
        // equipment
        if (r.is("GET", "equipment/equipmenttypedetails/*", p)) return json(eqList(store(r.a.get(0)), false, true));
        if (r.is("GET", "equipment/allequipmenttypedetails/*/*", p)) return json(eqList(store(r.a.get(0)), r.a.get(1).equalsIgnoreCase("true"), false));
        if (r.is("GET", "equipment/*/*/models", p)) return storeModels(r, store(r.a.get(0)), r.n(1));
        if (r.is("GET", "equipment/storeequipmentmodeldetails/*/*", p)) { store(r.a.get(0)); return json(eqOut(se(r.n(1)), true, r)); }
        if (r.is("GET", "equipment/equipmenthistory/*", p)) { int id = se(r.n(0)).get("storeEquipmentId").getAsInt(); return json(newestFirst(all("equipmentHistory", h -> i(h, "storeEquipmentId") == id), "actionDate")); }
        if (r.is("GET", "equipment/*/manualsandvideos", p)) return manuals(r.n(0));   // the app sends the equipment model id
        if (r.is("GET", "equipment/equipmentcomplainttypes/*", p)) { int t = type(r.n(0)).get("equipmentTypeId").getAsInt(); return json(arrOf(all("complaintTypes", x -> i(x, "equipmentTypeId") == t || i(x, "equipmentTypeId") == 0))); }
        if (r.is("GET", "equipment/*/manufacturers", p)) return manufacturers(type(r.n(0)));
        if (r.is("GET", "equipment/*/models/*", p)) return models(type(r.n(0)), r.n(1));
        if (r.is("POST", "equipment/storeequipment/add/*", p)) return addEquipment(r);
        if (r.is("PUT", "equipment/*/retire", p)) return retire(r, se(r.n(0)));
        if (r.is("PUT", "equipment/*/move", p)) return move(r, se(r.n(0)));
        if (r.is("GET", "equipment/pmexecutions/*", p)) { int id = i(store(r.a.get(0)), "storeId"); return json(strip(all("maintenanceLogs", x -> i(x, "storeId") == id), "storeId")); }
        if (r.is("POST", "qrcode/generateqrcode", p)) return qr(r, true);
        if (r.is("POST", "qrcode/deleteqrcode", p)) return qr(r, false);
        if (r.is("GET", "qrcode/scanqrcode", p)) return scan(r);
        // maintenance
        if (r.is("GET", "maintenance/schedules/*", p)) return schedules(store(r.a.get(0)));
        if (r.is("POST", "maintenance/schedules/*", p)) return saveSchedule(r, store(r.a.get(0)));
        // settings
        if (r.is("GET", "settings/countries", p)) return json(st.get("countries"));
        if (r.is("GET", "settings/*/locationsettings", p)) return locationSettings(r, storeNo(r.a.get(0)));
        if (r.is("GET", "settings/*/posettings", p)) {
            JsonObject res = new JsonObject(); res.addProperty("ownerMustApprovePO", b(storeNo(r.a.get(0)), "ownerMustApprovePO")); return actionResult(res);
        }
        if (r.is("PUT", "settings/*/posettings/*", p)) { boolean v = flag(r.a.get(1)); String num = s(storeNo(r.a.get(0)), "storeNumber"); for (JsonObject x : all("stores", x -> s(x, "storeNumber").equals(num))) x.addProperty("ownerMustApprovePO", v); return ok(); }
        if (r.is("PUT", "settings/*/canretiresettings/*", p)) { storeNo(r.a.get(0)).addProperty("canRetire", flag(r.a.get(1))); return ok(); }
        if (r.is("PUT", "settings/*/editsettings/*", p)) { store(r.a.get(0)).addProperty("editGoServiceSettings", flag(r.a.get(1))); return ok(); }
        if (r.is("GET", "settings/listofstoresowned/*/*/*", p)) return storesOwned(r);
        // payment, notifications, push, support
        if (r.is("GET", "payment/card/*", p)) return cards(store(r.a.get(0)));
        if (r.is("POST", "payment/card/*", p)) return addCard(r, store(r.a.get(0)));
        if (r.is("GET", "notification/notificationlist", p)) return json(newestFirst(all("notifications", x -> mine(r, i(x, "storeId"))), "notificationDate"));
        if (r.is("POST", "notification/update", p)) return updateNotifications(r);
        if (r.is("POST", "pushnotification/createorupdatetoken", p)) { JsonObject b = r.json(); if (s(b, "Token").isEmpty()) throw bad("Token is required", "Token"); pushToken(s(b, "Token"), r.session, b); return ok(); }
        if (r.is("POST", "pushnotification/cleartoken/*", p)) { String t = r.a.get(0); remove("pushTokens", x -> s(x, "Token").equals(t)); return ok(); }
        if (r.is("POST", "support/uploadlogs/*", p)) return uploadLogs(r);
        throw new Api(404, "NOT_FOUND", "No such endpoint: " + r.method + " /" + String.join("/", r.seg), null);
    }

    // ------------------------------------------------------------------ sign-in and GoVentory

    private Resp token(Req r) {
        Map<String, String> f = form(new String(r.body, StandardCharsets.UTF_8));
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("refresh_token")) {
            String rt = f.getOrDefault("refresh_token", "");
            Session s = tokens.get(rt);
            if (rt.isEmpty() || s == null || !rt.equals(s.refresh)) return error(400, "INVALID_GRANT", "The refresh token is not valid", null);
            s.access = newToken(); tokens.put(s.access, s);
            return json(tokenAnswer(s));
        }
        if (!grant.equals("password")) return error(400, "UNSUPPORTED_GRANT_TYPE", "Unsupported grant type: " + grant, null);
        int type = parseInt(f.get("account_type"));
        JsonObject u = findUser(type, f.getOrDefault("username", "").trim(), f.getOrDefault("password", ""), f.getOrDefault("TenantId", ""));
        if (u == null) return error(400, "INVALID_GRANT", type == 3 ? "The partner id or password is incorrect" : "The store number or access code is incorrect", null);
        Session s = newSession(u);
        if (!f.getOrDefault("deviceToken", "").isEmpty()) pushToken(f.get("deviceToken"), s, null);
        return json(tokenAnswer(s));
    }

    private JsonObject findUser(int type, String name, String secret, String tenant) {
        for (JsonObject u : all("users", x -> i(x, "accountType") == type)) {
            if (!s(u, "username").equalsIgnoreCase(name) || (!tenant.isEmpty() && !tenant.equals(s(u, "tenantId")))) continue;
            if (secret.equals(secretOf(u))) return u;
        }
        if (type == 2) {   // any store signs in with its number and access code
            JsonArray ids = new JsonArray();
            for (JsonObject x : all("stores", x -> s(x, "storeNumber").equalsIgnoreCase(name) && String.valueOf(i(x, "accessCode")).equals(secret))) ids.add(i(x, "storeId"));
            if (ids.size() > 0) { JsonObject u = new JsonObject(); u.addProperty("accountType", 2); u.addProperty("username", name); u.addProperty("name", "Store " + name); u.add("stores", ids); return u; }
        }
        return null;
    }

    private String secretOf(JsonObject u) {
        if (u.has("password")) return s(u, "password");
        JsonObject first = find("stores", "storeId", arr(u, "stores").get(0).getAsInt());
        return first == null ? "" : String.valueOf(i(first, "accessCode"));
    }

    private Session newSession(JsonObject u) {
        Session s = new Session(); s.user = u; s.access = newToken(); s.refresh = newToken(); s.subv = newToken();
        tokens.put(s.access, s); tokens.put(s.refresh, s); tokens.put(s.subv, s);
        return s;
    }

    private String newToken() { byte[] b = new byte[24]; rnd.nextBytes(b); StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }

    private JsonObject tokenAnswer(Session s) {
        boolean partner = i(s.user, "accountType") == 3;
        JsonArray stores = userStores(s.user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.access); o.addProperty("expires_in", 3600); o.addProperty("token_type", "Bearer");
        o.addProperty("refresh_token", s.refresh); o.add("stores", stores);
        o.addProperty("editStoreSettings", partner || (stores.size() > 0 && b(stores.get(0).getAsJsonObject(), "editGoServiceSettings")));
        o.addProperty("numOfUnreadNotification", all("notifications", x -> i(x, "notificationStatusId") == 1 && ownedBy(s.user, i(x, "storeId"))).size());
        o.addProperty("accountType", partner ? "account" : "store");
        o.add("facilityType", st.get("facilityType")); o.add("facilityTypePlural", st.get("facilityTypePlural"));
        o.addProperty("subvtoken", s.subv); o.add("version", st.get("appVersion"));
        return o;
    }

    private JsonArray userStores(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement id : arr(u, "stores")) { JsonObject x = find("stores", "storeId", id.getAsInt()); if (x != null) out.add(x.deepCopy()); }
        return out;
    }

    private boolean ownedBy(JsonObject u, int storeId) { for (JsonElement e : arr(u, "stores")) if (e.getAsInt() == storeId) return true; return false; }
    private boolean mine(Req r, int storeId) { return r.session == null || ownedBy(r.session.user, storeId); }
    private String who(Req r) { return r.session == null ? "Store user" : s(r.session.user, "name"); }

    private Resp storesOwned(Req r) {
        Session s = tokens.getOrDefault(r.a.get(0), r.session);
        if (s == null) throw new Api(401, "UNAUTHORIZED", "Unknown token", null);
        JsonObject body = new JsonObject();
        if (i(s.user, "accountType") == 3) body.addProperty("masterAccessCode", parseInt(s(s.user, "password")));
        body.add("stores", userStores(s.user));
        JsonObject res = new JsonObject(); res.add("body", body);
        return actionResult(res);
    }

    private Resp goVentory(Req r, List<String> low) {
        int n = low.size();
        String last = n == 0 ? "" : low.get(n - 1);
        Session s = tokens.get(r.header("BasicAuthentication"));
        JsonObject o = new JsonObject();
        if (r.method.equals("GET") && last.equals("tenants")) {
            JsonObject res = new JsonObject(); res.add("tenants", st.get("tenants")); o.add("result", res); o.addProperty("status", "success");
        } else if (r.method.equals("POST") && last.equals("signin")) {
            JsonObject b = r.json(); String user = s(b, "userName");
            JsonObject u = !user.isEmpty() ? findUser(3, user, s(b, "password"), "") : findUser(2, s(b, "storeKey"), s(b, "accessCode"), "");
            if (u == null) throw new Api(401, "UNAUTHORIZED", "Sign-in to the store service failed", null);
            JsonObject res = new JsonObject(); res.addProperty("token", newSession(u).subv); o.add("result", res); o.addProperty("status", "success");
        } else if (r.method.equals("GET") && last.equals("licenseagreement")) {
            o = st.getAsJsonObject("licenseAgreement").deepCopy();
        } else if (r.method.equals("POST") && last.equals("licenseagreement")) {
            JsonObject b = r.json();
            if (s(b, "version").isEmpty()) throw bad("version is required", "version");
            JsonObject rec = b.deepCopy(); rec.addProperty("user", s == null ? "" : s(s.user, "username")); rec.addProperty("date", now());
            st.getAsJsonArray("licenseApprovals").add(rec);
            o.addProperty("version", s(b, "version"));
        } else if (r.method.equals("GET") && last.equals("resetmasteraccesscode") && n >= 2) {
            if (s == null || i(s.user, "accountType") != 3) throw new Api(401, "UNAUTHORIZED", "Only a partner can reset the master access code", null);
            String cur = r.seg.get(n - 2);
            if (!cur.isEmpty() && !cur.equals(s(s.user, "password"))) throw bad("The current master access code is wrong", "masterAccessCode");
            int code = newCode(parseInt(s(s.user, "password")));
            s.user.addProperty("password", String.valueOf(code));
            Session ns = newSession(s.user);
            o.addProperty("masterAccessCode", code); o.addProperty("masterToken", ns.subv);
        } else if (r.method.equals("GET") && last.equals("resetaccesscode") && n >= 3) {
            String num = r.seg.get(n - 3), cur = r.seg.get(n - 2);
            List<JsonObject> sts = all("stores", x -> s(x, "storeNumber").equalsIgnoreCase(num));
            if (sts.isEmpty()) throw notFound("Store", num);
            if (!cur.isEmpty() && sts.stream().noneMatch(x -> String.valueOf(i(x, "accessCode")).equals(cur))) throw bad("The current access code is wrong", "accessCode");
            int code = newCode(i(sts.get(0), "accessCode"));
            for (JsonObject x : sts) x.addProperty("accessCode", code);
            o.addProperty("accessCode", code);
        } else {
            throw new Api(404, "NOT_FOUND", "No such endpoint: " + r.method + " /" + String.join("/", r.seg), null);
        }
        return json(o);
    }

    private int newCode(int old) { int c; do { c = 1000 + rnd.nextInt(9000); } while (c == old); return c; }

    // ------------------------------------------------------------------ work orders

    private JsonObject wo(int id) { JsonObject w = find("workOrders", "workOrderId", id); if (w == null) throw notFound("Work order", id); return w; }

    private static boolean closed(int status) { for (int c : CLOSED) if (c == status) return true; return false; }
    private static boolean has(JsonObject wo, int action) { for (JsonElement e : arr(wo, "actions")) if (e.getAsInt() == action) return true; return false; }

    private String statusName(int id) { return s(find("statuses", "id", id), "name"); }

    private JsonObject woOut(JsonObject wo) {
        JsonObject o = new JsonObject();
        JsonObject store = find("stores", "storeId", i(wo, "storeId"));
        for (String k : new String[]{"storeId", "storeNumber", "satelliteNumber", "facilityName", "address1", "city", "stateName", "stateCode", "zip", "country", "phone", "latitude", "longitude"})
            if (store != null && store.has(k)) o.add(k, store.get(k));
        JsonObject sp = find("serviceProviders", "serviceProviderId", i(wo, "serviceProviderId"));
        if (sp != null) copy(sp, o);
        JsonObject se = find("storeEquipment", "storeEquipmentId", i(wo, "storeEquipmentId"));
        if (se != null) {
            JsonObject e = eqOut(se, false, null);
            for (String k : new String[]{"serialNumber", "manufacturerName", "equipmentModelName", "equipmentModelDescription", "equipmentTypeName",
                    "equipmentTypeId", "equipmentModelPath", "warrantyActiveDate", "warrantyExpirationDate"}) if (e.has(k)) o.add(k, e.get(k));
        }
        copy(wo, o);
        int status = i(wo, "status");
        JsonArray acts = new JsonArray();
        for (JsonElement e : arr(wo, "actions")) { JsonObject x = new JsonObject(); x.add("actionId", e); acts.add(x); }
        boolean quotes = arr(wo, "quoteRequests").size() > 0;
        o.add("workOrderActions", acts);
        o.addProperty("statusName", statusName(status));
        o.addProperty("isAwaitingAction", quotes || (has(wo, 12) && has(wo, 9)) || (has(wo, 8) && has(wo, 19)));
        o.addProperty("hasOpenRequests", quotes);
        o.addProperty("canCancelWorkOrder", has(wo, 3));
        o.addProperty("leftFilter", closed(status) ? 2 : 1);
        JsonObject ct = find("complaintTypes", "complaintTypeId", i(wo, "complaintTypeId"));
        if (ct != null) o.addProperty("complaintTypeName", s(ct, "name"));
        JsonArray with = new JsonArray();
        for (JsonObject bt : all("woAttachments", x -> i(x, "workOrderId") == i(wo, "workOrderId") && b(x, "withWorkOrder")))
            with.addAll(arr(bt, "workOrderAttachments"));
        o.add("withWorkOrderAttachments", with);
        if (store != null) { o.addProperty("poSettings", b(store, "ownerMustApprovePO")); o.addProperty("poPermissionDenied", b(store, "ownerMustApprovePO")); }
        return o;
    }

    private Resp woList(JsonObject store) {
        JsonArray list = new JsonArray();
        for (JsonElement wo : newestFirst(all("workOrders", x -> i(x, "storeId") == i(store, "storeId")), "creationDate")) list.add(woOut(wo.getAsJsonObject()));
        JsonObject o = new JsonObject();
        o.add("workOrders", list);
        o.add("leftFilterOptions", filters("All", 0, "Open", 1, "Closed", 2, "Awaiting Action", 3));
        JsonArray right = filters("All Equipment", 0);
        for (JsonObject t : all("equipmentTypes", x -> true)) right.add(filters(s(t, "name"), i(t, "equipmentTypeId")).get(0));
        o.add("rightFilterOptions", right);
        o.add("allStatuses", st.get("statuses"));
        return json(o);
    }

    private JsonObject hist(JsonObject wo, int status, String by, String note, String date) {
        JsonObject h = new JsonObject();
        JsonObject store = find("stores", "storeId", i(wo, "storeId"));
        h.addProperty("workOrderId", i(wo, "workOrderId")); h.addProperty("insertedBy", by == null ? "" : by);
        h.addProperty("storeNumber", s(store, "storeNumber")); h.addProperty("statusId", status);
        h.addProperty("statusDisplayName", statusName(status)); h.addProperty("insertedDate", date == null ? now() : date);
        if (note != null && !note.isEmpty()) h.addProperty("actionNote", note);
        return h;
    }

    /** Moves a work order to a new status with new actions, and records it in its history. */
    private JsonObject change(Req r, JsonObject wo, int status, String note, int... actions) {
        JsonArray a = new JsonArray(); for (int x : actions) a.add(x);
        wo.addProperty("status", status); wo.add("actions", a);
        wo.addProperty("modifiedDate", now()); wo.addProperty("lastActionTime", now());
        wo.remove("statusMessage");
        if (note != null && !note.isEmpty()) wo.addProperty("actionNote", note);
        st.getAsJsonArray("woHistory").add(hist(wo, status, who(r), note, null));
        return woOut(wo);
    }

    /** Newest first, as the app lists it under "new to old"; entries of the same second keep the later one first. */
    private Resp woHistory(JsonObject wo) {
        List<JsonObject> l = all("woHistory", x -> i(x, "workOrderId") == i(wo, "workOrderId"));
        java.util.Collections.reverse(l);
        newestFirst(l, "insertedDate");
        return json(strip(l, "workOrderId"));
    }

    private JsonObject createWo(Req r) {
        JsonObject b = r.json();
        if (s(b, "title").trim().isEmpty()) throw bad("A title is required", "Title");
        if (s(b, "description").trim().isEmpty()) throw bad("A description is required", "Description");
        JsonObject store = store(s(b, "storeNumber"), b.has("satelliteNumber") && !b.get("satelliteNumber").isJsonNull() ? String.valueOf(i(b, "satelliteNumber")) : "");
        if (i(b, "storeEquipmentId") < 0) throw bad("Choose the equipment", "StoreEquipmentId");
        JsonObject se = se(i(b, "storeEquipmentId"));
        if (i(se, "storeId") != i(store, "storeId")) throw bad("This equipment is not at store " + s(store, "storeNumber"), "StoreEquipmentId");
        if (b(se, "isRetired")) throw bad("Service cannot be requested for retired equipment", "StoreEquipmentId");
        JsonObject wo = new JsonObject();
        int id = nextId("workOrders", "workOrderId");
        wo.addProperty("workOrderId", id); wo.addProperty("storeId", i(store, "storeId"));
        wo.addProperty("storeEquipmentId", i(se, "storeEquipmentId"));
        wo.addProperty("serviceProviderId", i(type(i(model(se), "equipmentTypeId")), "serviceProviderId"));
        for (String k : new String[]{"title", "description", "contactName", "contactNumber", "contactEmail", "complaintTypeId", "isUrgent"}) if (b.has(k)) wo.add(k, b.get(k));
        wo.addProperty("scheduleFrom", date(s(b, "scheduleFrom"))); wo.addProperty("scheduleTo", date(s(b, "scheduleTo")));
        wo.addProperty("workOrderType", 1); wo.addProperty("creationDate", now()); wo.addProperty("source", 3);
        wo.addProperty("internalTrackingNumber", s(store, "storeNumber") + "-" + id);
        boolean review = b(store, "ownerMustApprovePO") && (r.session == null || i(r.session.user, "accountType") != 3);
        st.getAsJsonArray("workOrders").add(wo);
        eqEvent(se, "Work order created", "Work order #" + id + ": " + s(b, "title"), who(r));
        JsonObject out = review ? change(r, wo, 15, s(b, "description"), 8, 19) : change(r, wo, 1, s(b, "description"), 3);
        if (review) { wo.addProperty("statusMessage", "This request is awaiting the owner's review"); out = woOut(wo); }
        return out;
    }

    private JsonObject updateWo(Req r) {
        JsonObject b = r.json();
        JsonObject wo = wo(i(b, "workOrderId"));
        if (closed(i(wo, "status"))) throw bad("A closed work order cannot be changed", null);
        for (String k : new String[]{"title", "description", "contactName", "contactNumber", "contactEmail", "complaintTypeId", "isUrgent"})
            if (b.has(k) && !b.get(k).isJsonNull()) wo.add(k, b.get(k));
        if (b.has("storeEquipmentId") && !b.get("storeEquipmentId").isJsonNull()) wo.addProperty("storeEquipmentId", i(se(i(b, "storeEquipmentId")), "storeEquipmentId"));
        if (!s(b, "scheduleFrom").isEmpty()) wo.addProperty("scheduleFrom", date(s(b, "scheduleFrom")));
        if (!s(b, "scheduleTo").isEmpty()) wo.addProperty("scheduleTo", date(s(b, "scheduleTo")));
        if (i(wo, "status") == 15) return change(r, wo, 1, "Approved by the owner", 3);   // owner approval of a pending request
        wo.addProperty("modifiedDate", now());
        return woOut(wo);
    }

    private JsonObject cancelWo(Req r, JsonObject wo) {
        if (!has(wo, 3) && i(wo, "status") != 15) throw bad("This work order cannot be cancelled", null);
        return change(r, wo, i(wo, "status") == 15 ? 17 : 2, s(r.json(), "Note"));
    }

    private JsonObject retryWo(Req r, JsonObject wo) {
        if (!has(wo, 16)) throw bad("This work order cannot be retried", null);
        return change(r, wo, 1, s(r.json(), "Note"), 3);
    }

    private JsonObject rejectWo(Req r, JsonObject wo) {
        if (!has(wo, 19)) throw bad("This work order cannot be rejected", null);
        return change(r, wo, 16, s(r.json(), "Note"));
    }

    private JsonObject satisfy(Req r, JsonObject wo, boolean ok) {
        if (!has(wo, ok ? 12 : 9)) throw bad("This work order is not awaiting confirmation", null);
        JsonObject b = r.json();
        if (!ok) return change(r, wo, 10, s(b, "Note"), 16);
        int rating = i(b, "rating");
        if (rating < 1 || rating > 5) throw bad("The rating must be between 1 and 5", "Rating");
        wo.addProperty("rating", rating); wo.addProperty("ratingDescription", s(b, "Note"));
        JsonObject se = find("storeEquipment", "storeEquipmentId", i(wo, "storeEquipmentId"));
        if (se != null) { se.addProperty("lastServiceDate", now()); eqEvent(se, "Serviced", "Work order #" + i(wo, "workOrderId") + " closed", who(r)); }
        return change(r, wo, 12, s(b, "Note"));
    }

    private JsonObject quote(Req r, JsonObject wo, int quoteId, int action) {
        JsonArray qs = arr(wo, "quoteRequests");
        JsonObject q = null;
        for (JsonElement e : qs) if (i(e.getAsJsonObject(), "quoteRequestId") == quoteId) q = e.getAsJsonObject();
        if (q == null) throw notFound("Quote request", quoteId);
        if (action != 7 && action != 8) throw bad("The action must be 8 (accept) or 7 (decline)", "action");
        qs.remove(q);
        JsonObject out = action == 8 ? change(r, wo, 9, "Cost proposal accepted") : change(r, wo, 8, "Cost proposal declined", 16);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"laborCost", "partsCost", "travelCost", "taxes", "quoteCurrency", "partsQuote"}) if (q.has(k)) d.add(k, q.get(k));
        d.add("totalCost", q.get("quoteNet"));
        JsonArray h = st.getAsJsonArray("woHistory"); h.get(h.size() - 1).getAsJsonObject().add("details", d);
        if (action == 8) { wo.addProperty("amount", Math.round((d(wo, "amount") + d(q, "quoteNet")) * 100) / 100.0); out = woOut(wo); }
        return out;
    }

    private Resp notes(JsonObject wo) {
        int id = i(wo, "workOrderId");
        JsonObject o = new JsonObject();
        o.add("workOrderNotes", arrOf(all("woNotes", x -> i(x, "workOrderId") == id)));
        o.add("workOrderBatchAttachments", arrOf(all("woAttachments", x -> i(x, "workOrderId") == id)));
        return json(o);
    }

    private Resp addNote(Req r, JsonObject wo) {
        String note = s(r.json(), "Note");
        if (note.trim().isEmpty()) throw bad("The note is empty", "Note");
        JsonObject n = new JsonObject();
        n.addProperty("workOrderNoteId", nextId("woNotes", "workOrderNoteId")); n.addProperty("workOrderId", i(wo, "workOrderId"));
        n.addProperty("note", note); n.addProperty("insertedDate", now()); n.addProperty("insertedByName", who(r)); n.addProperty("insertedByRole", 1);
        st.getAsJsonArray("woNotes").add(n);
        return json(n);
    }

    private Resp addAttachments(Req r, JsonObject wo) {
        List<Part> parts = multipart(r);
        boolean with = parts.stream().anyMatch(x -> x.name.equalsIgnoreCase("WithWorkOrder") && new String(x.data, StandardCharsets.UTF_8).trim().equalsIgnoreCase("true"));
        int batch = nextId("woAttachments", "batchId");
        JsonArray paths = new JsonArray(), out = new JsonArray();
        for (Part x : parts) {
            if (x.filename == null) continue;
            String name = "att-" + i(wo, "workOrderId") + "-" + batch + "-" + (paths.size() + 1) + "-" + x.filename.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, x.data);
            JsonObject p = new JsonObject(); p.addProperty("path", url() + "files/" + name); paths.add(p);
            JsonObject a = p.deepCopy();
            a.addProperty("fileName", x.filename); a.addProperty("workOrderAttachmentId", batch * 100 + paths.size());
            a.addProperty("fileSize", x.data.length); a.addProperty("physicalFileName", name); a.addProperty("mimeType", mime(name));
            out.add(a);
        }
        if (paths.size() == 0) throw bad("No file was attached", "Files");
        JsonObject bt = new JsonObject();
        bt.addProperty("batchId", batch); bt.addProperty("workOrderId", i(wo, "workOrderId")); bt.addProperty("withWorkOrder", with);
        bt.addProperty("insertedDate", now()); bt.addProperty("insertedByName", who(r)); bt.addProperty("insertedByRole", 1);
        bt.add("workOrderAttachments", paths);
        st.getAsJsonArray("woAttachments").add(bt);
        return json(out);
    }

    // ------------------------------------------------------------------ equipment

    private JsonObject se(int id) { JsonObject x = find("storeEquipment", "storeEquipmentId", id); if (x == null) throw notFound("Store equipment", id); return x; }
    private JsonObject type(int id) { JsonObject x = find("equipmentTypes", "equipmentTypeId", id); if (x == null) throw notFound("Equipment type", id); return x; }
    private JsonObject model(JsonObject se) { return find("models", "equipmentModelId", i(se, "equipmentModelId")); }

    /** EquipmentDetailsResponse shape (a superset of EquipmentItem), computed from the state. */
    private JsonObject eqOut(JsonObject se, boolean full, Req r) {
        JsonObject o = new JsonObject();
        JsonObject m = model(se), t = find("equipmentTypes", "equipmentTypeId", i(m, "equipmentTypeId"));
        JsonObject store = find("stores", "storeId", i(se, "storeId"));
        copy(find("manufacturers", "manufacturerId", i(m, "manufacturerId")), o);
        copy(find("serviceProviders", "serviceProviderId", i(t, "serviceProviderId")), o);
        copy(m, o); o.remove("manuals"); o.remove("videos");
        copy(se, o); o.remove("qrText"); o.remove("lastServiceDate");
        o.addProperty("equipmentTypeName", s(t, "name")); o.addProperty("isCritical", b(t, "isCritical"));
        o.addProperty("storeNumber", s(store, "storeNumber")); o.addProperty("satelliteNumber", i(store, "satelliteNumber"));
        o.addProperty("storeAddress", s(store, "address1")); o.addProperty("storeCityName", s(store, "city")); o.addProperty("storeStateName", s(store, "stateName"));
        boolean retired = b(se, "isRetired");
        String exp = s(se, "warrantyExpirationDate");
        long days = exp.length() >= 10 ? ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp.substring(0, 10))) : 0;
        boolean expired = exp.length() >= 10 && days < 0;
        o.addProperty("remainingExpiryDays", Math.max(0, days)); o.addProperty("warrantyExpired", expired);
        o.addProperty("leftFilter", retired ? 2 : 1);
        o.addProperty("rightFilter", exp.isEmpty() ? 4 : expired ? 3 : days <= 90 ? 1 : 2);
        String last = s(se, "lastServiceDate");
        o.addProperty("isRecentlyServiced", last.length() >= 10 && ChronoUnit.DAYS.between(LocalDate.parse(last.substring(0, 10)), LocalDate.now()) <= 30);
        o.addProperty("isActive", !retired);
        int id = i(se, "storeEquipmentId");
        List<JsonObject> wos = all("workOrders", x -> i(x, "storeEquipmentId") == id);
        boolean open = wos.stream().anyMatch(x -> !closed(i(x, "status")));
        boolean recent = wos.stream().anyMatch(x -> closed(i(x, "status")) && s(x, "modifiedDate").length() >= 10
                && ChronoUnit.DAYS.between(LocalDate.parse(s(x, "modifiedDate").substring(0, 10)), LocalDate.now()) <= 14);
        o.addProperty("hasOpenWorkOrder", open);
        o.addProperty("hasOpenWorkOrderMessage", open ? "This equipment already has an open work order" : "");
        o.addProperty("hasRecentClosedWorkOrder", recent);
        o.addProperty("hasRecentClosedWorkOrderMessage", recent ? "This equipment was serviced in the last two weeks" : "");
        boolean can = !retired && (t == null || !t.has("canRequestService") || b(t, "canRequestService"));
        o.addProperty("canRequestService", can);
        o.addProperty("cannotRequestServiceReason", can ? "" : retired ? "This equipment is retired" : "Service cannot be requested for this equipment type");
        o.addProperty("poSettings", b(store, "ownerMustApprovePO")); o.addProperty("poPermissionDenied", b(store, "ownerMustApprovePO"));
        double fee = d(m, "diagnosticFeeUS");
        o.addProperty("diagnosticFeeToUse", fee); o.addProperty("diagnosticFeeTotal", fee); o.addProperty("currency", "$");
        if (full) { JsonArray a = new JsonArray(); for (JsonElement w : newestFirst(wos, "creationDate")) a.add(woOut(w.getAsJsonObject())); o.add("assignedWorkOrders", a); }
        return o;
    }

    private List<JsonObject> storeEq(JsonObject store, int typeId, boolean includeRetired) {
        return all("storeEquipment", x -> i(x, "storeId") == i(store, "storeId") && i(model(x), "equipmentTypeId") == typeId && (includeRetired || !b(x, "isRetired")));
    }

    private JsonObject eqList(JsonObject store, boolean withNonExisting, boolean includeRetired) {
        JsonArray types = new JsonArray();
        for (JsonObject t : all("equipmentTypes", x -> true)) {
            int tid = i(t, "equipmentTypeId");
            List<JsonObject> ses = storeEq(store, tid, includeRetired);
            if (ses.isEmpty() && !withNonExisting) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"equipmentTypeId", "name", "logoPath"}) o.add(k, t.get(k));
            o.addProperty("numOfStoreEquipment", ses.size());
            boolean can = !t.has("canRequestService") || b(t, "canRequestService");
            o.addProperty("canRequestService", can); o.addProperty("cannotRequestServiceReason", can ? "" : "Service cannot be requested for this equipment type");
            JsonArray list = new JsonArray(); for (JsonObject x : ses) list.add(eqOut(x, false, null));
            o.add("storeEquipment", list);
            types.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("equipmentTypes", types);
        o.add("leftFilterOptions", filters("All Statuses", 0, "Active", 1, "Retired", 2));
        o.add("rightFilterOptions", filters("All Warranties", 0, "Expiring Soon", 1, "In Warranty", 2, "Expired", 3, "No Warranty", 4));
        return o;
    }

    private Resp storeModels(Req r, JsonObject store, int typeId) {
        type(typeId);
        JsonArray out = new JsonArray();
        for (JsonObject m : all("models", x -> i(x, "equipmentTypeId") == typeId)) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"equipmentTypeId", "equipmentModelId", "equipmentModelName", "equipmentModelLogo", "equipmentModelPath", "manufacturerId"}) if (m.has(k)) o.add(k, m.get(k));
            o.addProperty("manufacturerName", s(find("manufacturers", "manufacturerId", i(m, "manufacturerId")), "manufacturerName"));
            JsonArray list = new JsonArray();
            for (JsonObject se : all("storeEquipment", x -> i(x, "storeId") == i(store, "storeId") && i(x, "equipmentModelId") == i(m, "equipmentModelId") && !b(x, "isRetired")))
                list.add(eqOut(se, false, r));
            boolean open = false, recent = false;
            for (JsonElement e : list) { open |= b(e.getAsJsonObject(), "hasOpenWorkOrder"); recent |= b(e.getAsJsonObject(), "hasRecentClosedWorkOrder"); }
            o.addProperty("hasOpenWorkOrder", open); o.addProperty("hasRecentClosedWorkOrder", recent);
            o.addProperty("poSettings", b(store, "ownerMustApprovePO")); o.addProperty("poPermissionDenied", b(store, "ownerMustApprovePO"));
            o.add("storeEquipment", list);
            out.add(o);
        }
        return json(out);
    }

    private Resp manuals(int modelId) {
        JsonObject m = find("models", "equipmentModelId", modelId), o = new JsonObject();
        if (m == null) throw notFound("Equipment model", modelId);
        o.add("manuals", arr(m, "manuals"));
        o.add("videos", arr(m, "videos"));
        return json(o);
    }

    private Resp manufacturers(JsonObject t) {
        JsonArray out = new JsonArray();
        for (JsonObject man : all("manufacturers", x -> !all("models", m -> i(m, "manufacturerId") == i(x, "manufacturerId") && i(m, "equipmentTypeId") == i(t, "equipmentTypeId")).isEmpty())) {
            JsonObject o = new JsonObject(); o.add("manufacturerId", man.get("manufacturerId")); o.add("manufacturerName", man.get("manufacturerName")); out.add(o);
        }
        return json(out);
    }

    private Resp models(JsonObject t, int manId) {
        JsonArray out = new JsonArray();
        for (JsonObject m : all("models", x -> i(x, "equipmentTypeId") == i(t, "equipmentTypeId") && i(x, "manufacturerId") == manId)) {
            JsonObject o = new JsonObject(); o.add("name", m.get("equipmentModelName")); o.add("id", m.get("equipmentModelId")); out.add(o);
        }
        return json(out);
    }

    private void eqEvent(JsonObject se, String display, String action, String user) {
        JsonObject h = new JsonObject();
        h.addProperty("storeEquipmentId", i(se, "storeEquipmentId")); h.addProperty("serialNumber", s(se, "serialNumber"));
        h.addProperty("displayMessage", display); h.addProperty("actionMessage", action); h.addProperty("actionDate", now()); h.addProperty("userName", user);
        st.getAsJsonArray("equipmentHistory").add(h);
    }

    private Resp addEquipment(Req r) {
        Map<String, String> f = form(new String(r.body, StandardCharsets.UTF_8));
        JsonObject m = find("models", "equipmentModelId", parseInt(f.get("EquipmentModelId")));
        if (m == null) throw bad("Choose a model", "EquipmentModelId");
        if (i(m, "manufacturerId") != parseInt(f.get("ManufacturerId"))) throw bad("The model is not made by this manufacturer", "ManufacturerId");
        String serial = f.getOrDefault("SerialNumber", "").trim();
        if (serial.isEmpty()) throw bad("A serial number is required", "SerialNumber");
        JsonObject store = store(f.getOrDefault("StoreNumber", ""), f.getOrDefault("SatelliteNumber", ""));
        if (!all("storeEquipment", x -> s(x, "serialNumber").equalsIgnoreCase(serial) && i(x, "equipmentModelId") == i(m, "equipmentModelId") && !b(x, "isRetired")).isEmpty())
            throw bad("Equipment with serial number " + serial + " already exists", "SerialNumber");
        JsonObject se = new JsonObject();
        se.addProperty("storeEquipmentId", nextId("storeEquipment", "storeEquipmentId")); se.addProperty("storeId", i(store, "storeId"));
        se.addProperty("equipmentModelId", i(m, "equipmentModelId")); se.addProperty("serialNumber", serial);
        if (!f.getOrDefault("WarrantyActiveDate", "").isEmpty()) se.addProperty("warrantyActiveDate", date(f.get("WarrantyActiveDate")));
        if (!f.getOrDefault("WarrantyExpirationDate", "").isEmpty()) se.addProperty("warrantyExpirationDate", date(f.get("WarrantyExpirationDate")));
        se.addProperty("isRetired", false); se.addProperty("source", parseInt(f.get("source")));
        st.getAsJsonArray("storeEquipment").add(se);
        eqEvent(se, "Equipment added", "Added to store " + s(store, "storeNumber") + "-" + i(store, "satelliteNumber"), who(r));
        JsonObject o = new JsonObject(); o.addProperty("success", true); o.add("equipmentDetails", eqOut(se, false, r));
        return json(o);
    }

    private Resp retire(Req r, JsonObject se) {
        if (b(se, "isRetired")) throw bad("This equipment is already retired", null);
        se.addProperty("isRetired", true);
        String note = s(r.json(), "note");
        eqEvent(se, "Equipment retired", note.isEmpty() ? "Retired" : note, who(r));
        return ok();
    }

    private Resp move(Req r, JsonObject se) {
        JsonObject b = r.json();
        JsonObject to = store(s(b, "NewStoreNumber"), b.has("NewSatelliteNumber") && !b.get("NewSatelliteNumber").isJsonNull() ? String.valueOf(i(b, "NewSatelliteNumber")) : "");
        JsonObject from = find("stores", "storeId", i(se, "storeId"));
        if (i(to, "storeId") == i(se, "storeId")) throw bad("The equipment is already at this location", "NewStoreNumber");
        se.addProperty("storeId", i(to, "storeId"));
        eqEvent(se, "Equipment moved", "Moved from " + s(from, "storeNumber") + "-" + i(from, "satelliteNumber") + " to " + s(to, "storeNumber") + "-" + i(to, "satelliteNumber"), who(r));
        return ok();
    }

    private Resp qr(Req r, boolean generate) {
        JsonObject b = r.json();
        JsonObject store = store(s(b, "StoreNumber"), b.has("Satellite") && !b.get("Satellite").isJsonNull() ? String.valueOf(i(b, "Satellite")) : "");
        List<JsonObject> hit = all("storeEquipment", x -> i(x, "storeId") == i(store, "storeId")
                && (s(x, "serialNumber").equalsIgnoreCase(s(b, "SerialNumber")) || (!generate && !s(b, "qrCodePath").isEmpty() && s(b, "qrCodePath").equals(s(x, "qrCodePath")))));
        if (hit.isEmpty()) throw notFound("Equipment with serial number", s(b, "SerialNumber"));
        JsonObject se = hit.get(0);
        int id = i(se, "storeEquipmentId");
        if (generate) {
            se.addProperty("qrText", "GSQR-" + id);
            se.addProperty("qrCodePath", url() + "files/qr-" + id + ".png"); se.addProperty("qrCodePDFPath", url() + "files/qr-" + id + ".pdf");
        } else {
            if (!se.has("qrCodePath")) throw bad("This equipment has no QR code", null);
            se.remove("qrText"); se.remove("qrCodePath"); se.remove("qrCodePDFPath");
        }
        eqEvent(se, generate ? "QR code generated" : "QR code deleted", "QR code GSQR-" + id, who(r));
        return ok();
    }

    private Resp scan(Req r) {
        String text = r.query.getOrDefault("Text", "").trim();
        String num = r.query.getOrDefault("StoreNumber", ""), sat = r.query.getOrDefault("SatelliteNumber", "");
        JsonObject store = num.isEmpty() ? null : store(num, sat);
        for (JsonObject se : all("storeEquipment", x -> store == null || i(x, "storeId") == i(store, "storeId")))
            if (!text.isEmpty() && (text.equalsIgnoreCase(s(se, "qrText")) || text.equalsIgnoreCase(s(se, "serialNumber"))
                    || text.equals(String.valueOf(i(se, "storeEquipmentId"))) || text.equals(s(se, "qrCodePath"))))
                return json(eqOut(se, true, r));
        throw notFound("Equipment for the QR code", text);
    }

    // ------------------------------------------------------------------ maintenance

    private Resp schedules(JsonObject store) {
        JsonArray out = new JsonArray();
        for (JsonObject rec : all("recurrences", x -> true)) {
            List<JsonObject> list = all("schedules", x -> i(x, "storeId") == i(store, "storeId") && i(x, "recurrenceId") == i(rec, "recurrenceId"));
            if (list.isEmpty()) continue;
            JsonObject o = new JsonObject(); o.add("recurrenceName", rec.get("recurrenceName")); o.add("recurrenceId", rec.get("recurrenceId"));
            JsonArray scs = strip(list, "recurrenceId");
            for (JsonElement sc : scs) counted(store, sc.getAsJsonObject());
            o.add("schedules", scs); out.add(o);
        }
        return json(out);
    }

    private JsonObject counted(JsonObject store, JsonObject sc) {   // the store's equipment of each type
        for (JsonElement t : arr(sc, "equipmentTypes"))
            t.getAsJsonObject().addProperty("numOfStoreEquipment", storeEq(store, i(t.getAsJsonObject(), "equipmentTypeId"), false).size());
        return sc;
    }

    private Resp saveSchedule(Req r, JsonObject store) {
        JsonObject b = r.json();
        int statusId = i(b, "statusId");
        if (statusId != 0 && statusId != 1) throw bad("statusId must be 0 or 1", "statusId");
        JsonObject sc = find("schedules", "scheduleId", i(b, "scheduleId"));
        if (sc != null && i(sc, "storeId") != i(store, "storeId")) throw notFound("Schedule", i(b, "scheduleId") + " at store " + s(store, "storeNumber"));
        if (statusId == 1 && s(b, "storeScheduleName").trim().isEmpty()) throw bad("A schedule name is required", "storeScheduleName");
        if (sc == null) {
            sc = b.deepCopy();
            sc.addProperty("scheduleId", nextId("schedules", "scheduleId")); sc.addProperty("recurrenceId", 1);
            sc.addProperty("storeId", i(store, "storeId")); sc.addProperty("satelliteNumber", i(store, "satelliteNumber"));
            st.getAsJsonArray("schedules").add(sc);
        }
        sc.addProperty("statusId", statusId); sc.addProperty("status", statusId == 1 ? "Active" : "Inactive");
        if (statusId == 1) {
            sc.addProperty("storeScheduleName", s(b, "storeScheduleName"));
            if (!s(b, "nextOcurrence").isEmpty()) sc.addProperty("nextOcurrence", date(s(b, "nextOcurrence")));
            if (!sc.has("storeScheduleId")) sc.addProperty("storeScheduleId", 1000 + i(sc, "scheduleId"));
        } else {
            sc.remove("nextOcurrence");
            JsonObject last = find("workOrders", "workOrderId", i(sc, "lastWorkOrder"));   // deactivating cancels the pending PM work order
            if (last != null && !closed(i(last, "status"))) change(r, last, 2, "Schedule deactivated");
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true); o.addProperty("message", statusId == 1 ? "Schedule activated" : "Schedule deactivated");
        JsonObject res = counted(store, sc.deepCopy()); res.remove("recurrenceId"); o.add("result", res);
        return json(o);
    }

    // ------------------------------------------------------------------ settings, payment, notifications, support

    private Resp locationSettings(Req r, JsonObject store) {
        JsonObject x = new JsonObject();
        x.addProperty("ownerMustApprovePO", b(store, "ownerMustApprovePO"));
        x.addProperty("editStoreSettings", (r.session != null && i(r.session.user, "accountType") == 3) || b(store, "editGoServiceSettings"));
        x.addProperty("canRetire", b(store, "canRetire"));
        JsonArray res = new JsonArray(); res.add(x);
        return actionResult(res);
    }

    private Resp cards(JsonObject store) {
        JsonObject res = new JsonObject();
        res.add("cards", strip(all("cards", x -> i(x, "storeId") == i(store, "storeId")), "storeId"));
        res.add("max_allowed_card_count", st.get("maxAllowedCardCount"));
        return actionResult(res);
    }

    private Resp addCard(Req r, JsonObject store) {
        JsonObject b = r.json();
        JsonObject ci = b.has("card_info") && b.get("card_info").isJsonObject() ? b.getAsJsonObject("card_info") : new JsonObject();
        String number = s(ci, "card_number").replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}")) throw bad("The card number is not valid", "card_number");
        if (!s(ci, "cvv").matches("\\d{3,4}")) throw bad("The security code is not valid", "cvv");
        int month = parseInt(s(ci, "exp_date_month"));
        if (month < 1 || month > 12) throw bad("The expiration month is not valid", "exp_date_month");
        if (!s(ci, "exp_date_year").matches("\\d{2}|\\d{4}")) throw bad("The expiration year is not valid", "exp_date_year");
        if (s(ci, "cardholder_name").trim().isEmpty()) throw bad("The cardholder name is required", "cardholder_name");
        boolean replace = b(b, "replace");
        if (replace) remove("cards", x -> i(x, "storeId") == i(store, "storeId"));
        else if (all("cards", x -> i(x, "storeId") == i(store, "storeId")).size() >= i(st, "maxAllowedCardCount")) throw bad("The maximum number of cards is reached", null);
        String type = number.startsWith("4") ? "Visa" : number.matches("5[1-5].*|2[2-7].*") ? "MasterCard" : number.matches("3[47].*") ? "American Express" : number.startsWith("6") ? "Discover" : "Card";
        String last4 = number.substring(number.length() - 4);
        JsonObject info = new JsonObject();
        info.addProperty("type_icon", url() + "files/card-" + type.toLowerCase().replace(' ', '-') + ".png");
        info.addProperty("lastFourDigits", last4); info.addProperty("displayName", type + " ending in " + last4); info.addProperty("type", type);
        info.addProperty("cardholder_name", s(ci, "cardholder_name")); info.addProperty("exp_date_month", s(ci, "exp_date_month")); info.addProperty("exp_date_year", s(ci, "exp_date_year"));
        JsonObject card = new JsonObject();
        card.addProperty("storeId", i(store, "storeId")); card.addProperty("resource_id", nextId("cards", "resource_id"));
        card.add("billing_address", b.has("billing_address") ? b.get("billing_address") : new JsonObject()); card.add("card_info", info);
        st.getAsJsonArray("cards").add(card);
        return ok();
    }

    private Resp updateNotifications(Req r) {
        JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
        if (!body.isJsonArray()) throw bad("A list of notifications was expected", null);
        JsonArray out = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject n = find("notifications", "notificationId", i(e.getAsJsonObject(), "notificationId"));
            if (n == null) throw notFound("Notification", i(e.getAsJsonObject(), "notificationId"));
            int status = i(e.getAsJsonObject(), "notificationStatusId");
            if (status != 1 && status != 2) throw bad("notificationStatusId must be 1 or 2", "notificationStatusId");
            n.addProperty("notificationStatusId", status);
            out.add(n);
        }
        return json(out);
    }

    private void pushToken(String token, Session s, JsonObject body) {
        remove("pushTokens", x -> s(x, "Token").equals(token));
        JsonObject t = body == null ? new JsonObject() : body.deepCopy();
        t.addProperty("Token", token); t.addProperty("username", s == null ? "" : s(s.user, "username")); t.addProperty("date", now());
        st.getAsJsonArray("pushTokens").add(t);
    }

    private Resp uploadLogs(Req r) {
        JsonObject rec = new JsonObject();
        rec.addProperty("storeNumber", r.a.get(0)); rec.addProperty("date", now());
        for (Part x : multipart(r)) {
            if (x.filename == null) rec.addProperty(x.name, new String(x.data, StandardCharsets.UTF_8));
            else { rec.addProperty(x.name + "FileName", x.filename); rec.addProperty(x.name + "Size", x.data.length); }
        }
        if (!rec.has("archiveFileName")) throw bad("The log archive is missing", "archive");
        st.getAsJsonArray("uploadedLogs").add(rec);
        return ok();
    }

    // ------------------------------------------------------------------ files the server produces

    private Resp file(String name) {
        byte[] b = files.get(name);
        String lower = name.toLowerCase();
        if (b == null) {
            if (lower.endsWith(".pdf")) b = StandInFiles.pdf("GoService document " + name.replaceAll("\\.pdf$", ""));
            else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) b = StandInFiles.png(name);
            else if (lower.endsWith(".mp4")) b = StandInFiles.MP4;
            else if (lower.endsWith(".html")) b = ("<html><body><h1>License Agreement</h1><p>Version " + s(st.getAsJsonObject("licenseAgreement"), "version")
                    + ". Use of this app is subject to these terms.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            else throw notFound("File", name);
        }
        return new Resp(200, b, mime(lower));
    }

    static String mime(String n) {
        n = n.toLowerCase();
        return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    // ------------------------------------------------------------------ small helpers

    static final class Part { String name, filename; byte[] data; }

    private static List<Part> multipart(Req r) {
        String ct = r.header("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!m.find()) throw bad("A multipart body was expected", null);
        String all = new String(r.body, StandardCharsets.ISO_8859_1), sep = "--" + m.group(1);
        List<Part> out = new ArrayList<>();
        for (String chunk : all.split(Pattern.quote(sep))) {
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = chunk.substring(0, h), data = chunk.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            Part p = new Part(); p.name = n.group(1); p.filename = f.find() ? f.group(1) : null; p.data = data.getBytes(StandardCharsets.ISO_8859_1);
            out.add(p);
        }
        return out;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int k = kv.indexOf('=');
            m.put(URLDecoder.decode(k < 0 ? kv : kv.substring(0, k), StandardCharsets.UTF_8), k < 0 ? "" : URLDecoder.decode(kv.substring(k + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Path segments keep '+' literally; form and query values use '+' for a space. */
    static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    /** {store}-{sat}: split on the first '-', so "1001--1" is store 1001 with satellite -1 (meaning any). */
    private JsonObject store(String s) { int k = s.indexOf('-'); return k < 0 ? store(s, "") : store(s.substring(0, k), s.substring(k + 1)); }

    /** As store(s), for the settings paths, which take the store number and not the store key. */
    private JsonObject storeNo(String s) { JsonObject x = store(s); if (!s(x, "storeNumber").equalsIgnoreCase(s.split("-")[0])) throw notFound("Store", s); return x; }

    private JsonObject store(String num, String sat) {
        for (JsonObject x : all("stores", x -> s(x, "storeNumber").equalsIgnoreCase(num) || s(x, "storeKey").equalsIgnoreCase(num)))
            if (sat.isEmpty() || sat.equals("-1") || sat.equals(String.valueOf(i(x, "satelliteNumber")))) return x;
        throw notFound("Store", num + (sat.isEmpty() ? "" : "-" + sat));
    }

    private static boolean flag(String v) { if (v.equals("1") || v.equalsIgnoreCase("true")) return true; if (v.equals("0") || v.equalsIgnoreCase("false")) return false; throw bad("The value must be 0 or 1", null); }

    private static JsonArray filters(Object... nameId) {
        JsonArray a = new JsonArray();
        for (int k = 0; k < nameId.length; k += 2) { JsonObject o = new JsonObject(); o.addProperty("name", (String) nameId[k]); o.addProperty("id", (Integer) nameId[k + 1]); a.add(o); }
        return a;
    }

    private List<JsonObject> all(String arr, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : st.getAsJsonArray(arr)) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String arr, String key, int id) { List<JsonObject> l = all(arr, x -> i(x, key) == id); return l.isEmpty() ? null : l.get(0); }
    private void remove(String arr, Predicate<JsonObject> p) { JsonArray a = st.getAsJsonArray(arr); for (JsonObject x : all(arr, p)) a.remove(x); }
    private int nextId(String arr, String key) { int max = 0; for (JsonObject x : all(arr, y -> true)) max = Math.max(max, i(x, key)); return max + 1; }

    private static JsonArray arrOf(List<JsonObject> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }
    private static JsonArray strip(List<JsonObject> l, String key) { JsonArray a = new JsonArray(); for (JsonObject x : l) { JsonObject c = x.deepCopy(); c.remove(key); a.add(c); } return a; }
    private static JsonArray newestFirst(List<JsonObject> l, String key) { l.sort((x, y) -> s(y, key).compareTo(s(x, key))); return arrOf(l); }
    private static void copy(JsonObject from, JsonObject to) { if (from != null) for (Map.Entry<String, JsonElement> e : from.entrySet()) to.add(e.getKey(), e.getValue().deepCopy()); }

    static JsonArray arr(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
    static boolean b(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonPrimitive() && e.getAsBoolean(); }
    static double d(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); try { return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); } catch (RuntimeException x) { return 0; } }
    static int i(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); try { return e == null || e instanceof JsonNull ? -1 : e.getAsInt(); } catch (RuntimeException x) { return -1; } }
    static int parseInt(String s) { try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; } }
    static String now() { return LocalDateTime.now().withNano(0).format(DF); }
    /** The app sends yyyy-MM-dd'T'HH:mm:00Z (with an offset); the state keeps yyyy-MM-dd'T'HH:mm:ss. */
    static String date(String v) { Matcher m = Pattern.compile("^(\\d{4}-\\d\\d-\\d\\d)[T ](\\d\\d:\\d\\d)(:\\d\\d)?").matcher(v); return m.find() ? m.group(1) + "T" + m.group(2) + (m.group(3) == null ? ":00" : m.group(3)) : v; }
}
