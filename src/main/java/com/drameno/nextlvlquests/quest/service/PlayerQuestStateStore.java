/*
 * Keeps each player's quest statuses and progress counters in the player's persistent data. They
 * sit under a nextlvl_quests compound inside PlayerPersisted, with one child compound per map,
 * keyed by quest id. Each mutator reads the whole map, changes it and writes the whole child
 * compound back, so even a single-entry setter rewrites everything. Two maintenance passes rewrite
 * ids: one moves data from unprefixed ids to board-scoped ones, and the other drops ids the
 * world's board store no longer knows.
 */
package com.drameno.nextlvlquests.quest.service;

import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class PlayerQuestStateStore {
    private static final String ROOT_TAG = "nextlvl_quests";
    private static final String STATUSES_TAG = "quest_statuses";
    private static final String PROGRESS_TAG = "quest_progress";

    private PlayerQuestStateStore() {
    }

    public static Map<String, QuestStatus> readStatuses(Player player) {
        CompoundTag root = getRootTag(player, false);
        Map<String, QuestStatus> result = new HashMap<>();
        // 10 = compound tag type
        if (root == null || !root.m_128425_(STATUSES_TAG, 10)) {
            return result;
        }

        CompoundTag statuses = root.m_128469_(STATUSES_TAG);
        for (String key : statuses.m_128431_()) {
            String raw = statuses.m_128461_(key);
            // Entries whose stored name is not a QuestStatus constant are skipped, and the next
            // write of the map drops them.
            try {
                result.put(key, QuestStatus.valueOf(raw));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    public static void writeStatuses(Player player, Map<String, QuestStatus> statuses) {
        // Replaces the whole statuses compound, so any id missing from the map is deleted from
        // storage.
        CompoundTag root = getRootTag(player, true);
        CompoundTag stored = new CompoundTag();
        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            stored.m_128359_(entry.getKey(), entry.getValue().name());
        }
        root.m_128365_(STATUSES_TAG, stored);
        saveRootTag(player, root);
    }

    public static void setStatus(Player player, String questId, QuestStatus status) {
        // Full read-modify-write; status must be non-null because writeStatuses calls name() on
        // every value.
        Map<String, QuestStatus> statuses = readStatuses(player);
        statuses.put(questId, status);
        writeStatuses(player, statuses);
    }

    public static void removeStatus(Player player, String questId) {
        Map<String, QuestStatus> statuses = readStatuses(player);
        // Writes only when the id was actually present.
        if (statuses.remove(questId) != null) {
            writeStatuses(player, statuses);
        }
    }

    public static Map<String, Integer> readProgress(Player player) {
        CompoundTag root = getRootTag(player, false);
        Map<String, Integer> result = new HashMap<>();
        if (root == null || !root.m_128425_(PROGRESS_TAG, 10)) {
            return result;
        }

        CompoundTag progress = root.m_128469_(PROGRESS_TAG);
        for (String key : progress.m_128431_()) {
            result.put(key, progress.m_128451_(key));
        }
        return result;
    }

    public static void writeProgress(Player player, Map<String, Integer> progress) {
        CompoundTag root = getRootTag(player, true);
        CompoundTag stored = new CompoundTag();
        for (Map.Entry<String, Integer> entry : progress.entrySet()) {
            // Negative counts are stored as 0.
            stored.m_128405_(entry.getKey(), Math.max(0, entry.getValue()));
        }
        root.m_128365_(PROGRESS_TAG, stored);
        saveRootTag(player, root);
    }

    public static void setProgress(Player player, String questId, int value) {
        Map<String, Integer> progress = readProgress(player);
        progress.put(questId, Math.max(0, value));
        writeProgress(player, progress);
    }

    public static void removeProgress(Player player, String questId) {
        Map<String, Integer> progress = readProgress(player);
        if (progress.remove(questId) != null) {
            writeProgress(player, progress);
        }
    }

    public static int getProgress(Player player, String questId) {
        // An id with no stored progress reads as 0.
        return readProgress(player).getOrDefault(questId, 0);
    }

    public static void migrateLegacyIds(Player player, QuestBoardSnapshot snapshot) {
        // For each quest on the snapshot, data moves from its unprefixed id to its board-scoped
        // id, for example from "1" to "42_1". This happens only when the new id has no entry yet;
        // when both exist, the new entry wins and the old one is left in place.
        Map<String, QuestStatus> statuses = readStatuses(player);
        Map<String, Integer> progress = readProgress(player);
        boolean changed = false;

        for (QuestCard quest : snapshot.quests()) {
            String legacyId = legacyId(quest.id());
            if (!legacyId.equals(quest.id()) && statuses.containsKey(legacyId) && !statuses.containsKey(quest.id())) {
                statuses.put(quest.id(), statuses.get(legacyId));
                statuses.remove(legacyId);
                changed = true;
            }
            if (!legacyId.equals(quest.id()) && progress.containsKey(legacyId) && !progress.containsKey(quest.id())) {
                progress.put(quest.id(), progress.get(legacyId));
                progress.remove(legacyId);
                changed = true;
            }
        }

        if (changed) {
            // Both maps are rewritten if either changed; the unchanged one is written back exactly
            // as it was read.
            writeStatuses(player, statuses);
            writeProgress(player, progress);
        }
    }

    public static void pruneUnknownQuestIds(Player player, QuestBoardWorldStore store) {
        // Each stored id survives only if store.findQuestById resolves it, and each map is
        // rewritten only when it lost an entry.
        Map<String, QuestStatus> statuses = readStatuses(player);
        Map<String, Integer> progress = readProgress(player);
        boolean changedStatuses = false;
        boolean changedProgress = false;

        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // being walked.
        Iterator<Map.Entry<String, QuestStatus>> statusIterator = statuses.entrySet().iterator();
        while (statusIterator.hasNext()) {
            Map.Entry<String, QuestStatus> entry = statusIterator.next();
            if (store.findQuestById(entry.getKey()) == null) {
                statusIterator.remove();
                changedStatuses = true;
            }
        }

        Iterator<Map.Entry<String, Integer>> progressIterator = progress.entrySet().iterator();
        while (progressIterator.hasNext()) {
            Map.Entry<String, Integer> entry = progressIterator.next();
            if (store.findQuestById(entry.getKey()) == null) {
                progressIterator.remove();
                changedProgress = true;
            }
        }

        if (changedStatuses) {
            writeStatuses(player, statuses);
        }
        if (changedProgress) {
            writeProgress(player, progress);
        }
    }

    // Strips the board key prefix ("<boardKey>_") from a board-scoped quest id
    private static String legacyId(String boardScopedId) {
        // "42_7" gives "7", while "abc" and "abc_" come back unchanged, which migrateLegacyIds
        // treats as having no legacy form.
        int firstUnderscore = boardScopedId.indexOf('_');
        if (firstUnderscore < 0 || firstUnderscore + 1 >= boardScopedId.length()) {
            return boardScopedId;
        }
        return boardScopedId.substring(firstUnderscore + 1);
    }

    private static CompoundTag getRootTag(Player player, boolean create) {
        // With create false, this returns null when no root is stored, so readers return empty
        // maps. With create true and no root, it returns a new tag that reaches the player only
        // once saveRootTag stores it.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (persisted.m_128425_(ROOT_TAG, 10)) {
            return persisted.m_128469_(ROOT_TAG);
        }
        if (!create) {
            return null;
        }
        return new CompoundTag();
    }

    private static void saveRootTag(Player player, CompoundTag root) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(ROOT_TAG, root);
        // Both the root and PlayerPersisted are put back, so the write lands even when
        // PlayerPersisted had not been stored yet.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }
}
