/*
 * Carries the player's active quest list for the on-screen overlay from server to client. Each
 * entry holds ids, Ru and En titles and objectives, progress, target and status. decode reads the
 * fields in exactly the order encode writes them, and the handler passes the resulting list to
 * ActiveQuestOverlay on the client main thread.
 */
package com.drameno.nextlvlquests.network.packet;

import com.drameno.nextlvlquests.client.ActiveQuestOverlay;
import com.drameno.nextlvlquests.quest.data.ActiveQuestEntry;
import com.drameno.nextlvlquests.quest.data.QuestStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SyncActiveQuestOverlayPacket(List<ActiveQuestEntry> entries) {

    public static void encode(SyncActiveQuestOverlayPacket packet, FriendlyByteBuf buffer) {
        // The entry count goes first, so decode knows how many entries follow.
        buffer.m_130130_(packet.entries.size());
        for (ActiveQuestEntry entry : packet.entries) {
            // Length caps are 256 for the id, fingerprint and titles and 512 for the objectives,
            // and each cap matches the one used when reading the same field.
            buffer.m_130072_(entry.questId(), 256);
            buffer.m_130072_(entry.fingerprint(), 256);
            buffer.m_130072_(entry.titleRu(), 256);
            buffer.m_130072_(entry.titleEn(), 256);
            buffer.m_130072_(entry.objectiveRu(), 512);
            buffer.m_130072_(entry.objectiveEn(), 512);
            buffer.m_130130_(entry.progress());
            buffer.m_130130_(entry.target());
            // Status is written last, matching the last constructor argument in decode.
            buffer.m_130068_(entry.status());
        }
    }

    public static SyncActiveQuestOverlayPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<ActiveQuestEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new ActiveQuestEntry(
                    buffer.m_130136_(256),
                    buffer.m_130136_(256),
                    buffer.m_130136_(256),
                    buffer.m_130136_(256),
                    buffer.m_130136_(512),
                    buffer.m_130136_(512),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130066_(QuestStatus.class)
            ));
        }
        // List.copyOf makes the decoded list unmodifiable before it reaches the overlay.
        return new SyncActiveQuestOverlayPacket(List.copyOf(entries));
    }

    public static void handle(SyncActiveQuestOverlayPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context context = ctxSupplier.get();
        // Replaces the overlay entries on the client main thread, passing an empty list through
        // unchanged.
        context.enqueueWork(() -> ActiveQuestOverlay.updateEntries(packet.entries));
        context.setPacketHandled(true);
    }
}
