/*
 * Owns the mod's single SimpleChannel and registers six packet records on it. Four go from client
 * to server: board state request, accept, single turn-in and turn-in-all. Two go from server to
 * client: board state sync and active overlay sync. Each registration wires a record's static
 * encode, decode and handle methods, and handlers run on the main thread. register must run before
 * any packet is sent, and the two send helpers wrap the channel for each direction.
 */
package com.drameno.nextlvlquests.network;

import com.drameno.nextlvlquests.network.packet.AcceptQuestPacket;
import com.drameno.nextlvlquests.network.packet.RequestQuestBoardStatePacket;
import com.drameno.nextlvlquests.network.packet.SyncActiveQuestOverlayPacket;
import com.drameno.nextlvlquests.network.packet.SyncQuestBoardStatePacket;
import com.drameno.nextlvlquests.network.packet.TurnInAllQuestsPacket;
import com.drameno.nextlvlquests.network.packet.TurnInQuestPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModMessages {
    /**
     * Both accept checks compare the peer's version string with this value, so a peer reporting a
     * different string is refused; a changed packet layout paired with a new value keeps
     * mismatched builds apart.
     */
    private static final String PROTOCOL_VERSION = "5";
    /**
     * Incremented on each registration, so ids depend only on call order; a second call to
     * register would keep counting from 6 instead of starting over.
     */
    private static int packetId = 0;

    /**
     * The channel is named nextlvl_quests:main on both sides.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("nextlvl_quests", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private ModMessages() {
    }

    /**
     * The call order fixes the discriminators: RequestQuestBoardState 0, AcceptQuest 1,
     * TurnInQuest 2, TurnInAllQuests 3, SyncQuestBoardState 4, SyncActiveQuestOverlay 5. Inserting
     * a packet in the middle shifts every later id, so client and server must register the same
     * list in the same order.
     */
    public static void register() {
        INSTANCE.messageBuilder(RequestQuestBoardStatePacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestQuestBoardStatePacket::encode)
                .decoder(RequestQuestBoardStatePacket::decode)
                .consumerMainThread(RequestQuestBoardStatePacket::handle)
                .add();

        INSTANCE.messageBuilder(AcceptQuestPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(AcceptQuestPacket::encode)
                .decoder(AcceptQuestPacket::decode)
                .consumerMainThread(AcceptQuestPacket::handle)
                .add();

        INSTANCE.messageBuilder(TurnInQuestPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(TurnInQuestPacket::encode)
                .decoder(TurnInQuestPacket::decode)
                .consumerMainThread(TurnInQuestPacket::handle)
                .add();

        INSTANCE.messageBuilder(TurnInAllQuestsPacket.class, nextId(), NetworkDirection.PLAY_TO_SERVER)
                .encoder(TurnInAllQuestsPacket::encode)
                .decoder(TurnInAllQuestsPacket::decode)
                .consumerMainThread(TurnInAllQuestsPacket::handle)
                .add();

        INSTANCE.messageBuilder(SyncQuestBoardStatePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncQuestBoardStatePacket::encode)
                .decoder(SyncQuestBoardStatePacket::decode)
                .consumerMainThread(SyncQuestBoardStatePacket::handle)
                .add();

        INSTANCE.messageBuilder(SyncActiveQuestOverlayPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncActiveQuestOverlayPacket::encode)
                .decoder(SyncActiveQuestOverlayPacket::decode)
                .consumerMainThread(SyncActiveQuestOverlayPacket::handle)
                .add();
    }

    private static int nextId() {
        return packetId++;
    }

    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * Targets only the given player's connection through the PLAYER distributor.
     */
    public static <MSG> void sendToPlayer(ServerPlayer player, MSG message) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
