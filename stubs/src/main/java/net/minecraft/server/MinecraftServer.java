// Stand-in for the game's server: an executor whose work waits for the main thread to run it.
package net.minecraft.server;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        queue.add(task);
    }

    /** Runs the queued work on the calling (main) thread. */
    public void runQueuedWork() {
        for (Runnable task; (task = queue.poll()) != null; ) {
            task.run();
        }
    }
}
