package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the cloud API (shared/notes/hosts.md section 1): an HTTP server on 127.0.0.1 at a
 * free port, reached through CloudConnector.configure(2, url(), false), which makes every call go
 * to url()/api/PATH. It keeps the accounts, sessions, network documents and images it is sent and
 * answers from them. The session travels in CloudRequest.SESSION_HEADER. Replies follow the app's
 * readers: a profile as Profile.toJson writes it (user/login, network/session, user, user/ID),
 * {"id", "session", "role", "revision"} for a new network (CreateNetworkSuccess), {"session",
 * "role", "keyID"} for a network login (LoginSuccess), the identity for network/uuid/UUID
 * (ResolveNetworkHandler), {"revision"} for a PUT of a network, or the stored document when the sent revision is older
 * (SyncNetworkCallback). Errors use the
 * codes CloudConnector.resultFromStatusCode maps: 401 bad credentials or session, 403 a closed
 * network refused, 404 unknown account, network or image.
 * It also answers the init call from the firmware images it holds, serves those images, fixture
 * icons and unpair keys as a test puts them in, keeps each network's history (backups and the
 * documents PUTs replaced) and restores from it, keeps the users (ACL) of sites and networks, the
 * sites and the feedback it is sent; a network removed by its admin answers 410 from then on.
 */
public final class CloudServer {
    /** Role ordinals of app.control.AccessRole. */
    static final int ROLE_USER = 1, ROLE_MANAGER = 2, ROLE_ADMIN = 3;
    static final java.util.Set<String> KEYWORDS = java.util.Set.of("login", "reset", "uuid", "session", "password", "image");
    /** Further fixed path words: the files served under fixture/ and a network's history and users. */
    static final java.util.Set<String> PATH_WORDS = java.util.Set.of("icon", "firmware", "unpair", "history", "acl", "network");

