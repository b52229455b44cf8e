/*
 * Stand-in for the fleet backend, a server that can't be had here: one account with its customer
 * and the teams, kept in memory and seeded from stubs/backend-seed.json, served as JSON by the
 * JDK's HTTP server on this machine. It records every request it gets.
 */
package de.torralix.fleetbutler_backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FleetBackend {

    public static final String SEED = "stubs/backend-seed.json";

    /**
     * The seed as changed by the requests: authorization, user (with its customer), teams and the
     * id of the suggested team.
     */
    public final JsonObject state;
    public final List<Headers> receivedHeaders = new CopyOnWriteArrayList<>();
    /** Each request as "METHOD path body". */
    public final List<String> receivedRequests = new CopyOnWriteArrayList<>();

    private final HttpServer mServer;

    /**
     * Starts serving on the loopback address; port 0 takes any free one.
     */
    public FleetBackend(int port) throws IOException {
        state = JsonParser.parseString(Files.readString(Path.of(SEED))).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        receivedHeaders.add(exchange.getRequestHeaders());
        receivedRequests.add(route + " " + body);

        JsonObject user = state.getAsJsonObject("user");
        JsonElement answer = null;
        int code = 200;

        if (!state.get("authorization").getAsString().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (route.equals("GET /account")) {
            answer = user;
        } else if (route.equals("PUT /account")) {
            JsonObject params = JsonParser.parseString(body).getAsJsonObject();
            JsonElement newsletter = params.remove("requestOrKeepNewsletterSubscription");
            if (newsletter != null) {
                boolean subscribed = "SUBSCRIBED".equals(user.get("newsletterSubscriptionState").getAsString());
                user.addProperty("newsletterSubscriptionState", !newsletter.getAsBoolean() ? "UNSUBSCRIBED"
                    : subscribed ? "SUBSCRIBED" : "CONFIRMATION_REQUESTED");
            }
            params.entrySet().forEach(param -> user.add(param.getKey(), param.getValue()));
            answer = user;
        } else if (route.equals("PUT /account/customer")) {
            JsonObject customer = user.getAsJsonObject("customer");
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(param -> customer.add(param.getKey(), param.getValue()));
            answer = customer;
        } else if (route.equals("GET /teams")) {
            JsonObject teams = new JsonObject();
            teams.add("teams", state.get("teams"));
            state.getAsJsonArray("teams").forEach(team -> {
                if (team.getAsJsonObject().get("id").equals(state.get("suggestedTeam"))) {
                    teams.add("suggestedTeam", team);
                }
            });
            answer = teams;
        } else {
            code = 404;
        }

        if (answer == null) {
            JsonObject message = new JsonObject();
            message.addProperty("message", code == 401 ? "Please sign in again." : "Not found: " + route);
            answer = message;
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
