// Stand-in for the loader's registry view.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    ResourceLocation getKey(T value);

    <V extends T> V register(ResourceLocation id, V value);
}