    public final HttpServer server;
    /** Accounts by e-mail; each holds "user", "email", "password" and the profile fields. */
    public final Map<String, JSONObject> accounts = new HashMap<>();
    /** Session token to the user id, or to "network:ID:ROLE" for a network session. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Network documents by cloud id, as the app last sent them plus the stored "revision". */
    public final Map<String, JSONObject> networks = new HashMap<>();
    /** Images by id, stored as sent (encrypted). */
    public final Map<String, byte[]> images = new HashMap<>();
    /**
     * Rigado gateways by serial: each a status document as GET gateways/SERIAL answers it
     * (GatewayStatus.fromJson), whose configurations.configurations POST configurations?serial=
     * replaces by type; a Wi-Fi connection whose WPA-PSK passphrase is not 8 to 63 characters long
     * is refused (403).
     */
    public final Map<String, JSONObject> gateways = new HashMap<>();
    /** E-mail addresses a password reset was asked for. */
    public final Map<String, Integer> resets = new HashMap<>();
    /** Firmware images by grade ordinal, as their makers put them here; the init reply gives their versions. */
    public final Map<Integer, byte[]> firmware = new HashMap<>();
    /** Public keys the init reply hands out (NetworkKey.fromJson). */
    public final org.json.JSONArray publicKeys = new org.json.JSONArray();
    /** Fixture icons by fixture id. */
    public final Map<String, byte[]> icons = new HashMap<>();
    /**
     * Each network's history by cloud id: backups made on request and a snapshot of each document a
     * PUT replaced, as {"id", "name", "date", "type", "network"} in the order they were made.
     */
    public final Map<String, java.util.List<JSONObject>> history = new HashMap<>();
    /** Sites by id, as Site.toJson sends them plus the stored "revision". */
    public final Map<String, JSONObject> sites = new HashMap<>();
    /** The users of a site or network, by "site/ID" or "network/ID": user id to role ordinal. */
    public final Map<String, Map<String, Integer>> acl = new HashMap<>();
    /** Ids of removed networks: every later request on one is answered 410 (gone). */
    public final java.util.Set<String> removed = new java.util.HashSet<>();
    /** Feedback messages as sent (FeedbackRequest), with the "id" and the sender's "user" added. */
    public final java.util.List<JSONObject> feedback = new java.util.ArrayList<>();
    /** Unpair secrets of the devices the cloud knows, by address (12 hex digits, upper case). */
    public final Map<String, byte[]> unpairSecrets = new HashMap<>();
    /** Fixture descriptions by fixture id, as FixtureInfo reads them (fixture/ID). */
    public final Map<String, JSONObject> fixtures = new HashMap<>();
    /** Firmware images by fixture id (fixture/ID/firmware/CURRENT). */
    public final Map<String, byte[]> firmwareImages = new HashMap<>();
    /** The push token each user last signed in with, by user id (the device the cloud pushes to). */
    public final Map<String, String> pushTokens = new HashMap<>();
    /** Each request answered, as "METHOD path". */
    public final java.util.List<String> requests = new java.util.ArrayList<>();
    /** The query of the request being answered. */
    String query;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(null);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Base URL of the Rigado API stand-in (RigadoConnector.baseUrl). */
    public java.net.URL rigadoUrl() throws java.net.MalformedURLException {
        return new java.net.URL(url() + "/api/");
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        int status;
        Object reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            String session = exchange.getRequestHeaders().getFirst("X-Session");
            Object[] result;
            synchronized (this) {
                query = exchange.getRequestURI().getRawQuery();
                requests.add(exchange.getRequestMethod() + " " + String.join("/", path));
                result = answer(exchange.getRequestMethod(), path, body, session);
            }
            status = (Integer) result[0];
            reply = result[1];
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
        }
        byte[] data;
        if (reply instanceof byte[]) {
            data = (byte[]) reply;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            data = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static Object[] reply(int status, Object body) {
        return new Object[] {status, body};
    }

    static Object[] error(int status, String message) throws Exception {
        return reply(status, new JSONObject().put("error", message));
    }

    Object[] answer(String method, String[] p, byte[] body, String session) throws Exception {
        // The route names each id segment ID: "POST network/ID/session", "GET network/uuid/ID".
        StringBuilder route = new StringBuilder(method).append(' ').append(p[0]);
        for (int i = 1; i < p.length; i++) {
            route.append('/').append(KEYWORDS.contains(p[i]) || PATH_WORDS.contains(p[i]) ? p[i] : "ID");
        }
        JSONObject json = body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (p[0].equals("network") && p.length > 1 && removed.contains(p[1])) {
            return error(410, "network removed");
        }
        switch (route.toString()) {
            case "POST user": {
                String email = json.optString("email", "");
                if (email.isEmpty() || json.optString("password", "").isEmpty()) {
                    return error(400, "email and password required");
                }
                if (accounts.containsKey(email)) {
                    return error(403, "account exists");
                }
                JSONObject account = new JSONObject(json.toString());
                account.remove("token");
                account.put("user", newId());
                accounts.put(email, account);
                return reply(200, profile(account, newSession(account.getString("user"))));
            }
            case "POST user/login":
            case "POST network/session": {
                JSONObject account = accounts.get(json.optString("email"));
                if (account == null || !account.getString("password").equals(json.optString("password"))) {
                    return error(401, "wrong e-mail or password");
                }
                if (json.optString("token", "").length() > 0) {
                    pushTokens.put(account.getString("user"), json.getString("token"));
                }
                return reply(200, profile(account, newSession(account.getString("user"))));
            }
            case "POST user/reset": {
                String email = json.optString("email");
                if (!accounts.containsKey(email)) {
                    return error(404, "no such account");
                }
                resets.merge(email, 1, Integer::sum);
                return reply(200, new JSONObject());
            }
            case "GET user/ID":
            case "PUT user/ID":
            case "DELETE user/ID": {
                JSONObject account = accountById(p[1]);
                if (account == null) {
                    return error(404, "no such user");
                }
                if (session == null || !p[1].equals(sessions.get(session))) {
                    return error(401, "no session");
                }
                if (method.equals("GET")) {
                    return reply(200, profile(account, null));
                }
                if (method.equals("DELETE")) {
                    if (!account.getString("password").equals(json.optString("password"))) {
                        return error(401, "wrong password");
                    }
                    accounts.remove(account.getString("email"));
                    sessions.values().removeIf(p[1]::equals);
                    return reply(204, null);
                }
                for (String key : new String[] {"email", "password", "firstName", "lastName", "company", "mobile"}) {
                    if (json.has(key) && !json.isNull(key)) {
                        account.put(key, json.get(key));
                    }
                }
                return reply(200, profile(account, null));
            }
            case "POST network": {
                String id = newId();
                JSONObject network = new JSONObject(json.toString());
                network.put("id", id);
                network.put("revision", 1);
                networks.put(id, network);
                // The creator is the network's admin.
                String networkSession = newSession("network:" + id + ":" + ROLE_ADMIN);
                return reply(200, new JSONObject().put("id", id).put("uuid", network.optString("uuid")).put("session", networkSession)
                        .put("role", ROLE_ADMIN).put("revision", 1));
            }
            case "GET network/uuid/ID": {
                for (JSONObject network : networks.values()) {
                    if (p[2].equals(network.optString("uuid"))) {
                        JSONObject identity = new JSONObject();
                        for (String key : new String[] {"id", "uuid", "name", "type", "grade", "hueMAC"}) {
                            identity.putOpt(key, network.opt(key));
                        }
                        return reply(200, identity);
                    }
                }
                return error(404, "no such network");
            }
            case "GET network/password/ID":
                return networks.containsKey(p[2]) ? reply(200, new JSONObject()) : error(404, "no such network");
            case "POST network/ID/session": {
                JSONObject network = networks.get(p[1]);
                if (network == null) {
                    return error(404, "no such network");
                }
                // The manager password is the network's administrator password (NetworkPage); an
                // extended network's keys (KeyList.toJson) each give their role to their password.
                String password = json.optString("password", "");
                int role = !password.isEmpty() && password.equals(network.optString("managerPassword")) ? ROLE_ADMIN
                        : !password.isEmpty() && password.equals(network.optString("guestPassword")) || network.optInt("type") == 3 ? ROLE_USER : 0;
                int keyId = 0;
                JSONObject keyStore = network.optJSONObject("keyStore");
                org.json.JSONArray keys = keyStore != null ? keyStore.optJSONArray("keys") : null;
                for (int i = 0; keys != null && i < keys.length() && !password.isEmpty(); i++) {
                    if (password.equals(keys.getJSONObject(i).optString("password"))) {
                        role = keys.getJSONObject(i).optInt("role");
                        keyId = keys.getJSONObject(i).optInt("id");
                        break;
                    }
                }
                if (role == 0) {
                    // A closed network (type 1) refuses outright; the others ask for the password again.
                    return error(network.optInt("type") == 1 ? 403 : 401, "wrong password");
                }
                return reply(200, new JSONObject().put("session", newSession("network:" + p[1] + ":" + role)).put("role", role).put("keyID", keyId));
            }
            case "GET network/ID":
            case "PUT network/ID": {
                JSONObject network = networks.get(p[1]);
                if (network == null) {
                    return error(404, "no such network");
                }
                String owner = session != null ? sessions.get(session) : null;
                if (owner == null || !owner.startsWith("network:" + p[1] + ":")) {
                    return error(401, "no network session");
                }
                if (method.equals("GET")) {
                    return reply(200, network);
                }
                if (Integer.parseInt(owner.substring(owner.lastIndexOf(':') + 1)) < ROLE_MANAGER) {
                    return error(403, "not a manager");
                }
                if (json.optInt("revision") < network.optInt("revision")) {
                    // The sender's copy is older: it gets the stored one (SyncNetworkCallback loads
                    // a reply with "units").
                    return reply(200, network);
                }
                int revision = network.optInt("revision") + 1;
                keepHistory(p[1], "snapshot", "revision " + network.optInt("revision"), network);
                JSONObject stored = new JSONObject(json.toString());
                stored.put("id", p[1]);
                stored.put("revision", revision);
                networks.put(p[1], stored);
                return reply(200, new JSONObject().put("revision", revision));
            }
            case "POST network/ID/image": {
                String owner = session != null ? sessions.get(session) : null;
                if (!networks.containsKey(p[1])) {
                    return error(404, "no such network");
                }
                if (owner == null || !owner.startsWith("network:" + p[1] + ":")) {
                    return error(401, "no network session");
                }
                String id = newId();
                images.put(id, body);
                return reply(200, new JSONObject().put("id", id));
            }
            case "GET image/ID":
                return images.containsKey(p[1]) ? reply(200, images.get(p[1])) : error(404, "no such image");
            case "GET network/ID/history":
            case "POST network/ID/history":
            case "GET network/ID/history/ID":
            case "PUT network/ID/history/ID/ID": {
                JSONObject network = networks.get(p[1]);
                if (network == null) {
                    return error(404, "no such network");
                }
                String owner = session != null ? sessions.get(session) : null;
                if (owner == null || !owner.startsWith("network:" + p[1] + ":")) {
                    return error(401, "no network session");
                }
                java.util.List<JSONObject> entries = history.computeIfAbsent(p[1], id -> new java.util.ArrayList<>());
                if (method.equals("POST")) {
                    // A backup of the stored document, named by its description.
                    String name = json.optString("description", "");
                    JSONObject entry = keepHistory(p[1], "backup", name.isEmpty() ? json.optString("deviceName") : name, network);
                    return reply(200, new JSONObject().put("id", entry.getInt("id")));
                }
                if (p.length == 3) {
                    org.json.JSONArray list = new org.json.JSONArray();
                    for (JSONObject entry : entries) {
                        JSONObject item = new JSONObject(entry.toString());
                        item.remove("network");
                        list.put(item);
                    }
                    return reply(200, list);
                }
                if (method.equals("GET")) {
                    for (JSONObject entry : entries) {
                        if (p[3].equals(entry.optString("id"))) {
                            return reply(200, entry.getJSONObject("network"));
                        }
                    }
                    return error(404, "no such history entry");
                }
                // PUT .../history/INDEX/VERSION: the entry at the list index becomes the network's
                // document at the next revision; the app then syncs and gets it.
                int index = Integer.parseInt(p[3]);
                if (index < 0 || index >= entries.size()) {
                    return error(404, "no such history entry");
                }
                int revision = network.optInt("revision") + 1;
                keepHistory(p[1], "snapshot", "revision " + network.optInt("revision"), network);
                JSONObject restored = new JSONObject(entries.get(index).getJSONObject("network").toString());
                restored.put("id", p[1]).put("revision", revision);
                networks.put(p[1], restored);
                return reply(200, new JSONObject().put("revision", revision));
            }
            case "DELETE network/ID": {
                String owner = session != null ? sessions.get(session) : null;
                if (!networks.containsKey(p[1])) {
                    return error(404, "no such network");
                }
                if (owner == null || !owner.equals("network:" + p[1] + ":" + ROLE_ADMIN)) {
                    return error(401, "not the network's admin");
                }
                networks.remove(p[1]);
                removed.add(p[1]);
                return reply(204, null);
            }
            case "GET network/ID/acl":
            case "POST network/ID/acl":
            case "PUT network/ID/acl":
            case "DELETE network/ID/acl/ID":
            case "GET site/ID/acl":
            case "POST site/ID/acl":
            case "PUT site/ID/acl":
            case "DELETE site/ID/acl/ID": {
                // A network's users answer its network session (changes need a manager), or a
                // user taking themselves off; a site's users answer a member's user session.
                boolean isSite = p[0].equals("site");
                if (!(isSite ? sites : networks).containsKey(p[1])) {
                    return error(404, "no such " + p[0]);
                }
                String owner = session != null ? sessions.get(session) : null;
                Map<String, Integer> users = acl.computeIfAbsent(p[0] + "/" + p[1], key -> new java.util.LinkedHashMap<>());
                int role = owner == null ? 0 : isSite ? users.getOrDefault(owner, 0)
                        : owner.startsWith("network:" + p[1] + ":") ? Integer.parseInt(owner.substring(owner.lastIndexOf(':') + 1)) : 0;
                boolean self = method.equals("DELETE") && p[3].equals(owner);
                if (role == 0 && !self) {
                    return error(401, "no session for " + p[0]);
                }
                if (method.equals("GET")) {
                    org.json.JSONArray list = new org.json.JSONArray();
                    for (Map.Entry<String, Integer> user : users.entrySet()) {
                        JSONObject account = accountById(user.getKey());
                        list.put(new JSONObject().put("user", user.getKey()).put("role", user.getValue()).put("uuid", p[1])
                                .putOpt("email", account != null ? account.opt("email") : null)
                                .putOpt("name", account != null ? profile(account, null).opt("name") : null));
                    }
                    return reply(200, list);
                }
                if (role < ROLE_MANAGER && !self) {
                    return error(403, "not a manager");
                }
                if (method.equals("DELETE")) {
                    return users.remove(p[3]) != null ? reply(204, null) : error(404, "no such user");
                }
                JSONObject account = accounts.get(json.optString("email"));
                if (account == null) {
                    return error(404, "no such account");
                }
                if (method.equals("PUT") && !users.containsKey(account.getString("user"))) {
                    return error(404, "no such user");
                }
                users.put(account.getString("user"), json.optInt("role", ROLE_USER));
                return reply(200, new JSONObject().put("user", account.getString("user")).put("role", json.optInt("role", ROLE_USER)));
            }
            case "POST site":
            case "GET site/ID":
            case "PUT site/ID":
            case "DELETE site/ID":
            case "DELETE site/ID/network/ID": {
                String user = session != null ? sessions.get(session) : null;
                if (user == null || user.startsWith("network:")) {
                    return error(401, "no user session");
                }
                if (method.equals("POST")) {
                    // The creator is the site's admin.
                    String id = newId();
                    sites.put(id, new JSONObject(json.toString()).put("id", id).put("revision", 1));
                    acl.computeIfAbsent("site/" + id, key -> new java.util.LinkedHashMap<>()).put(user, ROLE_ADMIN);
                    return reply(200, new JSONObject().put("uuid", id).put("revision", 1));
                }
                JSONObject site = sites.get(p[1]);
                if (site == null) {
                    return error(404, "no such site");
                }
                int role = acl.getOrDefault("site/" + p[1], Map.of()).getOrDefault(user, 0);
                if (role == 0) {
                    return error(403, "not a member of the site");
                }
                if (method.equals("GET")) {
                    return reply(200, site);
                }
                if (role < ROLE_MANAGER) {
                    return error(403, "not a manager");
                }
                if (method.equals("DELETE") && p.length == 2) {
                    // PasswordDeleteListener: the site's admin deletes it with their password.
                    if (role < ROLE_ADMIN || !accountById(user).getString("password").equals(json.optString("password"))) {
                        return error(401, "not the site's admin or wrong password");
                    }
                    sites.remove(p[1]);
                    acl.remove("site/" + p[1]);
                    return reply(204, null);
                }
                if (method.equals("DELETE")) {
                    // NetworkLinkRequest: the network leaves the site.
                    org.json.JSONArray kept = new org.json.JSONArray();
                    org.json.JSONArray ids = site.optJSONArray("networks");
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        if (!p[3].equals(ids.optString(i))) {
                            kept.put(ids.opt(i));
                        }
                    }
                    site.put("networks", kept);
                    return reply(204, null);
                }
                int revision = site.optInt("revision") + 1;
                sites.put(p[1], new JSONObject(json.toString()).put("id", p[1]).put("revision", revision));
                return reply(200, new JSONObject().put("revision", revision));
            }
            case "POST site/ID/network/ID": {
                // FixtureSetupPage: a manager of the site adds a network to it.
                String user = session != null ? sessions.get(session) : null;
                JSONObject site = sites.get(p[1]);
                if (site == null || !networks.containsKey(p[3])) {
                    return error(404, "no such site or network");
                }
                if (acl.getOrDefault("site/" + p[1], Map.of()).getOrDefault(user, 0) < ROLE_MANAGER) {
                    return error(403, "not a manager of the site");
                }
                site.put("networks", (site.has("networks") ? site.getJSONArray("networks") : new org.json.JSONArray()).put(p[3]));
                return reply(200, new JSONObject());
            }
            case "POST feedback": {
                JSONObject message = new JSONObject(json.toString()).put("id", feedback.size() + 1);
                message.putOpt("user", session != null ? sessions.get(session) : null);
                feedback.add(message);
                return reply(200, new JSONObject().put("id", message.getInt("id")));
            }
            case "GET feedback/ID": {
                // DiagnosticIdDialogListener: a message by its id.
                int id = Integer.parseInt(p[1]);
                return id >= 1 && id <= feedback.size() ? reply(200, feedback.get(id - 1)) : error(404, "no such feedback");
            }
            case "GET init": {
                // The versions of the firmware images held: Domain.refresh loads a grade whose
                // version differs from the one the app holds.
                JSONObject init = new JSONObject().put("publicKeys", publicKeys);
                init.put("firmware", firmwareVersion(0)).put("extendedFirmware", firmwareVersion(1));
                return reply(200, init);
            }
            case "GET firmware/ID":
                return firmware.containsKey(Integer.valueOf(p[1])) ? reply(200, firmware.get(Integer.valueOf(p[1]))) : error(404, "no firmware");
            case "GET fixture/ID/icon":
                return icons.containsKey(p[1]) ? reply(200, icons.get(p[1])) : error(404, "no icon");
            case "GET fixture/unpair":
            case "GET fixture/unpair/ID": {
                String address = queryValue("address");
                byte[] secret = address != null ? unpairSecrets.get(address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase()) : null;
                return secret != null ? reply(200, unpairKey(secret, app.util.UiUtils.fromHex(queryValue("hash"))))
                        : error(404, "unknown device");
            }
            case "GET fixture/ID":
                return fixtures.containsKey(p[1]) ? reply(200, fixtures.get(p[1])) : error(404, "no such fixture");
            case "GET fixture/ID/firmware/ID":
                return firmwareImages.containsKey(p[1]) ? reply(200, firmwareImages.get(p[1])) : error(404, "no firmware");
            case "GET gateways/ID":
                return gateways.containsKey(p[1]) ? reply(200, gateways.get(p[1])) : error(404, "no such gateway");
            case "POST configurations": {
                JSONObject gateway = query != null && query.startsWith("serial=") ? gateways.get(query.substring(7)) : null;
                if (gateway == null || !json.has("type")) {
                    return error(404, "no such gateway");
                }
                // WPA-PSK takes a passphrase of 8 to 63 characters: the gateway refuses a Wi-Fi
                // connection with any other.
                JSONObject connections = json.has("settings") ? json.getJSONObject("settings").optJSONObject("connections") : null;
                for (java.util.Iterator<String> it = connections != null ? connections.keys() : java.util.Collections.emptyIterator(); it.hasNext(); ) {
                    JSONObject security = connections.getJSONObject(it.next()).optJSONObject("802-11-wireless-security");
                    int length = security != null ? security.optString("psk").length() : 8;
                    if (security != null && "wpa-psk".equals(security.optString("key-mgmt")) && (length < 8 || length > 63)) {
                        return error(403, "Wi-Fi password refused");
                    }
                }
                org.json.JSONArray configurations = gateway.getJSONObject("configurations").getJSONArray("configurations");
                for (int i = 0; i < configurations.length(); i++) {
                    if (json.getString("type").equals(configurations.getJSONObject(i).optString("type"))) {
                        configurations.remove(i);
                    }
                }
                configurations.put(json);
                return reply(200, new JSONObject());
            }
            default:
                return error(404, "no route " + route);
        }
    }

