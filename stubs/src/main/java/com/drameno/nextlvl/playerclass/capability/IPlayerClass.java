// Stand-in for the class-progression mod's player class capability.
package com.drameno.nextlvl.playerclass.capability;

import com.drameno.nextlvl.playerclass.api.PlayerClassId;

import net.minecraftforge.common.capabilities.Capability;

public interface IPlayerClass {
    Capability<IPlayerClass> PLAYER_CLASS_CAP = new Capability<>("nextlvl:player_class");

    PlayerClassId getPlayerClass();
}
