/*
 * Kind of objective that each card takes from its quest template.
 */
package com.drameno.nextlvlquests.quest.data;

public enum QuestType {
    KILL_MOB,
    COLLECT_ITEM,
    BREAK_BLOCK,
    CLASS_LEVEL
}
