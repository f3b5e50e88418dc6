// Stand-in for the loader's deferred register: entries are created and registered when registration fires.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modId, name));
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        // Every RegisterEvent resolves every entry, since this stub's event names no registry,
        // where Forge acts only on the event for its own registry.
        bus.addListener(RegisterEvent.class, event -> entries.forEach(this::resolve));
    }

    @SuppressWarnings("unchecked")
    private void resolve(RegistryObject<? extends T> object, Supplier<? extends T> supplier) {
        ((RegistryObject<T>) object).resolve(registry.register(object.id, supplier.get()));
    }
}
