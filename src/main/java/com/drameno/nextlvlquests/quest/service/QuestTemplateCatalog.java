/*
 * Holds a fixed, ordered table of quest templates that is filled once when the class is loaded and
 * looked up by template key. Each template pairs a tier and quest type with a target identifier, a
 * required count, Russian and English objective text, and an XP range. Key lookups (get,
 * isAllowedTemplateForTier) read the map directly. The listing methods (all, byTier,
 * promptCatalog) walk its values in registration order, so easy templates come first, then medium,
 * then hard. clampReward bounds an XP value to the same per-tier ranges the templates carry: 5–12,
 * 12–25 and 25–50.
 */
package com.drameno.nextlvlquests.quest.service;

import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.data.QuestType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class QuestTemplateCatalog {
    /**
     * Immutable description of one quest. targetKey is usually a namespaced identifier such as
     * "minecraft:zombie", but the hard tier also uses the plain keys "any_hostile" and
     * "class_level". minXp and maxXp are the bounds clampReward enforces for the template's tier.
     */
    public record QuestTemplate(
            String key,
            QuestTier tier,
            QuestType type,
            String targetKey,
            int targetCount,
            String objectiveRu,
            String objectiveEn,
            double minXp,
            double maxXp
    ) {
    }

    /**
     * LinkedHashMap keeps insertion order, which every listing method exposes. The map is written
     * only from the static block, and class initialization finishes before any static method can
     * read it.
     */
    private static final Map<String, QuestTemplate> TEMPLATES = new LinkedHashMap<>();

    static {
        // Every easy template uses the 5–12 XP range, matching the EASY branch of clampReward.
        register(new QuestTemplate("easy_zombie_hunt", QuestTier.EASY, QuestType.KILL_MOB, "minecraft:zombie", 5,
                "Убей 5 зомби", "Kill 5 zombies", 5, 12));
        register(new QuestTemplate("easy_feather_gathering", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:feather", 8,
                "Собери 8 перьев", "Collect 8 feathers", 5, 12));
        register(new QuestTemplate("easy_coal_mining", QuestTier.EASY, QuestType.BREAK_BLOCK, "minecraft:coal_ore", 12,
                "Добудь 12 угольной руды", "Mine 12 coal ore blocks", 5, 12));
        register(new QuestTemplate("easy_spider_hunt", QuestTier.EASY, QuestType.KILL_MOB, "minecraft:spider", 4,
                "Убей 4 паука", "Kill 4 spiders", 5, 12));
        register(new QuestTemplate("easy_rotten_flesh", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:rotten_flesh", 10,
                "Собери 10 гнилой плоти", "Collect 10 rotten flesh", 5, 12));
        register(new QuestTemplate("easy_oak_logs", QuestTier.EASY, QuestType.BREAK_BLOCK, "minecraft:oak_log", 16,
                "Сруби 16 дубовых брёвен", "Break 16 oak logs", 5, 12));
        register(new QuestTemplate("easy_leather_pouch", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:leather", 6,
                "Собери 6 кожи", "Collect 6 leather", 5, 12));
        register(new QuestTemplate("easy_wheat_bundle", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:wheat", 16,
                "Собери 16 пшеницы", "Collect 16 wheat", 5, 12));
        register(new QuestTemplate("easy_sugar_cane", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:sugar_cane", 14,
                "Собери 14 сахарного тростника", "Collect 14 sugar cane", 5, 12));
        register(new QuestTemplate("easy_birch_logs", QuestTier.EASY, QuestType.BREAK_BLOCK, "minecraft:birch_log", 14,
                "Сруби 14 берёзовых брёвен", "Break 14 birch logs", 5, 12));
        register(new QuestTemplate("easy_stone_quarry", QuestTier.EASY, QuestType.BREAK_BLOCK, "minecraft:stone", 18,
                "Добудь 18 камня", "Mine 18 stone blocks", 5, 12));
        register(new QuestTemplate("easy_pumpkin_harvest", QuestTier.EASY, QuestType.COLLECT_ITEM, "minecraft:pumpkin", 6,
                "Собери 6 тыкв", "Collect 6 pumpkins", 5, 12));

        // Every medium template uses 12–25 XP, so 12 is both the easy maximum and the medium
        // minimum.
        register(new QuestTemplate("medium_skeleton_hunt", QuestTier.MEDIUM, QuestType.KILL_MOB, "minecraft:skeleton", 10,
                "Убей 10 скелетов", "Kill 10 skeletons", 12, 25));
        register(new QuestTemplate("medium_arrow_bundle", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:arrow", 16,
                "Собери 16 стрел", "Collect 16 arrows", 12, 25));
        register(new QuestTemplate("medium_iron_mining", QuestTier.MEDIUM, QuestType.BREAK_BLOCK, "minecraft:iron_ore", 10,
                "Добудь 10 железной руды", "Mine 10 iron ore blocks", 12, 25));
        register(new QuestTemplate("medium_creeper_hunt", QuestTier.MEDIUM, QuestType.KILL_MOB, "minecraft:creeper", 6,
                "Убей 6 криперов", "Kill 6 creepers", 12, 25));
        register(new QuestTemplate("medium_bone_collection", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:bone", 14,
                "Собери 14 костей", "Collect 14 bones", 12, 25));
        register(new QuestTemplate("medium_copper_mining", QuestTier.MEDIUM, QuestType.BREAK_BLOCK, "minecraft:copper_ore", 12,
                "Добудь 12 медной руды", "Mine 12 copper ore blocks", 12, 25));
        register(new QuestTemplate("medium_redstone_cache", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:redstone", 20,
                "Собери 20 редстоуна", "Collect 20 redstone dust", 12, 25));
        register(new QuestTemplate("medium_lapis_cache", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:lapis_lazuli", 12,
                "Собери 12 лазурита", "Collect 12 lapis lazuli", 12, 25));
        register(new QuestTemplate("medium_salmon_supply", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:salmon", 10,
                "Собери 10 лососей", "Collect 10 salmon", 12, 25));
        register(new QuestTemplate("medium_redstone_mining", QuestTier.MEDIUM, QuestType.BREAK_BLOCK, "minecraft:redstone_ore", 10,
                "Добудь 10 редстоуновой руды", "Mine 10 redstone ore blocks", 12, 25));
        register(new QuestTemplate("medium_spruce_logs", QuestTier.MEDIUM, QuestType.BREAK_BLOCK, "minecraft:spruce_log", 18,
                "Сруби 18 еловых брёвен", "Break 18 spruce logs", 12, 25));
        register(new QuestTemplate("medium_quartz_collection", QuestTier.MEDIUM, QuestType.COLLECT_ITEM, "minecraft:quartz", 14,
                "Собери 14 кварца", "Collect 14 quartz", 12, 25));

        // Uses the catch-all key "any_hostile" instead of a single mob identifier, so it names no
        // specific entity.
        register(new QuestTemplate("hard_hostile_purge", QuestTier.HARD, QuestType.KILL_MOB, "any_hostile", 20,
                "Убей 20 враждебных мобов", "Kill 20 hostile mobs", 25, 50));
        register(new QuestTemplate("hard_string_collection", QuestTier.HARD, QuestType.COLLECT_ITEM, "minecraft:string", 24,
                "Собери 24 нити", "Collect 24 strings", 25, 50));
        // For CLASS_LEVEL the count 10 is a level to reach, not a number of kills, items or
        // blocks.
        register(new QuestTemplate("hard_class_growth", QuestTier.HARD, QuestType.CLASS_LEVEL, "class_level", 10,
                "Достигни 10 уровня класса", "Reach class level 10", 25, 50));
        register(new QuestTemplate("hard_enderman_hunt", QuestTier.HARD, QuestType.KILL_MOB, "minecraft:enderman", 5,
                "Убей 5 эндерменов", "Kill 5 endermen", 25, 50));
        register(new QuestTemplate("hard_gunpowder_collection", QuestTier.HARD, QuestType.COLLECT_ITEM, "minecraft:gunpowder", 18,
                "Собери 18 пороха", "Collect 18 gunpowder", 25, 50));
        register(new QuestTemplate("hard_gold_mining", QuestTier.HARD, QuestType.BREAK_BLOCK, "minecraft:gold_ore", 8,
                "Добудь 8 золотой руды", "Mine 8 gold ore blocks", 25, 50));
        register(new QuestTemplate("hard_ender_pearl_haul", QuestTier.HARD, QuestType.COLLECT_ITEM, "minecraft:ender_pearl", 10,
                "Собери 10 эндер-жемчугов", "Collect 10 ender pearls", 25, 50));
        register(new QuestTemplate("hard_slime_ball_haul", QuestTier.HARD, QuestType.COLLECT_ITEM, "minecraft:slime_ball", 16,
                "Собери 16 сгустков слизи", "Collect 16 slime balls", 25, 50));
        register(new QuestTemplate("hard_blaze_rod_haul", QuestTier.HARD, QuestType.COLLECT_ITEM, "minecraft:blaze_rod", 10,
                "Собери 10 огненных стержней", "Collect 10 blaze rods", 25, 50));
        register(new QuestTemplate("hard_diamond_mining", QuestTier.HARD, QuestType.BREAK_BLOCK, "minecraft:diamond_ore", 8,
                "Добудь 8 алмазной руды", "Mine 8 diamond ore blocks", 25, 50));
        register(new QuestTemplate("hard_nether_quartz_mining", QuestTier.HARD, QuestType.BREAK_BLOCK, "minecraft:nether_quartz_ore", 18,
                "Добудь 18 кварцевой руды Незера", "Mine 18 nether quartz ore blocks", 25, 50));
        register(new QuestTemplate("hard_obsidian_quarry", QuestTier.HARD, QuestType.BREAK_BLOCK, "minecraft:obsidian", 10,
                "Добудь 10 обсидиана", "Mine 10 obsidian blocks", 25, 50));
    }

    private QuestTemplateCatalog() {
    }

    /**
     * Keys must be unique. A second put with the same key replaces the earlier template but keeps
     * the earlier entry's position in the order. All keys registered here are distinct.
     */
    private static void register(QuestTemplate template) {
        TEMPLATES.put(template.key(), template);
    }

    /**
     * Returns null for any key that was never registered, including a null key, because a
     * LinkedHashMap lookup simply misses.
     */
    public static QuestTemplate get(String key) {
        return TEMPLATES.get(key);
    }

    /**
     * List.copyOf returns an unmodifiable snapshot, so callers cannot add or remove catalog
     * entries through it.
     */
    public static List<QuestTemplate> all() {
        return List.copyOf(TEMPLATES.values());
    }

    /**
     * Builds a new list on each call by comparing enum identity. A null tier matches no template
     * and gives an empty list.
     */
    public static List<QuestTemplate> byTier(QuestTier tier) {
        return TEMPLATES.values().stream()
                .filter(t -> t.tier() == tier)
                .collect(Collectors.toList());
    }

    /**
     * Flattens each template into a new insertion-ordered map with snake_case keys. Enums become
     * their constant names, the count becomes a boxed Integer, and the XP bounds become Doubles,
     * for example xp_min 5.0 and xp_max 12.0 for "easy_zombie_hunt".
     */
    public static List<Map<String, Object>> promptCatalog() {
        return TEMPLATES.values().stream().map(template -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("template_key", template.key());
            entry.put("tier", template.tier().name());
            entry.put("type", template.type().name());
            entry.put("target_key", template.targetKey());
            entry.put("target_count", template.targetCount());
            entry.put("objective_ru", template.objectiveRu());
            entry.put("objective_en", template.objectiveEn());
            entry.put("xp_min", template.minXp());
            entry.put("xp_max", template.maxXp());
            return entry;
        }).collect(Collectors.toList());
    }

    /**
     * False when the key is unknown or belongs to another tier. For example, "medium_iron_mining"
     * with EASY gives false, while "medium_iron_mining" with MEDIUM gives true.
     */
    public static boolean isAllowedTemplateForTier(String key, QuestTier tier) {
        QuestTemplate template = get(key);
        return template != null && template.tier() == tier;
    }

    /**
     * Clamps xp into the tier's range with min and then max. For EASY, 20 becomes min(12, 20) =
     * 12, then max(5, 12) = 12. For MEDIUM, 3 becomes min(25, 3) = 3, then max(12, 3) = 12. A NaN
     * input passes through both calls unchanged, and a null tier throws NullPointerException
     * before the switch runs.
     */
    public static double clampReward(QuestTier tier, double xp) {
        return switch (Objects.requireNonNull(tier)) {
            case EASY -> Math.max(5, Math.min(12, xp));
            case MEDIUM -> Math.max(12, Math.min(25, xp));
            case HARD -> Math.max(25, Math.min(50, xp));
            // Reached only by a tier constant other than EASY, MEDIUM or HARD, which has no XP
            // range here and so throws.
            default -> throw new IllegalStateException("Unexpected tier: " + tier);
        };
    }
}
