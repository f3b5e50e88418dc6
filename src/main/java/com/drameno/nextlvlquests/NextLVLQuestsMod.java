/*
 * Mod entry point: on construction it registers the menu types on the mod event bus and the
 * network messages. On the client only, it also adds a listener that runs client setup.
 */
package com.drameno.nextlvlquests;

import com.drameno.nextlvlquests.client.NextLVLQuestsClient;
import com.drameno.nextlvlquests.network.ModMessages;
import com.drameno.nextlvlquests.registry.ModMenus;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(NextLVLQuestsMod.MOD_ID)
public class NextLVLQuestsMod {
    public static final String MOD_ID = "nextlvl_quests";

    public NextLVLQuestsMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModMenus.register(modBus);
        ModMessages.register();

        // The nested supplier means the client-only setup reference is touched only when running
        // on the client, so the listener is never added on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> modBus.addListener(NextLVLQuestsClient::onClientSetup));
    }
}
