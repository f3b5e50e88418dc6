/*
 * Stored in player data by constant name, so renaming a constant drops saved statuses.
 */
package com.drameno.nextlvlquests.quest.data;

public enum QuestStatus {
    AVAILABLE,
    ACTIVE,
    COMPLETED,
    TURNED_IN
}
