package com.zaldevia.sandevistan;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Global registry of per-dimension {@link TemporalFieldManager} instances.
 * <p>
 * One singleton per {@link ServerLevel}. Created on demand.
 */
public final class TemporalFieldRegistry {

    /**
     * Weak keys let an unloaded level and its manager be garbage-collected without an explicit
     * remove.
     */
    private static final Map<ServerLevel, TemporalFieldManager> SERVER_FIELDS = new WeakHashMap<>();

    private TemporalFieldRegistry() {
    }

    /**
     * Returns (or creates) the field manager for the given level.
     */
    public static synchronized TemporalFieldManager get(ServerLevel level) {
        return SERVER_FIELDS.computeIfAbsent(level, TemporalFieldManager::new);
    }

    /**
     * Returns {@code true} if the given level currently has any active bubbles (server-side).
     */
    public static synchronized boolean hasBubbles(ServerLevel level) {
        TemporalFieldManager manager = SERVER_FIELDS.get(level);
        return manager != null && manager.hasBubbles();
    }

    /**
     * Removes the field manager for the given level.
     */
    public static synchronized void remove(ServerLevel level) {
        SERVER_FIELDS.remove(level);
    }

    /**
     * Clears all registered managers.
     */
    public static synchronized void clear() {
        SERVER_FIELDS.clear();
    }
}
