/*
 * Handles main-hand right clicks on blocks that QuestBoardLocator recognises as quest boards and
 * cancels the block's normal interaction. On the server it then opens a QuestBoardMenu for the
 * player. The clicked position is first mapped to a root position. That position goes to the menu
 * and is also written into the open-screen buffer, so the client-side menu is built for the same
 * board.
 */
package com.drameno.nextlvlquests.event;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.quest.service.QuestBoardLocator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "nextlvl_quests", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class QuestBoardUseHandler {

    private QuestBoardUseHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Right-click block events are raised once per hand, so ignoring the off hand stops one
        // click from being handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!QuestBoardLocator.isQuestBoard(event.getLevel(), event.getPos())) {
            return;
        }

        // Cancellation happens before the side check below, so both sides skip the block's own use
        // behaviour; the result comes from InteractionResult.m_19078_ applied to the level's
        // f_46443_ flag.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));

        if (event.getLevel().m_5776_()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Clicks at different positions of one board are meant to map to the single position
            // resolveRootPos returns; the packet handlers later compare incoming positions against
            // the menu's copy of it.
            BlockPos rootPos = QuestBoardLocator.resolveRootPos(event.getLevel(), event.getPos());
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider((containerId, inventory, player) -> new QuestBoardMenu(containerId, inventory, rootPos),
                            Component.m_237115_("screen.nextlvl_quests.quest_board")),
                    rootPos);
        }
    }
}
