// Stand-in for the loader's registries; BLOCKS is the game's block registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = BuiltInRegistries.f_256975_;
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new Registry<>(null);

    private ForgeRegistries() {
    }
}
