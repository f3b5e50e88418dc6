// Stand-in for the game's built-in registries, holding air, the vanilla ids the quests name and one id no quest names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> f_257033_ = new Registry<>(new ResourceLocation("air"));
    public static final Registry<Block> f_256975_ = new Registry<>(new ResourceLocation("air"));
    /**
     * Built with no default, so an unknown id gives null, while the game's entity type registry
     * falls back to pig.
     */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(null);

    static {
        for (String id : new String[]{"air", "dirt", "feather", "rotten_flesh", "leather", "wheat", "sugar_cane", "pumpkin",
                "arrow", "bone", "redstone", "lapis_lazuli", "salmon", "quartz", "string", "gunpowder", "ender_pearl",
                "slime_ball", "blaze_rod"}) {
            f_257033_.register(new ResourceLocation(id), new Item());
        }
        for (String id : new String[]{"air", "dirt", "stone", "oak_log", "birch_log", "spruce_log", "coal_ore",
                "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore", "copper_ore", "deepslate_copper_ore",
                "gold_ore", "deepslate_gold_ore", "redstone_ore", "diamond_ore", "nether_quartz_ore", "obsidian"}) {
            f_256975_.register(new ResourceLocation(id), new Block());
        }
        for (String id : new String[]{"zombie", "skeleton", "spider", "creeper", "enderman"}) {
            f_256780_.register(new ResourceLocation(id), new EntityType<>(true));
        }
        f_256780_.register(new ResourceLocation("cow"), new EntityType<>(false));
    }

    private BuiltInRegistries() {
    }
}
