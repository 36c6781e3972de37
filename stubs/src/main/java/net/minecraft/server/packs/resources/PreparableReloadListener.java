// Stand-in for the host's net.minecraft.server.packs.resources.PreparableReloadListener, not the real class.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
        ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String m_7812_() { return getClass().getSimpleName(); }

    // Runs the listener to completion on the calling thread.
    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        // The barrier hands each value straight on, so no listener waits for the others as it
        // would in a real reload.
        listener.m_5540_(CompletableFuture::completedFuture, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
    }

    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
