// Stand-in for the outside quest AI backend: a loopback HTTP server that answers board requests from their allowed templates.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class QuestBackend {

    private QuestBackend() {
    }

    /** Binds 127.0.0.1:port (0 = free port), starts the server and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", QuestBackend::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, error("method not allowed"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, error("missing bearer token"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject answer;
            try {
                answer = answer(JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException unreadable) {
                send(exchange, 400, error("bad request body"));
                return;
            }
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    /** Builds {"quests": [...]} from the request's templates and layout. */
    private static JsonObject answer(JsonObject request) {
        JsonArray templates = request.getAsJsonArray("allowed_templates");
        JsonObject layout = request.getAsJsonObject("requested_layout");
        if (templates == null || layout == null) {
            throw new IllegalArgumentException("missing fields");
        }
        int seed = str(request, "board_key").hashCode();
        JsonArray quests = new JsonArray();
        for (Map.Entry<String, JsonElement> slot : layout.entrySet()) {
            String tier = slot.getKey().toUpperCase(Locale.ROOT);
            List<JsonObject> pool = new ArrayList<>();
            for (JsonElement template : templates) {
                if (tier.equals(str(template.getAsJsonObject(), "tier"))) {
                    pool.add(template.getAsJsonObject());
                }
            }
            int count = Math.min(slot.getValue().getAsInt(), pool.size());
            int start = pool.isEmpty() ? 0 : Math.floorMod(seed, pool.size());
            for (int i = 0; i < count; i++) {
                quests.add(quest(pool.get((start + i) % pool.size())));
            }
        }
        JsonObject out = new JsonObject();
        out.add("quests", quests);
        return out;
    }

    private static JsonObject quest(JsonObject template) {
        JsonObject quest = new JsonObject();
        quest.addProperty("tier", str(template, "tier"));
        quest.addProperty("template_key", str(template, "template_key"));
        quest.addProperty("target_id", str(template, "target_key"));
        quest.addProperty("target_count", template.get("target_count").getAsInt());
        quest.addProperty("quest_type", str(template, "type"));
        String title = titleEn(str(template, "type"), str(template, "target_key"));
        if (title.equals(str(template, "objective_en"))) {
            title = "Quest: " + title;
        }
        String objectiveRu = str(template, "objective_ru");
        quest.addProperty("title_en", title);
        quest.addProperty("title_ru", "Заказ: " + (objectiveRu.isBlank() ? title : objectiveRu));
        return quest;
    }

    /** "minecraft:rotten_flesh" + COLLECT_ITEM -> "Rotten Flesh Supply". */
    private static String titleEn(String type, String target) {
        if ("CLASS_LEVEL".equals(type)) {
            return "Class Trial";
        }
        String name = target.substring(target.indexOf(':') + 1);
        if (name.startsWith("any_")) {
            name = name.substring(4);
        }
        StringBuilder words = new StringBuilder();
        for (String word : name.split("_")) {
            if (!word.isEmpty()) {
                words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        String kind = switch (type) {
            case "KILL_MOB" -> "Bounty";
            case "COLLECT_ITEM" -> "Supply";
            case "BREAK_BLOCK" -> "Dig";
            default -> "Task";
        };
        return words.append(kind).toString();
    }

    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
