// Stand-in for the outside quest AI backend: a loopback HTTP server that answers board requests from their allowed templates.
package host;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class QuestBackend {

    private QuestBackend() {}

    /** Binds 127.0.0.1:port (0 = free port), starts the server and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", QuestBackend::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, error("method not allowed"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(ex, 401, error("missing bearer token"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject answer;
            try {
                answer = answer(JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException e) {
                send(ex, 400, error("bad request body"));
                return;
            }
            send(ex, 200, answer);
        } finally {
            ex.close();
        }
    }

    /** Builds {"quests": [...]} from the request's templates and layout. */
    private static JsonObject answer(JsonObject req) {
        JsonArray templates = req.getAsJsonArray("allowed_templates");
        JsonObject layout = req.getAsJsonObject("requested_layout");
        if (templates == null || layout == null) {
            throw new IllegalArgumentException("missing fields");
        }
        int seed = str(req, "board_key").hashCode();
        JsonArray quests = new JsonArray();
        for (Map.Entry<String, JsonElement> slot : layout.entrySet()) {
            String tier = slot.getKey().toUpperCase(Locale.ROOT);
            List<JsonObject> pool = new ArrayList<>();
            for (JsonElement t : templates) {
                if (tier.equals(str(t.getAsJsonObject(), "tier"))) {
                    pool.add(t.getAsJsonObject());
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

    private static JsonObject quest(JsonObject t) {
        JsonObject q = new JsonObject();
        q.addProperty("tier", str(t, "tier"));
        q.addProperty("template_key", str(t, "template_key"));
        q.addProperty("target_id", str(t, "target_key"));
        q.addProperty("target_count", t.get("target_count").getAsInt());
        q.addProperty("quest_type", str(t, "type"));
        String en = titleEn(str(t, "type"), str(t, "target_key"));
        if (en.equals(str(t, "objective_en"))) {
            en = "Quest: " + en;
        }
        String objRu = str(t, "objective_ru");
        q.addProperty("title_en", en);
        q.addProperty("title_ru", "Заказ: " + (objRu.isBlank() ? en : objRu));
        return q;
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
        StringBuilder sb = new StringBuilder();
        for (String w : name.split("_")) {
            if (!w.isEmpty()) {
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
            }
        }
        String word = switch (type) {
            case "KILL_MOB" -> "Bounty";
            case "COLLECT_ITEM" -> "Supply";
            case "BREAK_BLOCK" -> "Dig";
            default -> "Task";
        };
        return sb.append(word).toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
