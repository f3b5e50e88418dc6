/*
 * Immutable record of one quest as the active-quest overlay shows it: title and objective in both
 * languages, progress against its target, and status. The boolean accessors pick the Russian or
 * English text.
 */
package com.drameno.nextlvlquests.quest.data;

public record ActiveQuestEntry(
        String questId,
        String fingerprint,
        String titleRu,
        String titleEn,
        String objectiveRu,
        String objectiveEn,
        int progress,
        int target,
        QuestStatus status
) {
    public String title(boolean russian) {
        return russian ? titleRu : titleEn;
    }

    public String objective(boolean russian) {
        return russian ? objectiveRu : objectiveEn;
    }
}
