package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the HyprMediate mediation server, under /mediation/ on mediate.draratix.example.
 * <ul>
 * <li>GET /mediation/v1/config?sdk_version=N with the API key in the Authorization header answers
 * the configuration stubs/data/mediation.json holds for that key (an object mapping API key to
 * configuration). An unknown key gets 401 and {"status":"error","message":...}. A configuration
 * whose "minimumSdkVersion" is above the client's sdk_version is answered with 406 (Not
 * Acceptable), still with the configuration in the body.</li>
 * <li>POST &lt;endpoint&gt;/events/&lt;name&gt; for the analytics and error-reporting endpoints the
 * configurations name takes a JSON object event, authorized by that endpoint's API key, and answers
 * 201 {"created":true}.</li>
 * </ul>
 */
class MediationHandler implements HttpHandler {
    static final String CONFIG_PATH = "/mediation/v1/config";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StubServer.record(exchange);
        JsonObject configs = JsonParser.parseString(StubServer.data("mediation.json")).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (path.equals(CONFIG_PATH) && "GET".equals(exchange.getRequestMethod())) {
            answerConfig(exchange, configs, authorization);
        } else if (path.contains("/events/") && "POST".equals(exchange.getRequestMethod())) {
            takeEvent(exchange, configs, path, authorization, body);
        } else {
            StubServer.send(exchange, 404, "application/json", StubServer.error("Not found: " + path));
        }
    }

    private static void answerConfig(HttpExchange exchange, JsonObject configs, String apiKey) throws IOException {
        if (apiKey == null || !configs.has(apiKey)) {
            StubServer.send(exchange, 401, "application/json", StubServer.error("Unknown API key: " + apiKey));
            return;
        }
        JsonObject config = configs.getAsJsonObject(apiKey);
        int status = 200;
        String clientVersion = StubServer.queryParameter(exchange, "sdk_version");
        if (config.has("minimumSdkVersion")) {
            int minimum = config.get("minimumSdkVersion").getAsInt();
            if (clientVersion == null || !clientVersion.matches("\\d+") || Integer.parseInt(clientVersion) < minimum) {
                status = 406;
            }
        }
        StubServer.send(exchange, status, "application/json", config.toString());
    }

    /**
     * Accepts an event posted under an endpoint that some configuration names, with that
     * endpoint's API key.
     */
    private static void takeEvent(HttpExchange exchange, JsonObject configs, String path, String apiKey, String body) throws IOException {
        String endpointPath = path.substring(0, path.lastIndexOf("/events/"));
        boolean known = false;
        boolean authorized = false;
        for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
            JsonObject config = entry.getValue().getAsJsonObject();
            for (String section : new String[]{"analyticsConfiguration", "errorReportingConfiguration"}) {
                JsonObject reporting = config.has(section) && config.get(section).isJsonObject() ? config.getAsJsonObject(section) : null;
                if (reporting != null && reporting.has("endpoint")
                        && endpointPath.equals(java.net.URI.create(reporting.get("endpoint").getAsString()).getPath())) {
                    known = true;
                    authorized |= reporting.has("apiKey") && reporting.get("apiKey").getAsString().equals(apiKey);
                }
            }
        }
        if (!known) {
            StubServer.send(exchange, 404, "application/json", StubServer.error("Unknown endpoint: " + endpointPath));
            return;
        }
        if (!authorized) {
            StubServer.send(exchange, 401, "application/json", StubServer.error("Wrong API key for " + endpointPath));
            return;
        }
        try {
            if (!JsonParser.parseString(body).isJsonObject()) {
                throw new JsonSyntaxException("not an object");
            }
        } catch (JsonSyntaxException e) {
            StubServer.send(exchange, 400, "application/json", StubServer.error("The event must be a JSON object"));
            return;
        }
        JsonObject created = new JsonObject();
        created.addProperty("created", true);
        StubServer.send(exchange, 201, "application/json", created.toString());
    }
}
