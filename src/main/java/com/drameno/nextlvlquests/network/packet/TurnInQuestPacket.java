/*
 * Handles a client request to turn in one quest, given by id, on one quest board. After the same
 * board-menu check used for accepting, it loads the board snapshot, migrates the player's stored
 * ids and looks up the quest. An id that is not found ends the handler without any reply. Only a
 * quest whose effective status is COMPLETED is paid out, and each status change is written at once
 * through setStatus. When the lookup succeeds, the player then receives a fresh board sync and an
 * overlay update.
 */
package com.drameno.nextlvlquests.network.packet;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestType;
import com.drameno.nextlvlquests.quest.service.ActiveQuestOverlayService;
import com.drameno.nextlvlquests.quest.service.NextLvlCompat;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.drameno.nextlvlquests.quest.service.QuestProgressLogic;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TurnInQuestPacket(BlockPos boardPos, String questId) {

    /**
     * The quest id follows the board position, and decode must read the two in this same order.
     */
    public static void encode(TurnInQuestPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.boardPos);
        buf.m_130070_(msg.questId);
    }

    public static TurnInQuestPacket decode(FriendlyByteBuf buf) {
        return new TurnInQuestPacket(buf.m_130135_(), buf.m_130136_(256));
    }

    public static void handle(TurnInQuestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Only while the sender has this board's menu open, as for accepting.
            if (!(player.f_36096_ instanceof QuestBoardMenu menu) || !menu.getBoardPos().equals(msg.boardPos())) return;

            QuestBoardSnapshot snapshot = QuestBoardWorldStore.get(player.m_284548_())
                    .getOrCreate(player.m_284548_(), msg.boardPos());
            PlayerQuestStateStore.migrateLegacyIds(player, snapshot);
            // A null lookup, such as for an id not on this board, stops the handler before any
            // sync is sent.
            QuestCard quest = snapshot.findById(msg.questId);
            if (quest == null) return;

            // The stored per-player status is used first, with the card status as fallback.
            // Anything other than COMPLETED skips straight to the resync, so repeating the request
            // for a TURNED_IN quest pays nothing.
            QuestStatus status = PlayerQuestStateStore.readStatuses(player).getOrDefault(msg.questId, quest.status());
            if (status == QuestStatus.COMPLETED) {
                // Quests of other types can be turned in whenever they are completed; only
                // COLLECT_ITEM depends on the item check.
                boolean canTurnIn = true;
                if (quest.type() == QuestType.COLLECT_ITEM) {
                    // Required items no longer in the inventory: the quest goes back to active
                    canTurnIn = QuestProgressLogic.consumeRequiredItems(player, quest);
                    if (!canTurnIn) {
                        // The reset is stored immediately, so the sync below shows the quest as
                        // active again.
                        PlayerQuestStateStore.setStatus(player, msg.questId, QuestStatus.ACTIVE);
                    }
                }
                if (canTurnIn) {
                    // The reward is the card's xpPercent narrowed to float, granted before the
                    // status becomes TURNED_IN.
                    NextLvlCompat.addClassXpPercent(player, (float) quest.xpPercent());
                    PlayerQuestStateStore.setStatus(player, msg.questId, QuestStatus.TURNED_IN);
                    // Progress is set to the target count, so a turned-in quest shows as complete.
                    PlayerQuestStateStore.setProgress(player, msg.questId, QuestProgressLogic.getTargetCount(quest));
                }
            }

            // This runs before the sync packet is built, so whatever progress it updates is
            // included.
            QuestProgressLogic.refreshDynamicProgress(player);
            ModMessages.sendToPlayer(player, new SyncQuestBoardStatePacket(
                    msg.boardPos(),
                    snapshot,
                    PlayerQuestStateStore.readStatuses(player),
                    PlayerQuestStateStore.readProgress(player)
            ));
            ActiveQuestOverlayService.sync(player);
        });
        // This is set outside the queued task, so the packet counts as handled even when the task
        // returns early.
        ctx.setPacketHandled(true);
    }
}
