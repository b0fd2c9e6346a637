/*
 * Binds a JDK HttpServer to the loopback address on port 0, so the system picks a free port that
 * baseUrl reports. Subclasses register handlers with route. Any RuntimeException a handler throws,
 * such as jsonBody's on an empty body, is answered with status 400 and a JSON object whose status
 * is "error".
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A small HTTP server on this machine's loopback, on a free port, for the stand-ins of outside servers. */
public abstract class StubServer {
    protected static final Gson GSON = new Gson();
    private final HttpServer server;

    protected StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(null);
    }

    protected void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error("Requisição inválida: " + e.getMessage()));
            }
        });
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address, with a trailing slash. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    protected static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The request's JSON object; a body that is not one throws. */
    protected static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        JsonObject json = GSON.fromJson(new String(readBody(exchange), StandardCharsets.UTF_8), JsonObject.class);
        if (json == null) throw new IllegalArgumentException("corpo vazio");
        return json;
    }

    protected static String field(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    protected static JsonObject message(String status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    protected static JsonObject error(String message) {
        return message("error", message);
    }

    protected static void reply(HttpExchange exchange, int code, Object body) throws IOException {
        reply(exchange, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    protected static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
