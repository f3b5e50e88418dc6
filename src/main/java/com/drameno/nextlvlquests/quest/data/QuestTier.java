/*
 * Difficulty tier that each card takes from its quest template.
 */
package com.drameno.nextlvlquests.quest.data;

public enum QuestTier {
    EASY,
    MEDIUM,
    HARD
}
