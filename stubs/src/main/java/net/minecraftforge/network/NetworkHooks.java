// Stand-in for the loader's screen opening: builds the server menu, sends its position, and opens the client screen.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class NetworkHooks {
    private static int nextContainerId = 1;

    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        // A shared counter that never wraps, unlike the game's per-player container counter.
        int containerId = nextContainerId++;
        AbstractContainerMenu serverMenu = provider.createMenu(containerId, player.m_150109_(), player);
        player.f_36096_ = serverMenu;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130064_(pos);
        // The client side of single-player: its own menu from the buffer, then the registered screen.
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu clientMenu = serverMenu.getType().create(containerId, minecraft.player.m_150109_(), buffer);
        minecraft.setScreen(MenuScreens.create(serverMenu.getType(), clientMenu, minecraft.player.m_150109_(), provider.getDisplayName()));
    }
}
