// Stand-in for the game's entity type; knows whether its entities are monsters.
package net.minecraft.world.entity;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final boolean monster;

    public EntityType(boolean monster) {
        this.monster = monster;
    }

    public LivingEntity create(Level level) {
        return monster ? new Monster(this, level) : new LivingEntity(this, level);
    }
}
