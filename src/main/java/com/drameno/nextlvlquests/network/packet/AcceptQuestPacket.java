/*
 * Carries a client's request to take one quest from a board and applies it on the server. The
 * handler checks that the sender has the matching board menu open, loads the snapshot and updates
 * the player's stored quest ids against the store. It moves the quest to ACTIVE only if the quest
 * is AVAILABLE and the player holds fewer than three taken quests. Whether or not the quest was
 * accepted, fresh board state and the overlay are sent back, so the client view follows the
 * server.
 */
package com.drameno.nextlvlquests.network.packet;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.service.ActiveQuestOverlayService;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.drameno.nextlvlquests.quest.service.QuestProgressLogic;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AcceptQuestPacket(BlockPos boardPos, String questId) {
    public static void encode(AcceptQuestPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.boardPos);
        buffer.m_130070_(packet.questId);
    }

    public static AcceptQuestPacket decode(FriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them: position first, then the id with a
        // length limit of 256.
        return new AcceptQuestPacket(buffer.m_130135_(), buffer.m_130136_(256));
    }

    public static void handle(AcceptQuestPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        // The body runs inside enqueueWork on the main thread, because it reads and changes world
        // and player data.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // Drops the request when the sender's f_36096_ is not a QuestBoardMenu, or is one for
            // a different position.
            if (!(player.f_36096_ instanceof QuestBoardMenu menu) || !menu.getBoardPos().equals(packet.boardPos)) {
                return;
            }

            QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());
            QuestBoardSnapshot snapshot = store.getOrCreate(player.m_284548_(), packet.boardPos);
            // Pruning and migration run before statuses are read below, so the count and the
            // current status come from the updated state.
            PlayerQuestStateStore.pruneUnknownQuestIds(player, store);
            PlayerQuestStateStore.migrateLegacyIds(player, snapshot);

            QuestCard quest = snapshot.findById(packet.questId);
            if (quest == null) {
                return;
            }

            Map<String, QuestStatus> statuses = PlayerQuestStateStore.readStatuses(player);
            // If the player has no stored status for this id, the card's own status is used
            // instead.
            QuestStatus current = statuses.getOrDefault(packet.questId, quest.status());

            // Only ACTIVE and COMPLETED are counted; for example ACTIVE, COMPLETED, ACTIVE gives 3
            // and blocks acceptance, while AVAILABLE entries add nothing.
            long takenCount = statuses.values().stream()
                    .filter(status -> status == QuestStatus.ACTIVE || status == QuestStatus.COMPLETED)
                    .count();

            // A player may hold at most three active or completed quests at once
            boolean canAccept = current == QuestStatus.AVAILABLE && takenCount < 3L;
            // On acceptance the quest's progress is set up and the dynamic refresh runs at once,
            // before state is read back for the reply.
            if (canAccept) {
                PlayerQuestStateStore.setStatus(player, packet.questId, QuestStatus.ACTIVE);
                QuestProgressLogic.initializeAcceptedQuest(player, quest);
                QuestProgressLogic.refreshDynamicProgress(player);
            }

            // Statuses and progress are read again here, so the reply includes any change just
            // made; a rejected request gets the unchanged state.
            ModMessages.sendToPlayer(player,
                    new SyncQuestBoardStatePacket(
                            packet.boardPos,
                            snapshot,
                            PlayerQuestStateStore.readStatuses(player),
                            PlayerQuestStateStore.readProgress(player)
                    )
            );
            ActiveQuestOverlayService.sync(player);
        });
        context.setPacketHandled(true);
    }
}
