/*
 * Feeds gameplay events into quest progress through QuestProgressLogic: kills credited to a server
 * player, blocks that player breaks, and a periodic refresh on player ticks. After each of these,
 * the active-quest overlay is resynced to that player only when the logic reports a change. On
 * login the dynamic progress is refreshed and the overlay is sent without any check, so a joining
 * client always receives its overlay state.
 */
package com.drameno.nextlvlquests.event;

import com.drameno.nextlvlquests.quest.service.ActiveQuestOverlayService;
import com.drameno.nextlvlquests.quest.service.QuestProgressLogic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nextlvl_quests")
public final class QuestProgressEvents {

    private QuestProgressEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Deaths whose source's m_7639_ is not a ServerPlayer earn no credit and end here.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        // Hostility is decided only by whether the dead entity extends Monster; an entity outside
        // that class is reported as non-hostile even if it fights players.
        boolean hostile = event.getEntity() instanceof Monster;
        boolean changed = QuestProgressLogic.handleKill(player, event.getEntity().m_6095_(), hostile);
        if (changed) {
            ActiveQuestOverlayService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        boolean changed = QuestProgressLogic.handleBlockBreak(player, event.getState());
        if (changed) {
            ActiveQuestOverlayService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase, and only when m_5776_ is false; the ServerPlayer pattern
        // below narrows it further to server player instances.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Refresh dynamic progress once per second
        if (player.f_19797_ % 20 != 0) {
            // With the tick counter f_19797_ at 20, 40 or 60 the refresh runs, while at 21 through
            // 39 it returns here, so the work is done on one tick in twenty.
            return;
        }

        boolean changed = QuestProgressLogic.refreshDynamicProgress(player);
        if (changed) {
            ActiveQuestOverlayService.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The returned change flag is ignored and sync runs regardless, giving the client its
        // first overlay state after joining.
        QuestProgressLogic.refreshDynamicProgress(player);
        ActiveQuestOverlayService.sync(player);
    }
}
