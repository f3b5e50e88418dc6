/*
 * Sent by the client to ask for a board's current state. The server replies with a
 * SyncQuestBoardStatePacket and an overlay sync. Unlike AcceptQuestPacket, it obtains the snapshot
 * through getOrCreateAndMaybeGenerate, which takes the player. It always refreshes dynamic
 * progress before replying.
 */
package com.drameno.nextlvlquests.network.packet;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.service.ActiveQuestOverlayService;
import com.drameno.nextlvlquests.quest.service.PlayerQuestStateStore;
import com.drameno.nextlvlquests.quest.service.QuestBoardWorldStore;
import com.drameno.nextlvlquests.quest.service.QuestProgressLogic;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public record RequestQuestBoardStatePacket(BlockPos boardPos) {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void encode(RequestQuestBoardStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.boardPos);
    }

    public static RequestQuestBoardStatePacket decode(FriendlyByteBuf buffer) {
        return new RequestQuestBoardStatePacket(buffer.m_130135_());
    }

    public static void handle(RequestQuestBoardStatePacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // Requests are dropped unless the sender's f_36096_ is a QuestBoardMenu at exactly
            // this position.
            if (!(player.f_36096_ instanceof QuestBoardMenu menu) || !menu.getBoardPos().equals(packet.boardPos)) {
                return;
            }

            // Logs each request that passes the check at info level, with the position, player
            // name and level identifier.
            LOGGER.info("RequestQuestBoardStatePacket received: pos={}, player={}, level={}",
                    packet.boardPos,
                    player.m_36316_().getName(),
                    player.m_284548_().m_46472_().m_135782_());

            QuestBoardWorldStore store = QuestBoardWorldStore.get(player.m_284548_());
            // This call takes the player, whereas AcceptQuestPacket uses getOrCreate with only the
            // level; the snapshot returned here is the one sent back.
            QuestBoardSnapshot snapshot = store.getOrCreateAndMaybeGenerate(player, packet.boardPos);
            PlayerQuestStateStore.pruneUnknownQuestIds(player, store);
            PlayerQuestStateStore.migrateLegacyIds(player, snapshot);
            // Refreshing before progress is read means the reply carries counts current as of this
            // request.
            QuestProgressLogic.refreshDynamicProgress(player);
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
