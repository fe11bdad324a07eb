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
 */
public final class CloudServer {
    /** Role ordinals of app.control.AccessRole. */
    static final int ROLE_USER = 1, ROLE_MANAGER = 2, ROLE_ADMIN = 3;
    static final java.util.Set<String> KEYWORDS = java.util.Set.of("login", "reset", "uuid", "session", "password", "image", "history", "acl");

    public final HttpServer server;
    /** Accounts by e-mail; each holds "user", "email", "password" and the profile fields. */
    public final Map<String, JSONObject> accounts = new HashMap<>();
    /** Session token to the user id, or to "network:ID:ROLE" for a network session. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Network documents by cloud id, as the app last sent them plus the stored "revision". */
    public final Map<String, JSONObject> networks = new HashMap<>();
    /** Images by id, stored as sent (encrypted). */
    public final Map<String, byte[]> images = new HashMap<>();
    /** Backups by network id, oldest first: {id, name, date, type "backup", document}. */
    public final Map<String, org.json.JSONArray> histories = new HashMap<>();
    /** Users with access by network id: {user, email, name, role, uuid}. */
    public final Map<String, org.json.JSONArray> acls = new HashMap<>();
    /** Sites by id, as Site.toJson sent them, with the creating user as "admin". */
    public final Map<String, JSONObject> sites = new HashMap<>();
    /** E-mail addresses a password reset was asked for. */
    public final Map<String, Integer> resets = new HashMap<>();

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(null);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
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
            route.append('/').append(KEYWORDS.contains(p[i]) ? p[i] : "ID");
        }
        JSONObject json = body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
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
                String password = json.optString("password", "");
                int role = !password.isEmpty() && password.equals(network.optString("managerPassword")) ? ROLE_MANAGER
                        : !password.isEmpty() && password.equals(network.optString("guestPassword")) || network.optInt("type") == 3 ? ROLE_USER : 0;
                if (role == 0) {
                    // A closed network (type 1) refuses outright; the others ask for the password again.
                    return error(network.optInt("type") == 1 ? 403 : 401, "wrong password");
                }
                return reply(200, new JSONObject().put("session", newSession("network:" + p[1] + ":" + role)).put("role", role).put("keyID", 0));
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
                JSONObject stored = new JSONObject(json.toString());
                stored.put("id", p[1]);
                stored.put("revision", revision);
                networks.put(p[1], stored);
                return reply(200, new JSONObject().put("revision", revision));
            }
            case "DELETE network/ID": {
                // Only the network's admin removes it from the cloud (a network made private).
                String owner = session != null ? sessions.get(session) : null;
                if (!networks.containsKey(p[1])) {
                    return error(404, "no such network");
                }
                if (owner == null || !owner.equals("network:" + p[1] + ":" + ROLE_ADMIN)) {
                    return error(403, "not the admin");
                }
                networks.remove(p[1]);
                return reply(204, null);
            }
            case "POST site": {
                // A signed-in user creates a site and is its admin.
                String user = session != null ? sessions.get(session) : null;
                if (user == null || accountById(user) == null) {
                    return error(401, "no session");
                }
                String id = newId();
                sites.put(id, new JSONObject(json.toString()).put("id", id).put("admin", user));
                return reply(200, new JSONObject().put("uuid", id));
            }
            case "GET network/ID/acl":
            case "POST network/ID/acl":
            case "PUT network/ID/acl":
            case "DELETE network/ID/acl/ID": {
                // A network's users, seen by its users and changed by its managers.
                String owner = session != null ? sessions.get(session) : null;
                if (!networks.containsKey(p[1])) {
                    return error(404, "no such network");
                }
                // A signed-in user may also take themselves off (SiteCommand).
                boolean self = method.equals("DELETE") && p[3].equals(owner);
                if (!self && (owner == null || !owner.startsWith("network:" + p[1] + ":")
                        || !method.equals("GET") && Integer.parseInt(owner.substring(owner.lastIndexOf(':') + 1)) < ROLE_MANAGER)) {
                    return error(403, "no access");
                }
                org.json.JSONArray acl = acls.computeIfAbsent(p[1], id -> new org.json.JSONArray());
                if (method.equals("GET")) {
                    return reply(200, acl);
                }
                for (int i = 0; i < acl.length(); i++) {
                    JSONObject entry = acl.getJSONObject(i);
                    if (method.equals("DELETE") ? entry.getString("user").equals(p[3]) : entry.getString("email").equals(json.optString("email"))) {
                        if (method.equals("POST")) {
                            return error(403, "has access");
                        }
                        if (method.equals("DELETE")) {
                            acl.remove(i);
                        } else {
                            entry.put("role", json.getInt("role"));
                        }
                        return reply(200, new JSONObject());
                    }
                }
                JSONObject account = accounts.get(json.optString("email"));
                if (!method.equals("POST") || account == null) {
                    return error(404, "no such user");
                }
                acl.put(new JSONObject().put("user", account.getString("user")).put("email", account.getString("email"))
                        .put("name", profile(account, null).getString("name")).put("role", json.getInt("role")).put("uuid", p[1]));
                return reply(200, new JSONObject());
            }
            case "GET network/ID/history":
            case "POST network/ID/history":
            case "PUT network/ID/history/ID/ID": {
                JSONObject network = networks.get(p[1]);
                String owner = session != null ? sessions.get(session) : null;
                if (network == null) {
                    return error(404, "no such network");
                }
                if (owner == null || !owner.equals("network:" + p[1] + ":" + ROLE_ADMIN)) {
                    return error(403, "not the admin");
                }
                org.json.JSONArray history = histories.computeIfAbsent(p[1], id -> new org.json.JSONArray());
                if (method.equals("GET")) {
                    org.json.JSONArray entries = new org.json.JSONArray();
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject entry = new JSONObject(history.getJSONObject(i).toString());
                        entry.remove("document");
                        entries.put(entry);
                    }
                    return reply(200, entries);
                }
                if (method.equals("POST")) {
                    history.put(new JSONObject().put("id", history.length() + 1).put("name", json.optString("description"))
                            .put("date", java.time.LocalDate.now().toString()).put("type", "backup")
                            .put("document", new JSONObject(network.toString())));
                    return reply(200, new JSONObject());
                }
                // A restore stores the chosen copy as the newest revision, so the next sync loads it.
                JSONObject restored = new JSONObject(history.getJSONObject(Integer.parseInt(p[3])).getJSONObject("document").toString());
                restored.put("revision", network.optInt("revision") + 1);
                networks.put(p[1], restored);
                return reply(200, new JSONObject());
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
            default:
                return error(404, "no route " + route);
        }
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

    /** The networks whose users include the user, as Invitation.fromJson reads them. */
    org.json.JSONArray invitations(String userId) throws Exception {
        org.json.JSONArray invitations = new org.json.JSONArray();
        for (Map.Entry<String, org.json.JSONArray> acl : acls.entrySet()) {
            for (int i = 0; i < acl.getValue().length(); i++) {
                JSONObject entry = acl.getValue().getJSONObject(i);
                if (userId.equals(entry.getString("user")) && networks.containsKey(acl.getKey())) {
                    invitations.put(new JSONObject().put("uuid", acl.getKey())
                            .put("name", networks.get(acl.getKey()).optString("name")).put("role", entry.getInt("role")));
                }
            }
        }
        return invitations;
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
