/*
 * Registers the quest board menu type with Forge through a deferred register; register must be
 * given the mod event bus during setup, or QUEST_BOARD never resolves.
 */
package com.drameno.nextlvlquests.registry;

import com.drameno.nextlvlquests.menu.QuestBoardMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {

    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "nextlvl_quests");

    public static final RegistryObject<MenuType<QuestBoardMenu>> QUEST_BOARD =
        MENUS.register("quest_board", () -> IForgeMenuType.create(QuestBoardMenu::new));

    private ModMenus() {}

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