    /** The sites and networks whose users include the user: [{"uuid", "name", "role"}]. */
    org.json.JSONArray invitations(String user) throws Exception {
        org.json.JSONArray list = new org.json.JSONArray();
        for (Map.Entry<String, Map<String, Integer>> entry : acl.entrySet()) {
            Integer role = entry.getValue().get(user);
            String[] key = entry.getKey().split("/");
            JSONObject target = (key[0].equals("site") ? sites : networks).get(key[1]);
            if (role != null && target != null) {
                list.put(new JSONObject().put("uuid", key[1]).put("name", target.optString("name")).put("role", role));
            }
        }
        return list;
    }

    /** Adds a copy of the network document to its history and returns the entry. */
    JSONObject keepHistory(String networkId, String type, String name, JSONObject network) throws Exception {
        java.util.List<JSONObject> entries = history.computeIfAbsent(networkId, id -> new java.util.ArrayList<>());
        JSONObject entry = new JSONObject().put("id", entries.size() + 1).put("name", name).put("type", type)
                .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()))
                .put("network", new JSONObject(network.toString()));
        entries.add(entry);
        return entry;
    }

    /** The version in a held firmware image's header (after format and checksum), 0 for none. */
    int firmwareVersion(int grade) {
        byte[] image = firmware.get(grade);
        return image != null && image.length >= 10 ? (image[8] & 0xff) << 8 | (image[9] & 0xff) : 0;
    }

    /** A value of the request's query, decoded; null when absent. */
    String queryValue(String name) {
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * The key that unpairs a device without its network's keys: the first 16 bytes of
     * HMAC-SHA256 over the device's session nonce (the request's hash), keyed with its secret.
     */
    public static byte[] unpairKey(byte[] secret, byte[] hash) throws java.security.GeneralSecurityException {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"));
        return java.util.Arrays.copyOf(mac.doFinal(hash), 16);
    }

    JSONObject accountById(String id) {
        for (JSONObject account : accounts.values()) {
            if (id.equals(account.optString("user"))) {
                return account;
            }
        }
        return null;
    }

    /** The account as Profile.toJson writes it, with the session when one was just opened. */
    JSONObject profile(JSONObject account, String session) throws Exception {
        JSONObject profile = new JSONObject();
        for (String key : new String[] {"user", "email", "firstName", "lastName", "company", "mobile"}) {
            profile.putOpt(key, account.opt(key));
        }
        profile.putOpt("session", session);
        profile.put("name", (account.optString("firstName") + " " + account.optString("lastName")).trim());
        profile.put("invitations", invitations(account.optString("user")));
        return profile;
    }

    String newSession(String owner) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, owner);
        return token;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
