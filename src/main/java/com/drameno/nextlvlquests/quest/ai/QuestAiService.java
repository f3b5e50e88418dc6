/*
 * Builds a nine-quest board for one player by posting a JSON description of the player and the
 * allowed templates to a remote generator, then checking and normalizing the reply into quest
 * cards. generateBoard assembles the payload, sends it through the shared HTTP client, rejects
 * non-2xx replies and hands the body to parseBoard. parseBoard validates each quest against
 * QuestTemplateCatalog, clamps counts, derives XP from a hash and replaces weak titles, while
 * descriptions are always rebuilt locally from type, target and count. The read helpers decide
 * which response fields are mandatory (they throw) and which quietly fall back to template values.
 */
package com.drameno.nextlvlquests.quest.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.data.QuestType;
import com.drameno.nextlvlquests.quest.service.NextLvlCompat;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestTemplateCatalog;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class QuestAiService {
    private static final Gson GSON = new Gson();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One client serves every request; its 8-second limit covers only connecting, while the
     * overall request limit comes from QuestAiSettings.timeout() on each call.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    private QuestAiService() {
    }

    public static boolean enabled() {
        return QuestAiSettings.enabled();
    }

    /**
     * Blocks the calling thread for the whole HTTP round trip, bounded by the connect and request
     * timeouts.
     */
    public static QuestBoardSnapshot generateBoard(long boardKey, ServerPlayer player) throws IOException, InterruptedException {
        if (!enabled()) {
            throw new IOException("Quest AI backend is not configured");
        }

        JsonObject payload = new JsonObject();
        // Sent as unsigned decimal, so a key of -1 appears as 18446744073709551615 rather than
        // with a minus sign; card ids in parseBoard use the same form.
        payload.addProperty("board_key", Long.toUnsignedString(boardKey));
        payload.addProperty("player_uuid", player.m_20148_().toString());
        payload.addProperty("player_name", player.m_36316_().getName());
        payload.addProperty("player_locale", guessLocale(player));
        payload.addProperty("player_class_level", NextLvlCompat.getClassLevel(player));
        payload.addProperty("player_class_id", NextLvlCompat.getPlayerClassId(player));
        payload.addProperty("active_quest_count", countActiveQuests(player));
        // The generator is told which templates it may use, and parseBoard rejects any
        // template_key that QuestTemplateCatalog.get does not resolve, so the prompt list and the
        // lookup have to agree.
        payload.add("allowed_templates", GSON.toJsonTree(QuestTemplateCatalog.promptCatalog()));

        // Asks for three quests per tier; parseBoard enforces this 3/3/3 split and a total of
        // nine, so changing these numbers means changing those checks too.
        JsonObject requestedLayout = new JsonObject();
        requestedLayout.addProperty("easy", 3);
        requestedLayout.addProperty("medium", 3);
        requestedLayout.addProperty("hard", 3);
        payload.add("requested_layout", requestedLayout);

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(QuestAiSettings.endpointUrl()))
                .timeout(QuestAiSettings.timeout())
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8));

        // A null token means no Authorization header is added at all.
        String bearer = QuestAiSettings.bearerToken();
        if (bearer != null) {
            builder.header("Authorization", "Bearer " + bearer);
        }

        String requestBody = GSON.toJson(payload);
        LOGGER.info("Sending Quest AI request: boardKey={}, player={}, endpoint={}, timeoutMs={}, bearerConfigured={}, requestBody={}",
                Long.toUnsignedString(boardKey),
                player.m_36316_().getName(),
                QuestAiSettings.endpointUrl(),
                QuestAiSettings.timeout().toMillis(),
                bearer != null && !bearer.isBlank(),
                requestBody);

        HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        LOGGER.info("Quest AI response received: boardKey={}, status={}, responseBody={}",
                Long.toUnsignedString(boardKey),
                response.statusCode(),
                response.body());

        // Any status outside 200-299, such as 404 or 500, becomes an IOException carrying the raw
        // body, so callers get one failure type for transport and HTTP errors.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Quest AI backend returned HTTP " + response.statusCode() + ": " + response.body());
        }

        return parseBoard(boardKey, response.body());
    }

    /**
     * Accepts only a JSON object whose quests array has exactly nine entries; each entry must name
     * a known template whose tier equals the entry's tier, and no template may repeat. Other
     * malformed shapes, such as a non-object entry or an unknown tier name, surface as Gson's or
     * valueOf's unchecked exceptions rather than IOException.
     */
    private static QuestBoardSnapshot parseBoard(long boardKey, String body) throws IOException {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        JsonArray questsJson = root.getAsJsonArray("quests");
        if (questsJson == null || questsJson.size() != 9) {
            throw new IOException("Quest AI response must contain exactly 9 quests");
        }

        List<QuestCard> quests = new ArrayList<>(9);
        Map<QuestTier, Integer> tierCounts = new EnumMap<>(QuestTier.class);
        Set<String> usedTemplates = new HashSet<>();
        // Ids take the form key, _ai_, current milliseconds, 1-based slot, e.g. 42_ai_<millis>_3
        // for the third quest, so boards built for the same key at different moments get different
        // ids.
        String prefix = Long.toUnsignedString(boardKey) + "_ai_" + System.currentTimeMillis() + "_";

        for (int i = 0; i < questsJson.size(); i++) {
            JsonObject questJson = questsJson.get(i).getAsJsonObject();
            // The tier text must match a QuestTier constant name exactly, case included.
            QuestTier tier = QuestTier.valueOf(readString(questJson, "tier"));
            String templateKey = readString(questJson, "template_key");
            QuestTemplateCatalog.QuestTemplate template = QuestTemplateCatalog.get(templateKey);
            if (template == null) {
                throw new IOException("Unknown template_key from AI: " + templateKey);
            }
            if (template.tier() != tier) {
                throw new IOException("AI returned template tier mismatch for " + templateKey);
            }
            // HashSet.add returns false on a repeat, which is how the duplicate is caught.
            if (!usedTemplates.add(templateKey)) {
                throw new IOException("AI returned duplicate template_key: " + templateKey);
            }

            // target_id, target_count and quest_type are optional: missing, non-primitive or
            // unparseable values fall back to the template, and the count is then clamped. The
            // returned quest type may differ from the template's; descriptions follow the returned
            // type while titles and count limits follow the template type.
            String targetId = readOptionalString(questJson, "target_id", template.targetKey());
            int targetCount = normalizeTargetCount(template, readOptionalInt(questJson, "target_count", template.targetCount()));
            QuestType questType = readOptionalQuestType(questJson, template.type());
            // XP ignores anything the response sent and depends only on key, template, slot and
            // final count.
            double xp = variedReward(template, boardKey, i, targetCount);

            String titleRu = normalizeTitleRu(readString(questJson, "title_ru"), template, targetCount, targetId);
            String titleEn = normalizeTitleEn(readString(questJson, "title_en"), template, targetCount, targetId);
            // Descriptions are always generated here, never taken from the response.
            String descriptionRu = conciseDescriptionRu(template, questType, targetId, targetCount);
            String descriptionEn = conciseDescriptionEn(template, questType, targetId, targetCount);

            quests.add(new QuestCard(
                    prefix + (i + 1),
                    templateKey,
                    tier,
                    questType,
                    titleRu,
                    titleEn,
                    descriptionRu,
                    descriptionEn,
                    xp,
                    QuestStatus.AVAILABLE,
                    targetId,
                    targetCount
            ));
            tierCounts.merge(tier, 1, Integer::sum);
        }

        // Since every template's tier equals its entry's tier and duplicates were rejected,
        // passing this check also means three distinct templates per tier.
        if (tierCounts.getOrDefault(QuestTier.EASY, 0) != 3
                || tierCounts.getOrDefault(QuestTier.MEDIUM, 0) != 3
                || tierCounts.getOrDefault(QuestTier.HARD, 0) != 3) {
            throw new IOException("Quest AI response must contain exactly 3 quests per tier");
        }

        return new QuestBoardSnapshot(boardKey, List.copyOf(quests), true, 0L);
    }

    /**
     * Counts stored statuses that are ACTIVE or COMPLETED; every other status is skipped, and an
     * empty map gives 0.
     */
    private static int countActiveQuests(ServerPlayer player) {
        int count = 0;
        for (QuestStatus status : PlayerQuestStateStore.readStatuses(player).values()) {
            if (status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks ru_ru when the profile name contains ru in any case, e.g. Ruslan or ProRunner, and
     * en_us otherwise; nothing else about the player is read.
     */
    private static String guessLocale(ServerPlayer player) {
        String name = player.m_36316_().getName();
        if (name != null && name.toLowerCase(Locale.ROOT).contains("ru")) {
            return "ru_ru";
        }
        return "en_us";
    }

    /**
     * Blank text counts as missing; numbers and booleans are primitives and come back as text, so
     * a target_id of 5 yields "5".
     */
    private static String readOptionalString(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        String text = value.getAsString();
        return text == null || text.isBlank() ? fallback : text;
    }

    /**
     * Gson truncates numeric values, so 7.9 becomes 7, while a non-numeric string throws and the
     * fallback is used.
     */
    private static int readOptionalInt(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Any value that is not an exact QuestType constant name, including lower-case spellings,
     * keeps the template's type.
     */
    private static QuestType readOptionalQuestType(JsonObject object, QuestType fallback) {
        JsonElement value = object.get("quest_type");
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return QuestType.valueOf(value.getAsString());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Required field: a missing key or a JSON null, array or object value throws IOException,
     * which aborts the whole board.
     */
    private static String readString(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IOException("Missing string field: " + key);
        }
        return value.getAsString();
    }

    /**
     * CLASS_LEVEL templates keep their fixed count. Other counts are clamped to base minus base/4
     * up to base plus base/3 (integer division, each margin at least 1, lower bound at least 1).
     * Example: base 12 gives 9..16, so a request of 20 becomes 16 and 0 becomes 9; base 2 gives
     * 1..3.
     */
    private static int normalizeTargetCount(QuestTemplateCatalog.QuestTemplate template, int requested) {
        if (template.type() == QuestType.CLASS_LEVEL) {
            return template.targetCount();
        }
        int base = Math.max(1, template.targetCount());
        int min = Math.max(1, base - Math.max(1, base / 4));
        int max = base + Math.max(1, base / 3);
        return Math.max(min, Math.min(max, Math.max(1, requested)));
    }

    /**
     * Equal inputs always give equal XP. The last three decimal digits of the mixed hash pick a
     * point from minXp to minXp plus span, rounded to one decimal: minXp 10, maxXp 20 and a hash
     * ending in 499 give ratio 499/999 and reward 15.0. When minXp equals maxXp the 0.5 span floor
     * lets the reward reach minXp plus 0.5.
     */
    private static double variedReward(QuestTemplateCatalog.QuestTemplate template, long boardKey, int slotIndex, int targetCount) {
        long hash = Math.abs(boardKey ^ template.key().hashCode() ^ ((long) slotIndex << 21) ^ ((long) targetCount << 7));
        double span = Math.max(0.5D, template.maxXp() - template.minXp());
        double ratio = (hash % 1000L) / 999.0D;
        double reward = template.minXp() + span * ratio;
        return Math.round(reward * 10.0D) / 10.0D;
    }

    /**
     * A response title is kept, trimmed, unless it is blank, under three characters, or equal
     * ignoring case to the template's Russian objective; those cases get the generic per-type
     * title.
     */
    private static String normalizeTitleRu(String raw, QuestTemplateCatalog.QuestTemplate template, int targetCount, String targetId) {
        if (raw == null || raw.isBlank()) {
            return defaultTitleRu(template, targetCount, targetId);
        }
        String title = raw.trim();
        if (title.length() < 3 || title.equalsIgnoreCase(template.objectiveRu())) {
            return defaultTitleRu(template, targetCount, targetId);
        }
        return title;
    }

    /**
     * Same rules as normalizeTitleRu, compared against the English objective instead.
     */
    private static String normalizeTitleEn(String raw, QuestTemplateCatalog.QuestTemplate template, int targetCount, String targetId) {
        if (raw == null || raw.isBlank()) {
            return defaultTitleEn(template, targetCount, targetId);
        }
        String title = raw.trim();
        if (title.length() < 3 || title.equalsIgnoreCase(template.objectiveEn())) {
            return defaultTitleEn(template, targetCount, targetId);
        }
        return title;
    }

    /**
     * Gives one fixed label per template type, so every fallback title of a type reads the same
     * whatever the count or target.
     */
    private static String defaultTitleRu(QuestTemplateCatalog.QuestTemplate template, int targetCount, String targetId) {
        return switch (template.type()) {
            case KILL_MOB -> "Охота";
            case COLLECT_ITEM -> "Сбор";
            case BREAK_BLOCK -> "Добыча";
            case CLASS_LEVEL -> "Рост класса";
        };
    }

    private static String defaultTitleEn(QuestTemplateCatalog.QuestTemplate template, int targetCount, String targetId) {
        return switch (template.type()) {
            case KILL_MOB -> "Hunt";
            case COLLECT_ITEM -> "Collection";
            case BREAK_BLOCK -> "Mining";
            case CLASS_LEVEL -> "Class Growth";
        };
    }

    /**
     * Switches on the returned quest type; CLASS_LEVEL reuses the template objective text,
     * ignoring count and target.
     */
    private static String conciseDescriptionRu(QuestTemplateCatalog.QuestTemplate template, QuestType type, String targetId, int targetCount) {
        return switch (type) {
            case KILL_MOB -> "Убей " + targetCount + " " + prettyTargetRu(targetId, type);
            case COLLECT_ITEM -> "Собери " + targetCount + " " + prettyTargetRu(targetId, type);
            case BREAK_BLOCK -> "Добудь " + targetCount + " " + prettyTargetRu(targetId, type);
            case CLASS_LEVEL -> template.objectiveRu();
        };
    }

    /**
     * Joins a verb, the count and prettyTargetEn's phrase, e.g. KILL_MOB, minecraft:zombie and 5
     * give Kill 5 zombies.
     */
    private static String conciseDescriptionEn(QuestTemplateCatalog.QuestTemplate template, QuestType type, String targetId, int targetCount) {
        return switch (type) {
            case KILL_MOB -> "Kill " + targetCount + " " + prettyTargetEn(targetId, type);
            case COLLECT_ITEM -> "Collect " + targetCount + " " + prettyTargetEn(targetId, type);
            case BREAK_BLOCK -> "Mine " + targetCount + " " + prettyTargetEn(targetId, type);
            case CLASS_LEVEL -> template.objectiveEn();
        };
    }

    /**
     * Maps exact target ids to Russian phrases shaped to follow a number, so adding a target needs
     * an entry here and in prettyTargetEn.
     */
    private static String prettyTargetRu(String targetId, QuestType type) {
        return switch (targetId) {
            case "any_hostile" -> "враждебных мобов";
            case "class_level" -> "уровней класса";
            case "minecraft:zombie" -> "зомби";
            case "minecraft:spider" -> "пауков";
            case "minecraft:skeleton" -> "скелетов";
            case "minecraft:creeper" -> "криперов";
            case "minecraft:enderman" -> "эндерменов";
            case "minecraft:feather" -> "перьев";
            case "minecraft:rotten_flesh" -> "гнилой плоти";
            case "minecraft:oak_log" -> "дубовых брёвен";
            case "minecraft:birch_log" -> "берёзовых брёвен";
            case "minecraft:spruce_log" -> "еловых брёвен";
            case "minecraft:stone" -> "камня";
            case "minecraft:coal_ore" -> "угольной руды";
            case "minecraft:iron_ore" -> "железной руды";
            case "minecraft:copper_ore" -> "медной руды";
            case "minecraft:redstone_ore" -> "редстоуновой руды";
            case "minecraft:gold_ore" -> "золотой руды";
            case "minecraft:diamond_ore" -> "алмазной руды";
            case "minecraft:nether_quartz_ore" -> "кварцевой руды Незера";
            case "minecraft:obsidian" -> "обсидиана";
            case "minecraft:arrow" -> "стрел";
            case "minecraft:bone" -> "костей";
            case "minecraft:redstone" -> "редстоуна";
            case "minecraft:lapis_lazuli" -> "лазурита";
            case "minecraft:salmon" -> "лососей";
            case "minecraft:quartz" -> "кварца";
            case "minecraft:wheat" -> "пшеницы";
            case "minecraft:sugar_cane" -> "сахарного тростника";
            case "minecraft:pumpkin" -> "тыкв";
            case "minecraft:leather" -> "кожи";
            case "minecraft:string" -> "нити";
            case "minecraft:gunpowder" -> "пороха";
            case "minecraft:ender_pearl" -> "эндер-жемчугов";
            case "minecraft:slime_ball" -> "сгустков слизи";
            case "minecraft:blaze_rod" -> "огненных стержней";
            // Unlisted ids, e.g. minecraft:cow in a KILL_MOB quest, get the generic word for
            // targets; any other type gets the word for resources.
            default -> type == QuestType.KILL_MOB ? "целей" : "ресурсов";
        };
    }

    /**
     * Uses the same keys as prettyTargetRu, giving English plural or mass nouns.
     */
    private static String prettyTargetEn(String targetId, QuestType type) {
        return switch (targetId) {
            case "any_hostile" -> "hostile mobs";
            case "class_level" -> "class levels";
            case "minecraft:zombie" -> "zombies";
            case "minecraft:spider" -> "spiders";
            case "minecraft:skeleton" -> "skeletons";
            case "minecraft:creeper" -> "creepers";
            case "minecraft:enderman" -> "endermen";
            case "minecraft:feather" -> "feathers";
            case "minecraft:rotten_flesh" -> "rotten flesh";
            case "minecraft:oak_log" -> "oak logs";
            case "minecraft:birch_log" -> "birch logs";
            case "minecraft:spruce_log" -> "spruce logs";
            case "minecraft:stone" -> "stone blocks";
            case "minecraft:coal_ore" -> "coal ore blocks";
            case "minecraft:iron_ore" -> "iron ore blocks";
            case "minecraft:copper_ore" -> "copper ore blocks";
            case "minecraft:redstone_ore" -> "redstone ore blocks";
            case "minecraft:gold_ore" -> "gold ore blocks";
            case "minecraft:diamond_ore" -> "diamond ore blocks";
            case "minecraft:nether_quartz_ore" -> "nether quartz ore blocks";
            case "minecraft:obsidian" -> "obsidian blocks";
            case "minecraft:arrow" -> "arrows";
            case "minecraft:bone" -> "bones";
            case "minecraft:redstone" -> "redstone dust";
            case "minecraft:lapis_lazuli" -> "lapis lazuli";
            case "minecraft:salmon" -> "salmon";
            case "minecraft:quartz" -> "quartz";
            case "minecraft:wheat" -> "wheat";
            case "minecraft:sugar_cane" -> "sugar cane";
            case "minecraft:pumpkin" -> "pumpkins";
            case "minecraft:leather" -> "leather";
            case "minecraft:string" -> "string";
            case "minecraft:gunpowder" -> "gunpowder";
            case "minecraft:ender_pearl" -> "ender pearls";
            case "minecraft:slime_ball" -> "slime balls";
            case "minecraft:blaze_rod" -> "blaze rods";
            default -> type == QuestType.KILL_MOB ? "targets" : "resources";
        };
    }
}
