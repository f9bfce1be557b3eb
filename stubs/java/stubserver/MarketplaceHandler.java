package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the marketplace server, under /embedded_offers/ on marketplace.draratix.example.
 * The distributors and their offers are in stubs/data/marketplace.json.
 * <ul>
 * <li>GET offers_available?distributor_id=D&amp;uid=U answers the distributor's offers, each with a
 * new transaction id for the user, and its UI components (400 without uid, 404 for an unknown
 * distributor).</li>
 * <li>POST player (form: distributor_id, uid, offer_id, transaction_id, reward_token) answers the
 * offer's player page (stubs/data/marketplace_player.html), which throws the web traffic offer as a
 * boomerang with a new viewing; an unknown transaction gets 404.</li>
 * <li>GET web_traffic/OFFER?viewing_id=N and thank_you/OFFER answer the web traffic page, which
 * reports payout complete after the offer's viewSeconds, and the thank-you page.</li>
 * <li>POST client_errors (JSON with error_type and message) answers 201; POST viewing_durations
 * (JSON with token and viewing_id) answers 200 for a viewing the player handed out, 404
 * otherwise. Both are recorded, as every request is.</li>
 * <li>GET images/loading.png answers the loading screen image.</li>
 * </ul>
 */
class MarketplaceHandler implements HttpHandler {
    private static final String ROOT = "/embedded_offers/";
    private static final String BASE_URL = "https://marketplace.draratix.example" + ROOT;

    private int counter;
    /** Transaction id → the offer it was handed out for. */
    private final Map<String, JsonObject> transactions = new HashMap<String, JsonObject>();
    /** Viewing id → its token. */
    private final Map<String, String> viewings = new HashMap<String, String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StubServer.record(exchange);
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        String method = exchange.getRequestMethod();

        if ("GET".equals(method) && path.equals("offers_available")) {
            answerOffers(exchange);
        } else if ("POST".equals(method) && path.equals("player")) {
            answerPlayer(exchange, formParameters(body));
        } else if ("GET".equals(method) && path.startsWith("web_traffic/")) {
            answerWebTraffic(exchange, path.substring("web_traffic/".length()));
        } else if ("GET".equals(method) && path.startsWith("thank_you/")) {
            String html = StubServer.data("marketplace_thank_you.html").replace("{{OFFER_ID}}", path.substring("thank_you/".length()));
            StubServer.send(exchange, 200, "text/html", html);
        } else if ("POST".equals(method) && path.equals("client_errors")) {
            takeClientError(exchange, body);
        } else if ("POST".equals(method) && path.equals("viewing_durations")) {
            takeViewingDuration(exchange, body);
        } else if ("GET".equals(method) && path.equals("images/loading.png")) {
            byte[] image = Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "marketplace_loading.png"));
            StubServer.send(exchange, 200, "image/png", image);
        } else {
            StubServer.send(exchange, 404, "application/json", StubServer.error("Not found: " + method + " " + path));
        }
    }

    private void answerOffers(HttpExchange exchange) throws IOException {
        String distributorId = decode(StubServer.queryParameter(exchange, "distributor_id"));
        String userId = decode(StubServer.queryParameter(exchange, "uid"));
        if (userId == null || userId.isEmpty()) {
            StubServer.send(exchange, 400, "application/json", StubServer.error("uid is required"));
            return;
        }
        JsonObject distributor = distributor(distributorId);
        if (distributor == null) {
            StubServer.send(exchange, 404, "application/json", StubServer.error("Unknown distributor: " + distributorId));
            return;
        }
        JsonObject answer = distributor.deepCopy();
        for (JsonElement element : answer.getAsJsonArray("offers")) {
            JsonObject offer = element.getAsJsonObject();
            String transactionId = offer.get("id").getAsString() + "-" + userId + "-" + ++counter;
            offer.addProperty("transactionId", transactionId);
            transactions.put(transactionId, offer.deepCopy());
        }
        StubServer.send(exchange, 200, "application/json", answer.toString());
    }

    private void answerPlayer(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject offer = form.get("transaction_id") == null ? null : transactions.get(form.get("transaction_id"));
        if (offer == null || !offer.get("id").getAsString().equals(form.get("offer_id"))) {
            StubServer.send(exchange, 404, "text/html", "<html><body><p>This offer is no longer available.</p></body></html>");
            return;
        }
        String offerId = offer.get("id").getAsString();
        String viewingId = String.valueOf(++counter);
        String token = "viewing-token-" + viewingId;
        viewings.put(viewingId, token);

        JsonObject boomerang = new JsonObject();
        boomerang.addProperty("url", BASE_URL + "web_traffic/" + offerId + "?viewing_id=" + viewingId);
        boomerang.addProperty("completionUrl", BASE_URL + "thank_you/" + offerId);
        boomerang.addProperty("token", token);
        boomerang.addProperty("viewingId", viewingId);

        String html = StubServer.data("marketplace_player.html")
                .replace("{{TITLE}}", offer.get("title").getAsString())
                .replace("{{OFFER_ID}}", offerId)
                .replace("{{TRANSACTION_ID}}", form.get("transaction_id"))
                .replace("{{BOOMERANG}}", boomerang.toString());
        StubServer.send(exchange, 200, "text/html", html);
    }

    private void answerWebTraffic(HttpExchange exchange, String offerId) throws IOException {
        JsonObject offer = null;
        for (JsonObject candidate : transactions.values()) {
            if (candidate.get("id").getAsString().equals(offerId)) {
                offer = candidate;
            }
        }
        String viewingId = StubServer.queryParameter(exchange, "viewing_id");
        if (offer == null || viewingId == null || !viewings.containsKey(viewingId)) {
            StubServer.send(exchange, 404, "text/html", "<html><body><p>Unknown viewing.</p></body></html>");
            return;
        }
        String html = StubServer.data("marketplace_web_traffic.html")
                .replace("{{TITLE}}", offer.get("title").getAsString())
                .replace("{{SECONDS}}", offer.get("viewSeconds").getAsString())
                .replace("{{COMPLETION_URL}}", BASE_URL + "thank_you/" + offerId);
        StubServer.send(exchange, 200, "text/html", html);
    }

    private static void takeClientError(HttpExchange exchange, String body) throws IOException {
        JsonObject error = jsonObject(body);
        if (error == null || !error.has("error_type") || !error.has("message")) {
            StubServer.send(exchange, 400, "application/json", StubServer.error("A client error needs error_type and message"));
            return;
        }
        StubServer.send(exchange, 201, "application/json", "{\"created\":true}");
    }

    private void takeViewingDuration(HttpExchange exchange, String body) throws IOException {
        JsonObject viewing = jsonObject(body);
        if (viewing == null || !viewing.has("token") || !viewing.has("viewing_id")) {
            StubServer.send(exchange, 400, "application/json", StubServer.error("A viewing duration needs token and viewing_id"));
            return;
        }
        String token = viewings.get(viewing.get("viewing_id").getAsString());
        if (token == null || !token.equals(viewing.get("token").getAsString())) {
            StubServer.send(exchange, 404, "application/json", StubServer.error("Unknown viewing"));
            return;
        }
        StubServer.send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }

    private static JsonObject distributor(String distributorId) throws IOException {
        JsonObject distributors = JsonParser.parseString(StubServer.data("marketplace.json")).getAsJsonObject().getAsJsonObject("distributors");
        return distributorId != null && distributors.has(distributorId) ? distributors.getAsJsonObject(distributorId) : null;
    }

    private static JsonObject jsonObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static Map<String, String> formParameters(String body) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private static String decode(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }
}
