package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the bootstrap server: GET /sdk/uibootstrap/android?game_id=ID answers the config
 * of a game listed in stubs/data/games.json, and with &check_availability=1 whether it is listed.
 */
class BootstrapHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.record(exchange);
        JsonObject games = JsonParser.parseString(StubServer.data("games.json")).getAsJsonObject();
        String gameId = StubServer.queryParameter(exchange, "game_id");
        boolean known = gameId != null && games.has(gameId);
        if ("1".equals(StubServer.queryParameter(exchange, "check_availability"))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("available", known);
            StubServer.send(exchange, 200, "application/json", answer.toString());
        } else if (known) {
            StubServer.send(exchange, 200, "application/json", games.get(gameId).toString());
        } else {
            StubServer.send(exchange, 404, "application/json", "{\"error\":\"unknown game\"}");
        }
    }
}
