/*
 * Holds one quest board's card list together with its refresh schedule, and builds the nine-card
 * default board. Each default card takes its tier, type, objective texts and target from
 * QuestTemplateCatalog by template key. The id, XP percent and titles are set here. The with*
 * methods return new snapshots that keep the same board key. isRefreshDue and
 * defaultNextRefreshDayTime both work on the same day-time value and the same interval.
 */
package com.drameno.nextlvlquests.quest.data;

import com.drameno.nextlvlquests.quest.service.QuestTemplateCatalog;

import java.util.List;

public record QuestBoardSnapshot(
        long boardKey,
        List<QuestCard> quests,
        boolean aiGenerated,
        long nextRefreshDayTime
) {
    /**
     * Added to the current day time to get the next refresh mark; defaultNextRefreshDayTime(6000)
     * gives 24000.
     */
    public static final long REFRESH_INTERVAL_TICKS = 18000L;

    /**
     * Shorthand that marks the board as not AI-generated and sets nextRefreshDayTime to 0, which
     * isRefreshDue treats as never due.
     */
    public QuestBoardSnapshot(long boardKey, List<QuestCard> quests) {
        this(boardKey, quests, false, 0L);
    }

    public static QuestBoardSnapshot createDefaultForBoard(long boardKey) {
        // Starts from day time 0, so this board's first refresh falls due at 18000.
        return createDefaultForBoard(boardKey, 0L);
    }

    public static QuestBoardSnapshot createDefaultForBoard(long boardKey, long currentDayTime) {
        // Ids are board-scoped as "<unsigned board key>_<n>", so each board gets distinct ids for
        // the same templates; board key -1 gives the prefix 18446744073709551615_. The prefix
        // holds only digits, so the first underscore in an id always ends it.
        String prefix = Long.toUnsignedString(boardKey) + "_";
        return new QuestBoardSnapshot(
                boardKey,
                List.of(
                        quest(prefix + "1", "easy_zombie_hunt", 6, "Охота на зомби", "Zombie hunt"),
                        quest(prefix + "2", "easy_feather_gathering", 8, "Сбор перьев", "Feather gathering"),
                        quest(prefix + "3", "easy_coal_mining", 10, "Добыча угля", "Coal mining"),
                        quest(prefix + "4", "medium_skeleton_hunt", 14, "Костяная охота", "Bone hunt"),
                        quest(prefix + "5", "medium_arrow_bundle", 18, "Пучок стрел", "Bundle of arrows"),
                        quest(prefix + "6", "medium_iron_mining", 22, "Руда для кузни", "Ore for the forge"),
                        quest(prefix + "7", "hard_hostile_purge", 28, "Зачистка пещер", "Cave purge"),
                        quest(prefix + "8", "hard_string_collection", 35, "Редкая добыча", "Rare haul"),
                        quest(prefix + "9", "hard_class_growth", 45, "Путь развития", "Path of growth")
                ),
                false,
                defaultNextRefreshDayTime(currentDayTime)
        );
    }

    /**
     * Linear scan by exact id; returns null instead of throwing when the id is not on this board.
     */
    public QuestCard findById(String questId) {
        for (QuestCard quest : quests) {
            if (quest.id().equals(questId)) {
                return quest;
            }
        }
        return null;
    }

    public QuestBoardSnapshot withRefreshSchedule(boolean aiGenerated, long nextRefreshDayTime) {
        return new QuestBoardSnapshot(boardKey, quests, aiGenerated, nextRefreshDayTime);
    }

    public QuestBoardSnapshot withQuests(List<QuestCard> quests, boolean aiGenerated, long nextRefreshDayTime) {
        // Unlike withRefreshSchedule, this copies the list into an immutable one, so later changes
        // to the caller's list don't reach the snapshot; a null element makes List.copyOf throw.
        return new QuestBoardSnapshot(boardKey, List.copyOf(quests), aiGenerated, nextRefreshDayTime);
    }

    public boolean isRefreshDue(long currentDayTime) {
        // A zero or negative mark disables refresh. Otherwise the board is due once day time
        // reaches the mark: mark 24000 is due at 24000 but not at 23999.
        return nextRefreshDayTime > 0L && currentDayTime >= nextRefreshDayTime;
    }

    public static long defaultNextRefreshDayTime(long currentDayTime) {
        // Negative day times are clamped to 0 first, so without overflow the result is at least
        // 18000.
        return Math.max(0L, currentDayTime) + REFRESH_INTERVAL_TICKS;
    }

    private static QuestCard quest(
            String id,
            String templateKey,
            double xpPercent,
            String titleRu,
            String titleEn
    ) {
        // Each default card depends on its template key resolving in QuestTemplateCatalog; the
        // template's targetKey becomes the card's targetId.
        QuestTemplateCatalog.QuestTemplate template = QuestTemplateCatalog.get(templateKey);
        return new QuestCard(
                id,
                templateKey,
                template.tier(),
                template.type(),
                titleRu,
                titleEn,
                template.objectiveRu(),
                template.objectiveEn(),
                xpPercent,
                QuestStatus.AVAILABLE,
                template.targetKey(),
                template.targetCount()
        );
    }
}
