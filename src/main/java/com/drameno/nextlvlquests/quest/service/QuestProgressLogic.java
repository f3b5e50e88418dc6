/*
 * Turns game events and inventory state into per-player quest progress and status. Each handler
 * reads the player's status and progress maps from PlayerQuestStateStore, resolves quest ids to
 * QuestCard values through the world store or a legacy template fallback, updates counts, and
 * writes both maps back only when something changed. Kill and block-break quests count events
 * while ACTIVE, while collect-item and class-level quests are recomputed from the inventory or the
 * NextLvlCompat class level. consumeRequiredItems removes the required count of a collect quest's
 * target item from the player's inventory.
 */
package com.drameno.nextlvlquests.quest.service;

import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestType;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class QuestProgressLogic {
    private QuestProgressLogic() {
    }

    /**
     * A positive count on the card wins; otherwise the template's count applies, and 0 when no
     * template is found, in which case any progress, even 0, meets the target.
     */
    public static int getTargetCount(QuestCard quest) {
        if (quest.targetCount() > 0) {
            return quest.targetCount();
        }
        QuestTemplateCatalog.QuestTemplate template = templateFor(quest);
        return template == null ? 0 : template.targetCount();
    }

    /**
     * Seeds progress so a quest whose condition already holds starts COMPLETED: collect quests
     * count items already held, class-level quests take the current level, and all other types
     * start at 0. With a target of 5 and 7 items held, progress 7 is stored with COMPLETED.
     */
    public static void initializeAcceptedQuest(ServerPlayer player, QuestCard quest) {
        int progress = switch (quest.type()) {
            case COLLECT_ITEM -> getCollectInventoryProgress(player, quest);
            case CLASS_LEVEL -> NextLvlCompat.getClassLevel(player);
            default -> 0;
        };
        PlayerQuestStateStore.setProgress(player, quest.id(), progress);
        PlayerQuestStateStore.setStatus(
                player,
                quest.id(),
                progress >= getTargetCount(quest) ? QuestStatus.COMPLETED : QuestStatus.ACTIVE
        );
    }

    /**
     * Adds one to every ACTIVE kill quest the victim matches, so a single kill can advance several
     * quests at once. Returns true only when the maps were changed and written back.
     */
    public static boolean handleKill(ServerPlayer player, EntityType<?> victimType, boolean hostile) {
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        Map<String, Integer> progress = PlayerQuestStateStore.readProgress(player);
        QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());
        boolean changed = false;

        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            if (entry.getValue() != QuestStatus.ACTIVE) {
                continue;
            }

            QuestCard quest = resolveQuest(store, entry.getKey());
            if (quest == null || quest.type() != QuestType.KILL_MOB || !matchesKillQuest(quest, victimType, hostile)) {
                continue;
            }

            // Missing progress counts as 0, so the first matching kill stores 1; once the target
            // is reached the status becomes COMPLETED and later kills skip the quest.
            int newValue = progress.getOrDefault(quest.id(), 0) + 1;
            progress.put(quest.id(), newValue);
            if (newValue >= getTargetCount(quest)) {
                statuses.put(quest.id(), QuestStatus.COMPLETED);
            }
            changed = true;
        }

        if (changed) {
            PlayerQuestStateStore.writeProgress(player, progress);
            PlayerQuestStateStore.writeStatuses(player, statuses);
        }
        return changed;
    }

    /**
     * Same flow as handleKill, but counting broken blocks accepted by matchesBreakQuest for
     * BREAK_BLOCK quests.
     */
    public static boolean handleBlockBreak(ServerPlayer player, BlockState state) {
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        Map<String, Integer> progress = PlayerQuestStateStore.readProgress(player);
        QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());
        boolean changed = false;

        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            if (entry.getValue() != QuestStatus.ACTIVE) {
                continue;
            }

            QuestCard quest = resolveQuest(store, entry.getKey());
            if (quest == null || quest.type() != QuestType.BREAK_BLOCK || !matchesBreakQuest(quest, state)) {
                continue;
            }

            int newValue = progress.getOrDefault(quest.id(), 0) + 1;
            progress.put(quest.id(), newValue);
            if (newValue >= getTargetCount(quest)) {
                statuses.put(quest.id(), QuestStatus.COMPLETED);
            }
            changed = true;
        }

        if (changed) {
            PlayerQuestStateStore.writeProgress(player, progress);
            PlayerQuestStateStore.writeStatuses(player, statuses);
        }
        return changed;
    }

    /**
     * Recomputes quests whose progress comes from current state rather than events; COMPLETED
     * entries are visited too, so a collect quest can be reopened when its items leave the
     * inventory.
     */
    public static boolean refreshDynamicProgress(ServerPlayer player) {
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        Map<String, Integer> progress = PlayerQuestStateStore.readProgress(player);
        QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());
        boolean changed = false;

        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            String questId = entry.getKey();
            QuestStatus status = entry.getValue();
            if (status != QuestStatus.ACTIVE && status != QuestStatus.COMPLETED) {
                continue;
            }

            QuestCard quest = resolveQuest(store, questId);
            if (quest == null) {
                continue;
            }

            if (quest.type() == QuestType.COLLECT_ITEM) {
                int count = getCollectInventoryProgress(player, quest);
                if (progress.getOrDefault(questId, 0) != count) {
                    progress.put(questId, count);
                    changed = true;
                }

                // Collect status follows the count both ways: with a target of 10, a count of 10
                // marks the quest COMPLETED and a later count of 8 sets it back to ACTIVE.
                if (count >= getTargetCount(quest)) {
                    if (status == QuestStatus.ACTIVE) {
                        statuses.put(questId, QuestStatus.COMPLETED);
                        changed = true;
                    }
                } else if (status == QuestStatus.COMPLETED) {
                    statuses.put(questId, QuestStatus.ACTIVE);
                    changed = true;
                }

                continue;
            }

            // Class-level status only moves forward: the stored progress follows the current
            // level, but a level below the target never turns COMPLETED back to ACTIVE.
            if (quest.type() == QuestType.CLASS_LEVEL) {
                int level = NextLvlCompat.getClassLevel(player);
                if (progress.getOrDefault(questId, 0) != level) {
                    progress.put(questId, level);
                    changed = true;
                }

                if (level >= getTargetCount(quest) && status == QuestStatus.ACTIVE) {
                    statuses.put(questId, QuestStatus.COMPLETED);
                    changed = true;
                }
            }
        }

        if (changed) {
            PlayerQuestStateStore.writeProgress(player, progress);
            PlayerQuestStateStore.writeStatuses(player, statuses);
        }
        return changed;
    }

    /**
     * Prefers the card stored in the world; otherwise builds a card from the template chosen by
     * legacyTemplateKey, keeping questId, with two empty strings, AVAILABLE status and the
     * template's target key and count. Returns null when neither exists, and the callers here skip
     * such ids.
     */
    public static QuestCard resolveQuest(QuestBoardWorldStore store, String questId) {
        QuestCard quest = store.findQuestById(questId);
        if (quest != null) {
            return quest;
        }

        String legacyTemplateKey = legacyTemplateKey(questId);
        QuestTemplateCatalog.QuestTemplate template = QuestTemplateCatalog.get(legacyTemplateKey);
        if (template == null) {
            return null;
        }

        return new QuestCard(
                questId,
                legacyTemplateKey,
                template.tier(),
                template.type(),
                "",
                "",
                template.objectiveRu(),
                template.objectiveEn(),
                template.minXp(),
                QuestStatus.AVAILABLE,
                template.targetKey(),
                template.targetCount()
        );
    }

    /**
     * Returns true without touching the inventory for non-collect quests or when no template is
     * found, and false when the target id does not parse, resolves to no item or to
     * Items.f_41852_, or the player holds fewer than the target. The count is checked first, so
     * nothing is removed unless the full amount is present.
     */
    public static boolean consumeRequiredItems(ServerPlayer player, QuestCard quest) {
        QuestTemplateCatalog.QuestTemplate template = templateFor(quest);
        if (template == null || quest.type() != QuestType.COLLECT_ITEM) {
            return true;
        }

        ResourceLocation itemId = resolveTargetResourceLocation(quest, template.targetKey());
        if (itemId == null) {
            return false;
        }

        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        if (item == null || item == Items.f_41852_) {
            return false;
        }

        int required = getTargetCount(quest);
        if (countItem(player, item) < required) {
            return false;
        }

        int remaining = required;
        // Draws from f_35974_ first and from f_35976_ only for what is still owed, the same two
        // lists countItem sums; needing 10 with 6 in the first and 8 in the second takes all 6,
        // then 4 from the second.
        remaining = consumeFromContainer(player.m_150109_().f_35974_, item, remaining);
        if (remaining > 0) {
            remaining = consumeFromContainer(player.m_150109_().f_35976_, item, remaining);
        }
        player.m_150109_().m_6596_();
        return remaining <= 0;
    }

    /**
     * Takes up to the remaining amount from each stack that passes the two checks, in iteration
     * order, and returns what is still owed; remaining 5 against stacks of 3 and 4 takes 3 and
     * then 2, returning 0.
     */
    private static int consumeFromContainer(Iterable<ItemStack> stacks, Item item, int remaining) {
        for (ItemStack stack : stacks) {
            if (remaining <= 0) {
                break;
            }
            if (stack.m_41619_() || !stack.m_150930_(item)) {
                continue;
            }
            int remove = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(remove);
            remaining -= remove;
        }
        return remaining;
    }

    /**
     * Tries the card's templateKey first and falls back to the legacy mapping of its id, so cards
     * whose template key matches no template can still resolve.
     */
    private static QuestTemplateCatalog.QuestTemplate templateFor(QuestCard quest) {
        QuestTemplateCatalog.QuestTemplate template = QuestTemplateCatalog.get(quest.templateKey());
        if (template != null) {
            return template;
        }
        return QuestTemplateCatalog.get(legacyTemplateKey(quest.id()));
    }

    /**
     * A non-blank targetId on the card overrides the template target. The key any_hostile matches
     * any kill flagged hostile; otherwise the victim's registry key string must equal the target
     * exactly, e.g. minecraft:zombie.
     */
    private static boolean matchesKillQuest(QuestCard quest, EntityType<?> victimType, boolean hostile) {
        QuestTemplateCatalog.QuestTemplate template = templateFor(quest);
        if (template == null) {
            return false;
        }

        String targetKey = resolveTargetKey(quest, template.targetKey());
        if ("any_hostile".equals(targetKey)) {
            return hostile;
        }

        ResourceLocation victimKey = BuiltInRegistries.f_256780_.m_7981_(victimType);
        return victimKey != null && targetKey.equals(victimKey.toString());
    }

    private static boolean matchesBreakQuest(QuestCard quest, BlockState state) {
        QuestTemplateCatalog.QuestTemplate template = templateFor(quest);
        if (template == null) {
            return false;
        }

        ResourceLocation blockKey = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (blockKey == null) {
            return false;
        }

        String target = resolveTargetKey(quest, template.targetKey());
        // Ore targets are matched by suffix and accept both the plain and the deepslate vanilla
        // block, so a target ending in :iron_ore counts minecraft:iron_ore and
        // minecraft:deepslate_iron_ore whatever its namespace; all other targets need an exact key
        // match.
        if (target.endsWith(":coal_ore")) {
            return blockKey.toString().equals("minecraft:coal_ore")
                    || blockKey.toString().equals("minecraft:deepslate_coal_ore");
        }
        if (target.endsWith(":iron_ore")) {
            return blockKey.toString().equals("minecraft:iron_ore")
                    || blockKey.toString().equals("minecraft:deepslate_iron_ore");
        }
        if (target.endsWith(":copper_ore")) {
            return blockKey.toString().equals("minecraft:copper_ore")
                    || blockKey.toString().equals("minecraft:deepslate_copper_ore");
        }
        if (target.endsWith(":gold_ore")) {
            return blockKey.toString().equals("minecraft:gold_ore")
                    || blockKey.toString().equals("minecraft:deepslate_gold_ore");
        }
        return target.equals(blockKey.toString());
    }

    /**
     * Returns 0 whenever the template, a parsable item id or a registered item is missing, so such
     * collect quests never gain progress.
     */
    private static int getCollectInventoryProgress(ServerPlayer player, QuestCard quest) {
        QuestTemplateCatalog.QuestTemplate template = templateFor(quest);
        if (template == null) {
            return 0;
        }

        ResourceLocation itemId = resolveTargetResourceLocation(quest, template.targetKey());
        if (itemId == null) {
            return 0;
        }

        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        if (item == null || item == Items.f_41852_) {
            return 0;
        }

        return countItem(player, item);
    }

    /**
     * A null or blank targetId falls back to the template's key.
     */
    private static String resolveTargetKey(QuestCard quest, String fallback) {
        if (quest.targetId() != null && !quest.targetId().isBlank()) {
            return quest.targetId();
        }
        return fallback;
    }

    /**
     * Callers treat a null result as an unusable id and stop there.
     */
    private static ResourceLocation resolveTargetResourceLocation(QuestCard quest, String fallback) {
        return ResourceLocation.m_135820_(resolveTargetKey(quest, fallback));
    }

    // Maps older quest ids (by the part after the first underscore) to template keys.
    private static String legacyTemplateKey(String questId) {
        // q_medium_2 gives suffix medium_2 and maps to medium_arrow_bundle, and q_5 maps the same
        // way; an id with no underscore, or whose first underscore is its last character, is used
        // whole. Unknown suffixes are passed on unchanged as template keys.
        String suffix = questId;
        int firstUnderscore = questId.indexOf('_');
        if (firstUnderscore >= 0 && firstUnderscore + 1 < questId.length()) {
            suffix = questId.substring(firstUnderscore + 1);
        }

        return switch (suffix) {
            case "easy_1", "1" -> "easy_zombie_hunt";
            case "easy_2", "2" -> "easy_feather_gathering";
            case "easy_3", "3" -> "easy_coal_mining";
            case "medium_1", "4" -> "medium_skeleton_hunt";
            case "medium_2", "5" -> "medium_arrow_bundle";
            case "medium_3", "6" -> "medium_iron_mining";
            case "hard_1", "7" -> "hard_hostile_purge";
            case "hard_2", "8" -> "hard_string_collection";
            case "hard_3", "9" -> "hard_class_growth";
            default -> suffix;
        };
    }

    /**
     * Sums the sizes of matching stacks across f_35974_ and f_35976_, the same two lists
     * consumeRequiredItems draws from, so its count check there agrees with what can be removed.
     */
    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
}
