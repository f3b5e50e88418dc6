/*
 * Handles a client request to turn in every completed quest on one quest board at once. The work
 * is queued onto the server thread and first checks that the sender is viewing that board. It then
 * loads or creates the board's snapshot and compares each quest with the player's stored status,
 * paying out XP for completed ones. Status changes go into a local map that is written back once
 * at the end. Finally progress is refreshed and the board state and overlay are re-sent to the
 * player.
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

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TurnInAllQuestsPacket(BlockPos boardPos) {

    /**
     * Encode and decode must stay in step: decode reads the board position in the same order
     * encode writes it.
     */
    public static void encode(TurnInAllQuestsPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.boardPos);
    }

    public static TurnInAllQuestsPacket decode(FriendlyByteBuf buf) {
        return new TurnInAllQuestsPacket(buf.m_130135_());
    }

    public static void handle(TurnInAllQuestsPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Forge runs this body on the server's main thread, not the network thread, so player and
        // world data are touched from the game thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Only while the sender has this board's menu open, as for accepting.
            if (!(player.f_36096_ instanceof QuestBoardMenu menu) || !menu.getBoardPos().equals(msg.boardPos())) return;

            QuestBoardSnapshot snapshot = QuestBoardWorldStore.get(player.m_284548_())
                    .getOrCreate(player.m_284548_(), msg.boardPos());
            // Runs before the statuses are read, so the map reflects any migration it applies.
            PlayerQuestStateStore.migrateLegacyIds(player, snapshot);
            Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);

            boolean changed = false;
            for (QuestCard quest : snapshot.quests()) {
                // A stored per-player status wins, and the card's own status is only the fallback.
                // For example, a card marked ACTIVE whose stored entry is COMPLETED is processed
                // here.
                QuestStatus status = statuses.getOrDefault(quest.id(), quest.status());
                if (status != QuestStatus.COMPLETED) {
                    continue;
                }

                if (quest.type() == QuestType.COLLECT_ITEM) {
                    // Required items no longer in the inventory: the quest goes back to active
                    if (!QuestProgressLogic.consumeRequiredItems(player, quest)) {
                        // This reset counts as a change, so it is saved even if no quest on the
                        // board gets turned in.
                        statuses.put(quest.id(), QuestStatus.ACTIVE);
                        changed = true;
                        continue;
                    }
                }

                NextLvlCompat.addClassXpPercent(player, (float) quest.xpPercent());
                statuses.put(quest.id(), QuestStatus.TURNED_IN);
                // Progress is pinned to the quest's target count, so the turned-in quest shows as
                // full.
                PlayerQuestStateStore.setProgress(player, quest.id(), QuestProgressLogic.getTargetCount(quest));
                changed = true;
            }

            // Writes happen only when something changed, so a board with no completed quests
            // leaves stored statuses untouched.
            if (changed) {
                PlayerQuestStateStore.writeStatuses(player, statuses);
            }

            QuestProgressLogic.refreshDynamicProgress(player);
            // Statuses and progress are re-read from the store after the write and refresh, so the
            // client receives the stored state rather than the local map.
            ModMessages.sendToPlayer(player, new SyncQuestBoardStatePacket(
                    msg.boardPos(),
                    snapshot,
                    PlayerQuestStateStore.readStatuses(player),
                    PlayerQuestStateStore.readProgress(player)
            ));
            ActiveQuestOverlayService.sync(player);
        });
        // This is set outside the queued task, so the packet counts as handled even when the task
        // later returns early.
        ctx.setPacketHandled(true);
    }
}
