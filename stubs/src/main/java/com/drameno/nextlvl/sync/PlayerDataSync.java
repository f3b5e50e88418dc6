// Stand-in for the class-progression mod's client sync: prints what it would send.
package com.drameno.nextlvl.sync;

import com.drameno.nextlvl.progression.capability.ClassProgress;
import com.drameno.nextlvl.progression.capability.IClassProgress;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerDataSync {
    private PlayerDataSync() {
    }

    public static void syncClassProgress(ServerPlayer player) {
        IClassProgress progress = player.getCapability(IClassProgress.CLASS_PROGRESS_CAP).orElse(null);
        if (progress instanceof ClassProgress classProgress) {
            System.out.println("[nextlvl sync] class level " + classProgress.getLevel() + ", xp " + classProgress.getXp()
                    + " (" + classProgress.getXpToNextLevel() + " to next level) sent to " + player.m_36316_().getName());
        }
    }
}
