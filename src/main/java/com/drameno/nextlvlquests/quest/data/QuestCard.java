/*
 * Immutable description of one quest card on a board. It holds the card's identity and template,
 * tier and type, text in both languages, XP reward as a percent, status, and the target id and
 * count that progress is measured against.
 */
package com.drameno.nextlvlquests.quest.data;

import java.util.Locale;

public record QuestCard(
        String id,
        String templateKey,
        QuestTier tier,
        QuestType type,
        String titleRu,
        String titleEn,
        String descriptionRu,
        String descriptionEn,
        double xpPercent,
        QuestStatus status,
        String targetId,
        int targetCount
) {
    public QuestCard(
            String id,
            String templateKey,
            QuestTier tier,
            QuestType type,
            String titleRu,
            String titleEn,
            String descriptionRu,
            String descriptionEn,
            double xpPercent,
            QuestStatus status
    ) {
        // Builds a card with no target: targetId is empty and targetCount is 0.
        this(id, templateKey, tier, type, titleRu, titleEn, descriptionRu, descriptionEn, xpPercent, status, "", 0);
    }

    public String title(boolean russian) {
        return russian ? titleRu : titleEn;
    }

    public String description(boolean russian) {
        return russian ? descriptionRu : descriptionEn;
    }

    public String xpPercentLabel() {
        // Whole percents print without decimals and others with one decimal in the root locale:
        // 6.0 gives "6% XP", 12.5 gives "12.5% XP", and 2.25 rounds half up to "2.3% XP".
        if (Math.floor(xpPercent) == xpPercent) {
            return (int) xpPercent + "% XP";
        }
        return String.format(Locale.ROOT, "%.1f%% XP", xpPercent);
    }
}
