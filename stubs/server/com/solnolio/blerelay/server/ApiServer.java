/*
 * Stand-in for the app's API server (https://api.example), which can't be had here. It keeps its
 * accounts in memory and serves the routes that Webservice calls on 127.0.0.1 only. Billing is not
 * rebuilt: POST /stripe/subscription always answers that the payment was declined.
 */
package com.solnolio.blerelay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer implements HttpHandler {
    /** The groups a new account can join: id, name, passcode and price. */
    static final Object[][] GROUPS = {
            {1, "Riders", "ride2024", "4.99"},
            {2, "Workshop", "tools", "7.99"},
    };
    static final String PLAN_NAME = "Monthly";
    static final String PLAN_PRICE = "9.99";

    /** The accounts by email; each holds id, name, email, password, end_date, card_last4, status and auth_token. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private HttpServer server;
    // Requests are handled one at a time, on the server's own thread.
    private int nextUserId = 1;

    /** Listens on a free port of 127.0.0.1 and returns the base URL to give Webservice. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        int code;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = route(route, text.isEmpty() ? new JSONObject() : new JSONObject(text), token);
            code = answer.optInt("code", 200);
            answer.remove("code");
            reply = answer.toString();
        } catch (JSONException e) {
            code = 400;
            reply = "{\"message\": \"The request body is not JSON.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String route, JSONObject body, String token) throws JSONException {
        String[] parts = route.split(" |/");
        if (route.equals("POST /signup")) {
            return signUp(body);
        } else if (route.equals("POST /auth/login")) {
            JSONObject user = users.get(body.optString("email"));
            if (user == null || !user.getString("password").equals(body.optString("password"))) {
                return error(401, "Invalid email or password.");
            }
            user.put("auth_token", UUID.randomUUID().toString());
            return new JSONObject().put("auth_token", user.getString("auth_token")).put("user", publicUser(user));
        } else if (route.equals("PUT /password")) {
            JSONObject user = users.get(body.optString("email"));
            if (user == null) {
                return error(404, "No account has that email.");
            }
            // The new password would be mailed to the user; this stand-in sends no mail.
            user.put("password", UUID.randomUUID().toString());
            return message("Password updated successfully");
        } else if (route.matches("GET /users/\\d+")) {
            JSONObject user = userWithToken(token);
            if (user == null || user.getInt("id") != Integer.parseInt(parts[3])) {
                return error(401, "Not authorized.");
            }
            return publicUser(user).put("status", user.get("status"));
        } else if (route.equals("GET /plan")) {
            return new JSONObject().put("name", PLAN_NAME).put("price", PLAN_PRICE);
        } else if (route.equals("GET /groups")) {
            JSONArray groups = new JSONArray();
            for (Object[] group : GROUPS) {
                groups.put(new JSONObject().put("id", group[0]).put("name", group[1]));
            }
            return new JSONObject().put("groups", groups);
        } else if (route.matches("GET /groups/price/\\d+")) {
            Object[] group = group(Integer.parseInt(parts[4]));
            return group == null ? error(404, "No such group.") : new JSONObject().put("id", group[0]).put("price", group[3]);
        } else if (route.equals("POST /stripe/subscription")) {
            JSONObject user = users.get(body.optString("email"));
            if (user == null) {
                return error(404, "No account has that email.");
            }
            user.put("status", "subscription_failed");
            return error(402, "Your card was declined.");
        } else if (route.equals("DELETE /stripe/subscription")) {
            JSONObject user = userWithToken(token);
            if (user == null) {
                return error(401, "Not authorized.");
            }
            user.put("status", "subscription_cancelled");
            return message("Your subscription has been cancelled.");
        }
        return error(404, "Not found.");
    }

    private JSONObject signUp(JSONObject body) throws JSONException {
        String name = body.optString("name");
        String email = body.optString("email");
        String password = body.optString("password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return error(400, "Name, email and password are required.");
        }
        if (users.containsKey(email)) {
            return error(409, "That email is already registered.");
        }
        if (body.has("group_id")) {
            Object[] group = group(body.getInt("group_id"));
            if (group == null || !group[2].equals(body.optString("passcode"))) {
                return error(403, "Wrong passcode for that group.");
            }
        }
        JSONObject user = new JSONObject().put("id", nextUserId++).put("name", name).put("email", email)
                .put("password", password).put("end_date", "").put("card_last4", JSONObject.NULL)
                .put("status", JSONObject.NULL).put("group_id", body.opt("group_id"));
        users.put(email, user);
        return message("Account created.").put("code", 201).put("user", publicUser(user));
    }

    private JSONObject userWithToken(String token) {
        for (JSONObject user : users.values()) {
            if (token != null && token.equals(user.optString("auth_token", null))) {
                return user;
            }
        }
        return null;
    }

    private static Object[] group(int id) {
        for (Object[] group : GROUPS) {
            if (group[0].equals(id)) {
                return group;
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.get("id")).put("name", user.get("name")).put("email", user.get("email"))
                .put("end_date", user.get("end_date")).put("card_last4", user.get("card_last4"));
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return message(message).put("code", code);
    }
}
