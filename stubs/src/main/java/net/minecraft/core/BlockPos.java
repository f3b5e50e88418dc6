// Stand-in for the game's block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** Packs x and z in 26 bits each and y in 12, so positions in the world give distinct keys. */
    public long m_121878_() {
        return ((long) m_123341_() & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
                | ((long) m_123343_() & ((1L << XZ_BITS) - 1)) << Y_BITS
                | ((long) m_123342_() & ((1L << Y_BITS) - 1));
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    public BlockPos m_121945_(Direction direction) {
        return new BlockPos(m_123341_() + direction.dx, m_123342_() + direction.dy, m_123343_() + direction.dz);
    }

    public BlockPos m_7949_() {
        return this;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + m_123341_() + ", y=" + m_123342_() + ", z=" + m_123343_() + "}";
    }
}
