// Stand-in for the game's command source: who runs the command and with what permission level; replies print as chat.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final PrintStream chat;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, PrintStream chat, int permissionLevel) {
        this.entity = entity;
        this.chat = chat;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // Prints to the stream and ignores the broadcast flag, which the game uses to also tell
        // operators.
        chat.println("[chat] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        chat.println("[chat, red] " + message.getString());
    }
}
