/*
 * Sends a board's full state from server to client. It carries the position, the snapshot header
 * (key, generated flag and next refresh time), every quest card, and the player's per-quest
 * statuses and progress counts. The stream is the header followed by three count-prefixed sections
 * in that order, and decode mirrors encode field for field. On arrival, the client passes
 * everything to QuestBoardScreen.applyServerState on its main thread.
 */
package com.drameno.nextlvlquests.network.packet;

import com.drameno.nextlvlquests.client.QuestBoardScreen;
import com.drameno.nextlvlquests.quest.data.QuestBoardSnapshot;
import com.drameno.nextlvlquests.quest.data.QuestCard;
import com.drameno.nextlvlquests.quest.data.QuestStatus;
import com.drameno.nextlvlquests.quest.data.QuestTier;
import com.drameno.nextlvlquests.quest.data.QuestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncQuestBoardStatePacket(
        BlockPos boardPos,
        QuestBoardSnapshot snapshot,
        Map<String, QuestStatus> statuses,
        Map<String, Integer> progress
) {
    public static void encode(SyncQuestBoardStatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.boardPos);
        // Header fields are two longs around a boolean, read back in the same order.
        buffer.writeLong(packet.snapshot.boardKey());
        buffer.writeBoolean(packet.snapshot.aiGenerated());
        buffer.writeLong(packet.snapshot.nextRefreshDayTime());

        // Each card writes twelve fields, with caps of 256 for the id, titles and target id, 128
        // for the template key and 512 for the descriptions.
        buffer.m_130130_(packet.snapshot.quests().size());
        for (QuestCard quest : packet.snapshot.quests()) {
            buffer.m_130072_(quest.id(), 256);
            buffer.m_130072_(quest.templateKey(), 128);
            // Tier and type are written as enums, and decode reads QuestTier then QuestType, so
            // swapping them on either side misreads the stream.
            buffer.m_130068_(quest.tier());
            buffer.m_130068_(quest.type());
            buffer.m_130072_(quest.titleRu(), 256);
            buffer.m_130072_(quest.titleEn(), 256);
            buffer.m_130072_(quest.descriptionRu(), 512);
            buffer.m_130072_(quest.descriptionEn(), 512);
            buffer.writeDouble(quest.xpPercent());
            // The card's own status travels alongside the separate per-player statuses map written
            // below.
            buffer.m_130068_(quest.status());
            buffer.m_130072_(quest.targetId(), 256);
            buffer.m_130130_(quest.targetCount());
        }

        // Entry order follows the map's iteration and carries no meaning, since decode puts the
        // entries back into a HashMap.
        buffer.m_130130_(packet.statuses.size());
        for (Map.Entry<String, QuestStatus> entry : packet.statuses.entrySet()) {
            buffer.m_130072_(entry.getKey(), 256);
            buffer.m_130068_(entry.getValue());
        }

        buffer.m_130130_(packet.progress.size());
        for (Map.Entry<String, Integer> entry : packet.progress.entrySet()) {
            buffer.m_130072_(entry.getKey(), 256);
            buffer.m_130130_(entry.getValue());
        }
    }

    public static SyncQuestBoardStatePacket decode(FriendlyByteBuf buffer) {
        BlockPos boardPos = buffer.m_130135_();
        long boardKey = buffer.readLong();
        boolean aiGenerated = buffer.readBoolean();
        long nextRefreshDayTime = buffer.readLong();

        int questCount = buffer.m_130242_();
        List<QuestCard> quests = new ArrayList<>(questCount);
        for (int i = 0; i < questCount; i++) {
            quests.add(new QuestCard(
                    buffer.m_130136_(256),
                    buffer.m_130136_(128),
                    buffer.m_130066_(QuestTier.class),
                    buffer.m_130066_(QuestType.class),
                    buffer.m_130136_(256),
                    buffer.m_130136_(256),
                    buffer.m_130136_(512),
                    buffer.m_130136_(512),
                    buffer.readDouble(),
                    buffer.m_130066_(QuestStatus.class),
                    buffer.m_130136_(256),
                    buffer.m_130242_()
            ));
        }

        int statusSize = buffer.m_130242_();
        // A key repeated in the stream would keep only its last value.
        Map<String, QuestStatus> statuses = new HashMap<>();
        for (int i = 0; i < statusSize; i++) {
            statuses.put(buffer.m_130136_(256), buffer.m_130066_(QuestStatus.class));
        }

        int progressSize = buffer.m_130242_();
        Map<String, Integer> progress = new HashMap<>();
        for (int i = 0; i < progressSize; i++) {
            progress.put(buffer.m_130136_(256), buffer.m_130242_());
        }

        // Arguments follow the record order (key, quests, flag, refresh time), while on the wire
        // the flag and refresh time come right after the key and the quests come after both.
        return new SyncQuestBoardStatePacket(
                boardPos,
                new QuestBoardSnapshot(boardKey, List.copyOf(quests), aiGenerated, nextRefreshDayTime),
                statuses,
                progress
        );
    }

    public static void handle(SyncQuestBoardStatePacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        // Runs on the client main thread and passes the packet's fields straight to the static
        // screen method.
        context.enqueueWork(() -> QuestBoardScreen.applyServerState(
                packet.boardPos,
                packet.snapshot,
                packet.statuses,
                packet.progress
        ));
        context.setPacketHandled(true);
    }
}
