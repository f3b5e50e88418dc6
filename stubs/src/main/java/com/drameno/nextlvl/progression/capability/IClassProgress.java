// Stand-in for the class-progression mod's class progress capability, which the quest mod reaches by reflection.
package com.drameno.nextlvl.progression.capability;

import net.minecraftforge.common.capabilities.Capability;

public interface IClassProgress {
    Capability<IClassProgress> CLASS_PROGRESS_CAP = new Capability<>("nextlvl:class_progress");

    int getLevel();

    /** XP still needed to reach the next level. */
    int getXpToNextLevel();

    void addXp(int amount);
}
