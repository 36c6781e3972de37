// Stand-in for the host's net.minecraft.util.profiling.ProfilerFiller, not the real class.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /**
     * Every method is a no-op here, so nothing is ever recorded, unlike the host's active
     * profiler.
     */
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void m_7242_() {}

    default void m_7241_() {}

    default void m_6180_(String name) {}

    default void m_7238_() {}

    default void m_6182_(String name) {}
}
