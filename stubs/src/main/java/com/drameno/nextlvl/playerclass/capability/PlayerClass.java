// Stand-in for the class-progression mod's player class: fixed per player.
package com.drameno.nextlvl.playerclass.capability;

import java.util.UUID;

import com.drameno.nextlvl.playerclass.api.PlayerClassId;

public record PlayerClass(PlayerClassId getPlayerClass) implements IPlayerClass {
    public static PlayerClass of(UUID player) {
        PlayerClassId[] classes = PlayerClassId.values();
        return new PlayerClass(classes[Math.floorMod(player.hashCode(), classes.length)]);
    }
}
