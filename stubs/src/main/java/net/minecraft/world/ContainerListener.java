// Stand-in for the host's net.minecraft.world.ContainerListener, not the real class.
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}
