// Stand-in for the loader's side-conditional runner.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // The stub environment fixes dist at CLIENT.
        if (dist == FMLEnvironment.dist) {
            toRun.get().run();
        }
    }
}
