package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Philips Hue bridge and its discovery service (HueConnector): an HTTP server on
 * 127.0.0.1 at a free port. GET discovery names this bridge ([{"id", "internalipaddress", "port"}]),
 * the connector's configure(discoveryUrl()) points it there. The bridge answers GET api/config
 * (name, mac, apiversion); POST api gives a new user name while linkButton is set and the bridge's
 * error 101 otherwise; GET api/USER/lights lists its lights by number for a known user; POST
 * api/USER/lights searches: the lights in reach join the list. An unknown user gets error 1.
 */
public final class HueBridge {
    public final HttpServer server;
    public final String mac = "00:17:88:01:02:03";
    public String name = "Hue Bridge";
    /** Set while the bridge's link button counts as pressed. */
    public boolean linkButton;
    /** The user names the bridge has given. */
    public final Set<String> users = new HashSet<>();
    /** The names of its lights, numbered from 1. */
    public final List<String> lights = new ArrayList<>();
    /** Lights in reach that the next search adds. */
    public final List<String> inReach = new ArrayList<>();

    public HueBridge() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(null);
        server.start();
    }

    public String discoveryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/discovery";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply = null;
        }
        byte[] data = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    String answer(String method, String path, String body) throws Exception {
        String[] p = path.substring(1).split("/");
        String route = method + " " + path;
        if (route.equals("GET /discovery")) {
            return new JSONArray().put(new JSONObject().put("id", mac.replace(":", ""))
                    .put("internalipaddress", "127.0.0.1").put("port", server.getAddress().getPort())).toString();
        }
        if (route.equals("GET /api/config")) {
            return new JSONObject().put("name", name).put("mac", mac).put("apiversion", "1.50.0").toString();
        }
        if (route.equals("POST /api")) {
            if (!linkButton || !new JSONObject(body).has("devicetype")) {
                return error(101, "link button not pressed");
            }
            String user = UUID.randomUUID().toString().replace("-", "");
            users.add(user);
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user))).toString();
        }
        if (p.length == 3 && p[0].equals("api") && p[2].equals("lights")) {
            if (!users.contains(p[1])) {
                return error(1, "unauthorized user");
            }
            if (method.equals("POST")) {
                lights.addAll(inReach);
                inReach.clear();
                return new JSONArray().put(new JSONObject().put("success",
                        new JSONObject().put("/lights", "Searching for new devices"))).toString();
            }
            JSONObject list = new JSONObject();
            for (int i = 0; i < lights.size(); i++) {
                list.put(String.valueOf(i + 1), new JSONObject().put("name", lights.get(i))
                        .put("state", new JSONObject().put("on", false).put("reachable", true)));
            }
            return list.toString();
        }
        return null;
    }

    static String error(int type, String description) throws Exception {
        return new JSONArray().put(new JSONObject().put("error",
                new JSONObject().put("type", type).put("description", description))).toString();
    }
}
