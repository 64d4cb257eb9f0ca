/*
 * Stand-in for the widget API at https://www.widgetapp.example/api/, which can't be had here.
 * It serves the four endpoints the app calls, on 127.0.0.1, from its own small data
 * (stubs/widgetapp/data.json: users with their passwords, plans and counters; ranks; rewards)
 * and sessions kept in memory. Every answer is worked out from the request and that state.
 * The JVM's requests for https://www.widgetapp.example/ are sent to it over plain HTTP.
 */
package widgetapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiStandIn {
    private static final String HOST = "www.widgetapp.example";
    private static final String PORT = "widgetapp.port";
    /** Failed sign-ins in a row after which a login is throttled. */
    private static final int MAX_FAILURES = 5;
    private static ApiStandIn running;

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts a fresh stand-in, its data read anew and no sessions, and routes the API's host to it. */
    public static synchronized ApiStandIn start() throws IOException, JSONException {
        if (running != null) running.stop();
        running = new ApiStandIn();
        System.setProperty(PORT, String.valueOf(running.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) throw new IOException("No route to " + url.getHost());
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // The factory is set once per JVM, and it reads the port of the stand-in running now.
        }
        return running;
    }

    private ApiStandIn() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/widgetapp/data.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Stops answering: the app's requests then fail as with no network. */
    public void stop() {
        server.stop(0);
    }

    /** The user solves puzzles on the site, as the API's own site would record it. */
    public synchronized void solve(String login, int puzzles) throws JSONException {
        JSONObject user = user(login);
        user.put("solved", user.getInt("solved") + puzzles);
        user.put("attempts", user.getInt("attempts") + puzzles);
        user.put("points", user.getInt("points") + 25 * puzzles);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONObject answer = answer(exchange);
            status = answer.optInt("_status", 200);
            answer.remove("_status");
            reply = answer.toString();
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"bad request\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The reply to one request; an error reply carries its HTTP status under "_status". */
    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String token = token(exchange);
        String login = token == null ? null : sessions.get(token);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/api/widget-login.php") && post) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String name = body.optString("login", "");
            JSONObject user = user(name);
            if (failures.getOrDefault(name, 0) >= MAX_FAILURES) return error(429, "too many attempts");
            if (user == null || !user.getString("password").equals(body.optString("password", ""))) {
                failures.merge(name, 1, Integer::sum);
                return error(401, "wrong login or password");
            }
            failures.remove(name);
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder fresh = new StringBuilder();
            for (byte b : bytes) fresh.append(String.format("%02x", b));
            sessions.put(fresh.toString(), name);
            return stats(name).put("token", fresh.toString());
        }
        if (path.equals("/api/widget-logout.php") && post) {
            if (token != null) sessions.remove(token);
            return new JSONObject().put("ok", login != null);
        }
        if (token != null && login == null) return error(401, "unknown token");
        if (path.equals("/api/app-info.php")) return board(login);
        if (path.equals("/api/widget.php")) return login == null ? error(401, "no token") : stats(login);
        return error(404, "not found");
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("_status", status).put("error", message);
    }

    /** The token from "Authorization: Bearer …" or X-JaldeTra-Token; null when neither is sent. */
    private static String token(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) return bearer.substring(7).trim();
        return exchange.getRequestHeaders().getFirst("X-JaldeTra-Token");
    }

    private JSONObject user(String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login").equals(login)) return users.getJSONObject(i);
        }
        return null;
    }

    /** {level, points into it, points it needs}: level n takes 100 × n points to pass. */
    private static int[] level(int points) {
        int level = 1;
        while (points >= 100 * level) {
            points -= 100 * level;
            level++;
        }
        return new int[] { level, points, 100 * level };
    }

    /** The highest rank the level reaches that the user's plan may hold. */
    private JSONObject rank(JSONObject user, int level) throws JSONException {
        JSONArray ranks = data.getJSONArray("ranks");
        JSONObject held = ranks.getJSONObject(0);
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject rank = ranks.getJSONObject(i);
            boolean planAllows = rank.getString("plan").isEmpty() || !"free".equals(user.getString("plan_id"));
            if (rank.getInt("level") <= level && planAllows) held = rank;
        }
        return held;
    }

    private JSONObject stats(String login) throws JSONException {
        JSONObject user = user(login);
        int[] level = level(user.getInt("points"));
        JSONObject rank = rank(user, level[0]);
        int attempts = user.getInt("attempts");
        return new JSONObject()
                .put("level", level[0])
                .put("rank", rank.getString("name"))
                .put("skin", rank.getString("id"))
                .put("play_url", "https://" + HOST + "/play.php?user=" + login)
                .put("username", user.getString("username"))
                .put("solved", user.getInt("solved"))
                .put("best_streak", user.getInt("best_streak"))
                .put("plan", user.getString("plan"))
                .put("plan_id", user.getString("plan_id"))
                .put("accuracy", attempts == 0 ? 0 : Math.round(user.getInt("solved") * 100f / attempts))
                .put("streak", user.getInt("streak"))
                .put("level_into", level[1])
                .put("level_need", level[2]);
    }

    /** The guide board; rows are placed against the caller's level, or all ahead when signed out. */
    private JSONObject board(String login) throws JSONException {
        JSONObject user = login == null ? null : user(login);
        int level = user == null ? 0 : level(user.getInt("points"))[0];
        String held = user == null ? "" : rank(user, level).getString("id");
        int solved = user == null ? -1 : user.getInt("solved");

        JSONArray ranks = new JSONArray();
        JSONArray source = data.getJSONArray("ranks");
        for (int i = 0; i < source.length(); i++) {
            JSONObject rank = source.getJSONObject(i);
            String state = rank.getString("id").equals(held) ? "now"
                    : user != null && rank.getInt("level") <= level ? "past" : "ahead";
            String plan = rank.getString("plan");
            ranks.put(new JSONObject()
                    .put("id", rank.getString("id"))
                    .put("name", rank.getString("name"))
                    .put("state", state)
                    .put("mark", "now".equals(state) ? "YOUR RANK" : "")
                    .put("level", "Level " + rank.getInt("level"))
                    .put("meta", rank.getString("meta"))
                    .put("plan", plan)
                    .put("asks", "ahead".equals(state) ? "Reach level " + rank.getInt("level")
                            + (plan.isEmpty() ? "" : " on " + plan) : ""));
        }

        JSONArray rewards = new JSONArray();
        boolean next = user != null;
        JSONArray listed = data.getJSONArray("rewards");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject reward = listed.getJSONObject(i);
            int asks = reward.getInt("solved");
            String state = solved >= asks ? "past" : next ? "now" : "ahead";
            if ("now".equals(state)) next = false;
            rewards.put(new JSONObject()
                    .put("label", reward.getString("label"))
                    .put("state", state)
                    .put("mark", "past".equals(state) ? "EARNED" : "now".equals(state) ? solved + " / " + asks : ""));
        }

        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("id", "levelbox").put("title", "Your level")
                        .put("lead", user == null ? "" : "Level " + level).put("rows", new JSONArray()))
                .put(new JSONObject().put("id", "ranks").put("title", "Ranks")
                        .put("lead", "Each rank cuts the stone a little deeper.").put("rows", ranks))
                .put(new JSONObject().put("id", "rewards").put("title", "Rewards")
                        .put("lead", "For puzzles solved.").put("rows", rewards));
        return new JSONObject()
                .put("title", "The guide")
                .put("lead", user == null ? "Sign in to see where you stand."
                        : user.getString("username") + ", you are level " + level + ".")
                .put("sections", sections);
    }
}
