/*
 * Binds the quest board menu type to QuestBoardScreen, so opening that menu on the client shows
 * the board screen. The binding is queued through enqueueWork so it runs on the main thread after
 * the setup event.
 */
package com.drameno.nextlvlquests.client;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;
import com.drameno.nextlvlquests.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class NextLVLQuestsClient {
    private NextLVLQuestsClient() {
    }

    public static void onClientSetup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.<QuestBoardMenu, QuestBoardScreen>register(
                ModMenus.QUEST_BOARD.get(),
                (menu, inv, title) -> new QuestBoardScreen(menu, inv, title)
        ));
    }
}
