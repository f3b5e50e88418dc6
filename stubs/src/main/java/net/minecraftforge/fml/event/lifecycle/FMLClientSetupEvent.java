// Stand-in for the loader's client setup event.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** The launcher fires this on the main thread, so the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
