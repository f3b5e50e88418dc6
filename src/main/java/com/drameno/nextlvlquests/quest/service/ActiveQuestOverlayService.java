/*
 * Builds the list that a player's active-quest overlay shows and sends it to that player in one
 * packet. buildEntries joins the player's stored statuses and progress with quest cards resolved
 * through the world's board store. It keeps only active and completed quests and prepares display
 * text in both languages. Entries are keyed by a fingerprint so that equivalent quests appear
 * once, then sorted with active quests ahead of completed ones.
 */
package com.drameno.nextlvlquests.quest.service;

import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.network.packet.SyncActiveQuestOverlayPacket;
import com.drameno.nextlvlquests.quest.data.ActiveQuestEntry;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class ActiveQuestOverlayService {
    private ActiveQuestOverlayService() {
    }

    public static void sync(ServerPlayer player) {
        // Rebuilds and sends the complete list on every call, not only what changed.
        ModMessages.sendToPlayer(player, new SyncActiveQuestOverlayPacket(buildEntries(player)));
    }

    public static List<ActiveQuestEntry> buildEntries(ServerPlayer player) {
        Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
        Map<String, Integer> progress = PlayerQuestStateStore.readProgress(player);
        QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());

        // Same quest taken from several boards collapses into one entry per fingerprint
        Map<String, ActiveQuestEntry> deduped = new LinkedHashMap<>();
        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            QuestStatus status = entry.getValue();
            // AVAILABLE and TURNED_IN quests are not shown.
            if (status != QuestStatus.ACTIVE && status != QuestStatus.COMPLETED) {
                continue;
            }

            QuestCard quest = QuestProgressLogic.resolveQuest(store, entry.getKey());
            // Ids the world store no longer resolves are skipped here but stay in the player's
            // data.
            if (quest == null) {
                continue;
            }

            // The target count comes from QuestProgressLogic rather than straight from the card,
            // and it feeds both the entry and the fingerprint.
            int target = QuestProgressLogic.getTargetCount(quest);
            String titleRu = safeQuestTitle(quest.titleRu(), quest.descriptionRu());
            String titleEn = safeQuestTitle(quest.titleEn(), quest.descriptionEn());
            String objectiveRu = sanitizeObjective(titleRu, quest.descriptionRu());
            String objectiveEn = sanitizeObjective(titleEn, quest.descriptionEn());
            // Built from the cleaned English texts, so the fallback fingerprint matches what is
            // actually displayed.
            String fingerprint = buildFingerprint(quest, titleEn, objectiveEn, target);
            ActiveQuestEntry activeEntry = new ActiveQuestEntry(
                    quest.id(),
                    fingerprint,
                    titleRu,
                    titleEn,
                    objectiveRu,
                    objectiveEn,
                    progress.getOrDefault(quest.id(), 0),
                    target,
                    status
            );

            ActiveQuestEntry existing = deduped.get(fingerprint);
            if (existing == null || shouldReplace(existing, activeEntry)) {
                deduped.put(fingerprint, activeEntry);
            }
        }

        List<ActiveQuestEntry> entries = new ArrayList<>(deduped.values());
        // Active entries sort before completed ones (key 0 vs 1), then by English title, which
        // safeQuestTitle never leaves null.
        entries.sort(Comparator.comparing((ActiveQuestEntry quest) -> quest.status() == QuestStatus.COMPLETED ? 1 : 0)
                .thenComparing(ActiveQuestEntry::titleEn));
        return List.copyOf(entries);
    }

    /**
     * With a template key, the fingerprint ignores titles: key " Easy_Zombie_Hunt", target id
     * "Zombie" and count 6 give "easy_zombie_hunt|zombie|6". Without a key, the lowercased title
     * and objective lead the fingerprint instead.
     */
    private static String buildFingerprint(QuestCard quest, String titleEn, String objectiveEn, int target) {
        String templateKey = quest.templateKey();
        String targetId = quest.targetId() == null ? "" : quest.targetId().trim().toLowerCase(Locale.ROOT);
        if (templateKey != null && !templateKey.isBlank()) {
            return templateKey.trim().toLowerCase(Locale.ROOT) + "|" + targetId + "|" + target;
        }
        return normalize(titleEn) + "|" + normalize(objectiveEn) + "|" + targetId + "|" + target;
    }

    /**
     * Ranks duplicates: COMPLETED beats ACTIVE, then higher progress wins, then the smaller quest
     * id, so "3_1" beats "7_1" on a full tie. The last rule makes the pick independent of the
     * HashMap order in which statuses arrive.
     */
    private static boolean shouldReplace(ActiveQuestEntry existing, ActiveQuestEntry candidate) {
        int existingScore = statusScore(existing.status());
        int candidateScore = statusScore(candidate.status());
        if (candidateScore != existingScore) {
            return candidateScore > existingScore;
        }
        if (candidate.progress() != existing.progress()) {
            return candidate.progress() > existing.progress();
        }
        return candidate.questId().compareTo(existing.questId()) < 0;
    }

    private static int statusScore(QuestStatus status) {
        return status == QuestStatus.COMPLETED ? 2 : (status == QuestStatus.ACTIVE ? 1 : 0);
    }

    /**
     * Falls back to the description when the title is blank, and never returns null.
     */
    private static String safeQuestTitle(String title, String fallback) {
        if (title == null || title.isBlank()) {
            return fallback == null ? "" : fallback;
        }
        return title;
    }

    /**
     * Drops an objective that only repeats the title. Title "Coal mining" with objective " coal
     * mining. " gives "", because case, surrounding spaces and trailing punctuation are ignored
     * when comparing.
     */
    private static String sanitizeObjective(String title, String objective) {
        String normalizedTitle = normalize(title);
        String normalizedObjective = normalize(objective);
        if (normalizedObjective.isEmpty()) {
            return "";
        }
        if (normalizedObjective.equals(normalizedTitle)) {
            return "";
        }
        if (normalizedObjective.replaceAll("[.!?]+$", "").equals(normalizedTitle.replaceAll("[.!?]+$", ""))) {
            return "";
        }
        // A kept objective keeps its original casing and is only trimmed.
        return objective == null ? "" : objective.trim();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
