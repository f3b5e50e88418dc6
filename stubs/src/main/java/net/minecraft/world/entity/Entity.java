// Stand-in for the game's entity: id, type, level, tick count, persistent data and attached capabilities.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    public int f_19797_;
    private final EntityType<?> type;
    private Level level;
    private final UUID uuid;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private CompoundTag persistentData = new CompoundTag();
    private boolean alive = true;

    public Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public boolean m_6084_() {
        return alive;
    }

    /** Moves the entity into another level of the same server. */
    public void changeDimension(ServerLevel destination) {
        // Keeps this object; the game moves a non-player entity by copying it into a new one in
        // the destination and removing this one.
        level = destination;
    }

    /** Removes the entity from the world, as on death or when its player leaves. */
    public void discard() {
        alive = false;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public void setPersistentData(CompoundTag data) {
        persistentData = data;
    }

    public <T> void attachCapability(Capability<T> capability, T instance) {
        capabilities.put(capability, instance);
    }

    /** What is attached for that capability, or empty. */
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.of((T) capabilities.get(capability));
    }
}
