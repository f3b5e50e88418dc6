// Stand-in for the game's level: block states by position, day time, side and dimension.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(new ResourceLocation("dimension"), new ResourceLocation("overworld"));
    private static final BlockState AIR = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("air")).defaultBlockState();

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long dayTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Air where nothing was placed. */
    public BlockState m_8055_(BlockPos pos) {
        // Any height works here. The game gives void air outside build height and stores no blocks
        // there.
        BlockState state = blocks.get(pos);
        return state != null ? state : AIR;
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos.m_7949_(), state);
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }
}
