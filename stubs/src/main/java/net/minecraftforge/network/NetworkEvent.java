// Stand-in for the loader's network event context.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static final class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The sending player for messages to the server, null for messages to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** The loopback hands messages over on the main thread, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        /** The loopback has no connection to acknowledge the packet on. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
