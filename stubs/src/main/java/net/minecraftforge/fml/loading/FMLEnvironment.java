// Stand-in for the loader's environment: the launcher runs client and server in one process, as single-player does.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed to CLIENT here; Forge sets it from the side that was launched.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
