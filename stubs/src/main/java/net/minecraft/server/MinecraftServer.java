// Stand-in for the game's server: its player list, and an executor whose work waits for the main thread to run it.
package net.minecraft.server;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer implements Executor {
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final PlayerList players = new PlayerList();

    public PlayerList m_6846_() {
        return players;
    }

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
