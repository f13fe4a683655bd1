// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: holds only what this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

// Fired on the mod bus on a client only, after common setup.
public class FMLClientSetupEvent extends Event {
    private final List<CompletableFuture<Void>> work = new ArrayList<>();
    private final List<Runnable> runnables = new ArrayList<>();

    /** Queued work runs on the main thread once every listener has seen the event. */
    public synchronized CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        runnables.add(runnable);
        work.add(future);
        return future;
    }

    /** Stand-in internal: the loader runs the queued work after posting. */
    public synchronized void runQueuedWork() {
        for (int i = 0; i < runnables.size(); i++) {
            runnables.get(i).run();
            work.get(i).complete(null);
        }
        runnables.clear();
        work.clear();
    }
}
