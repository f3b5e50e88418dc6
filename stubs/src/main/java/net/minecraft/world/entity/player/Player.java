// Stand-in for the game's player: profile, inventory, open menu and the block under the crosshair.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Player extends LivingEntity {
    public AbstractContainerMenu f_36096_;
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private BlockPos lookedAt;

    public Player(Level level, String name) {
        this(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    private Player(Level level, GameProfile profile) {
        super(null, level, profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public void lookAt(BlockPos pos) {
        lookedAt = pos;
    }

    /** The block the player looks at, set by the host, else a miss. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // Distance, partial tick and fluids are ignored here; the game traces a ray up to that
        // distance.
        return lookedAt == null ? new HitResult() : new BlockHitResult(lookedAt);
    }
}
